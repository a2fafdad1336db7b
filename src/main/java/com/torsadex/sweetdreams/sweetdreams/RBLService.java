/*
 * Holds one GATT connection for a client in the same process, which reaches this object through
 * LocalBinder. The client calls initialize, then connect with an address. The callback turns
 * connection and data events into broadcasts, and once services are discovered the client can
 * fetch the shield service, turn on RX notifications and write characteristics. mBluetoothGatt is
 * the state that every call after connect depends on: while it is null, those calls do nothing or
 * return null, and close sets it back to null.
 */
package com.torsadex.sweetdreams.sweetdreams;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * The BLE link to the shield on the sofa's controller. Chat binds it, has it connect to the
 * shield's address and writes its frames through it; the GATT callback broadcasts what happens
 * under the bare action names that Chat's receiver filters on.
 */
public class RBLService extends Service {

    private static final String TAG = RBLService.class.getSimpleName();

    public static final UUID UUID_BLE_SHIELD_SERVICE = UUID.fromString("713d0000-503e-4c75-ba94-3148f18d941e");
    /**
     * The one characteristic whose value is attached to data broadcasts and whose notification
     * switch also writes the descriptor.
     */
    public static final UUID UUID_BLE_SHIELD_RX = UUID.fromString("713d0002-503e-4c75-ba94-3148f18d941e");
    public static final UUID UUID_BLE_SHIELD_TX = UUID.fromString("713d0003-503e-4c75-ba94-3148f18d941e");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Bare action names with no package prefix; a receiver must filter on exactly these strings to
     * hear the callback.
     */
    public static final String ACTION_GATT_CONNECTED = "ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "EXTRA_DATA";

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        /**
         * Returns the service object itself, so this works only for clients in the same process.
         */
        RBLService getService() {
            return RBLService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument is not checked, so any report of the disconnected state becomes
            // ACTION_GATT_DISCONNECTED; the connecting and disconnecting states broadcast nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // The gatt handed in here is the link itself: connectGatt may not have returned yet.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure nothing is broadcast, so a client waiting for
            // ACTION_GATT_SERVICES_DISCOVERED keeps waiting.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Called for each notification once RX notifications are on; no status is given, so
            // every change is broadcast.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }
    };

    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }

    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        // Only RX values travel in EXTRA_DATA; a read or change of any other characteristic
        // broadcasts ACTION_DATA_AVAILABLE with no extra.
        if (UUID_BLE_SHIELD_RX.equals(characteristic.getUuid())) {
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
        }
        sendBroadcast(intent);
    }

    /**
     * Finds the Bluetooth adapter. False when the device has no Bluetooth.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Opens the GATT link to the device at address. The result comes through the callback.
     */
    public boolean connect(final String address) {
        // initialize must have returned true first, or mBluetoothAdapter is still null and this
        // refuses.
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // getRemoteDevice throws IllegalArgumentException for a string not in the six-pair colon
        // form, instead of returning false.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        // True means only that the attempt was started; autoConnect is false, so this is a direct
        // attempt whose outcome reaches onConnectionStateChange.
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        // mBluetoothGatt is kept so the disconnect can still reach the callback; close is what
        // releases it.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // Cleared so that later calls become no-ops and getSupportedGattService returns null
            // until the next connect.
            mBluetoothGatt = null;
        }
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.readCharacteristic(characteristic);
        }
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt != null) {
            // Sends the value already set on the characteristic; the boolean BluetoothGatt returns
            // is dropped, so the caller cannot tell whether the write was accepted.
            mBluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Turns notifications of a characteristic on or off; for RX it also writes the 0x2902
     * descriptor, so the shield starts sending.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        if (UUID_BLE_SHIELD_RX.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // The descriptor write goes out over the link as a GATT operation of its own; LinkTest
            // checks that its value is the last one written after connecting.
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public BluetoothGattService getSupportedGattService() {
        if (mBluetoothGatt == null) {
            return null;
        }
        // Also null before service discovery has finished, or when the device lacks the service.
        return mBluetoothGatt.getService(UUID_BLE_SHIELD_SERVICE);
    }
}
