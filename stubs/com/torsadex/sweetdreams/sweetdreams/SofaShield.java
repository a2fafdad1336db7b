/*
 * Stand-in for the shield: the BLE serial module on the sofa's controller, a device that is not
 * rebuilt here. It plugs into Robolectric's Bluetooth shadows: it turns the adapter on, advertises
 * the shield's service to scans, accepts the GATT connection, offers the service with TX and RX,
 * keeps every command written to TX and answers it by notifying RX, as the controller does.
 */
package com.torsadex.sweetdreams.sweetdreams;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SofaShield {

    public static final String ADDRESS = "C8:FD:19:4A:10:01";
    public static final String NAME = "Sofa shield";

    /** The controller's answer to each command; other commands get none. */
    private static final Map<String, String> ANSWERS = new HashMap<String, String>();
    static {
        ANSWERS.put("V", "C");
        ANSWERS.put("x", "B");
        ANSWERS.put("X", "a");
        ANSWERS.put("w", "A");
        ANSWERS.put("Y", "b");
        ANSWERS.put("r", "A");
        ANSWERS.put("S", "b");
        ANSWERS.put("U", "H");
        ANSWERS.put("u", "h");
    }

    /** Every command received on TX, in order, without the leading zero byte. */
    public final List<String> commands = new ArrayList<String>();
    /** Set to false to make the shield stop answering, as when it is switched off. */
    public boolean answering = true;
    /** The app's GATT link, once it has connected. */
    public BluetoothGatt link;

    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic rx;
    private boolean notifying;

    public SofaShield() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);

        service = new BluetoothGattService(RBLService.UUID_BLE_SHIELD_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        rx = new BluetoothGattCharacteristic(RBLService.UUID_BLE_SHIELD_RX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(RBLService.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(new BluetoothGattCharacteristic(RBLService.UUID_BLE_SHIELD_TX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));

        // The signal strength and timestamp are fixed at -55 and 0 in this stub, unlike a real
        // scan, where each result carries the strength measured by the radio and the time the
        // advertisement was seen.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -55, 0L));
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                accept(gatt);
            }
        });
    }

    /** Flags, then the complete list of 128-bit service UUIDs: the shield's, little-endian. */
    private static byte[] advertisement() {
        ByteBuffer uuid = ByteBuffer.allocate(16);
        uuid.putLong(RBLService.UUID_BLE_SHIELD_SERVICE.getMostSignificantBits());
        uuid.putLong(RBLService.UUID_BLE_SHIELD_SERVICE.getLeastSignificantBits());
        byte[] bytes = new byte[5 + 16];
        bytes[0] = 2;
        bytes[1] = 1;
        bytes[2] = 6;
        bytes[3] = 17;
        bytes[4] = 7;
        for (int i = 0; i < 16; i++) {
            bytes[5 + i] = uuid.array()[15 - i];
        }
        return bytes;
    }

    private void accept(BluetoothGatt gatt) {
        link = gatt;
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                app.onCharacteristicRead(g, c, value, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                if (RBLService.CLIENT_CHARACTERISTIC_CONFIG.equals(d.getUuid()) && d.getCharacteristic() == rx) {
                    notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                if (RBLService.UUID_BLE_SHIELD_TX.equals(c.getUuid())) {
                    receive(g, app, c.getValue());
                }
            }
        });
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(rx);
        // The link comes up a moment later, as a radio's does.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                shadowGatt.notifyConnection(ADDRESS);
            }
        });
    }

    /** A frame is a zero byte, then the command's characters. */
    private void receive(BluetoothGatt gatt, BluetoothGattCallback app, byte[] frame) {
        if (frame == null || frame.length < 2 || frame[0] != 0) {
            return;
        }
        String command = new String(frame, 1, frame.length - 1);
        commands.add(command);
        String answer = ANSWERS.get(command);
        if (answer != null && answering && notifying) {
            byte[] value = answer.getBytes();
            rx.setValue(value);
            app.onCharacteristicChanged(gatt, rx, value);
        }
    }
}
