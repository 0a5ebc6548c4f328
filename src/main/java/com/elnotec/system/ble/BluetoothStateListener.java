package com.elnotec.system.ble;

/**
 * Told of each change of the Bluetooth adapter's state (a BluetoothAdapter.STATE_* value).
 */
public interface BluetoothStateListener {
    void onBluetoothStateChanged(int newState);
}
