/*
 * When Connect is tapped, this screen checks that Bluetooth exists and is on. It then starts a BLE
 * scan whose filter admits only devices advertising RBLService's shield service UUID. The scanner
 * is kept in a field because the scan callback runs later and has to stop that same scan before it
 * starts Chat with the device's address and name. With no adapter or with Bluetooth off, only a
 * toast is shown and no scan starts.
 */
package com.torsadex.sweetdreams.sweetdreams;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

/**
 * The connect screen: Connect scans for the shield's service and opens Chat for the first shield
 * found.
 */
public class MainActivity extends Activity {

    private Button connetti;
    /**
     * Set on each Connect tap that gets past the Bluetooth check; the callback reads it to stop
     * the scan.
     */
    private BluetoothLeScanner mScanner;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        connetti = findViewById(R.id.connetti);

        connetti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
                // A missing BluetoothManager, a device without Bluetooth and a disabled adapter
                // all end here, before any scanner is fetched.
                if (adapter == null || !adapter.isEnabled()) {
                    Toast.makeText(getApplicationContext(), R.string.bluetooth_spento, Toast.LENGTH_SHORT).show();
                    return;
                }
                List<ScanFilter> filters = Collections.singletonList(new ScanFilter.Builder()
                        .setServiceUuid(new ParcelUuid(RBLService.UUID_BLE_SHIELD_SERVICE)).build());
                mScanner = adapter.getBluetoothLeScanner();
                // Only the callback stops this scan, so it runs until a matching device is seen.
                mScanner.startScan(filters, new ScanSettings.Builder().build(), mScanCallback);
            }
        });
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Stopped first so that later results from the same scan cannot open Chat a second
            // time.
            mScanner.stopScan(this);
            BluetoothDevice device = result.getDevice();
            Intent intent = new Intent(MainActivity.this, Chat.class);
            // The extra keys are plain strings; the tests build Chat's intent with the same
            // literals.
            intent.putExtra("EXTRA_DEVICE_ADDRESS", device.getAddress());
            intent.putExtra("EXTRA_DEVICE_NAME", device.getName());
            startActivity(intent);
        }
    };
}
