package com.elnotec.system.ble;

import android.annotation.TargetApi;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.elnotec.system.logging.Logger2;

/** Bluetooth scanner for Android 5.0 and later, through the LE scanner */
@TargetApi(21)
public final class LollipopBleScanner extends LocationHelper {

    /**
     * Made on first use: the base constructor already starts scanning, before the fields of this
     * class are initialized.
     */
    private ScanCallback scanCallback;

    private ScanCallback scanCallback() {
        if (scanCallback == null) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (result.getScanRecord() != null) {
                        onDeviceScanned(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                    }
                }
            };
        }
        return scanCallback;
    }

    protected LollipopBleScanner() {
        super();
    }

    @Override
    protected void startLeScanning() {
        BluetoothLeScanner scanner = bluetoothAdapter != null && bluetoothAdapter.isEnabled() ? bluetoothAdapter.getBluetoothLeScanner() : null;
        if (scanner != null && this.leScanCallback != null) {
            try {
                scanner.startScan(scanCallback());
            } catch (Exception e) {
                Logger2.error("Cannot start BLE scan.", e);
            }
        }
    }

    @Override
    protected void stopLeScanning() {
        BluetoothLeScanner scanner = bluetoothAdapter != null ? bluetoothAdapter.getBluetoothLeScanner() : null;
        if (scanner != null) {
            scanner.stopScan(scanCallback());
        }
    }
}
