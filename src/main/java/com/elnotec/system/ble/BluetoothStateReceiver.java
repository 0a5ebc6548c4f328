package com.elnotec.system.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the adapter's state changes to a listener; registered for
 * BluetoothAdapter.ACTION_STATE_CHANGED.
 */
public final class BluetoothStateReceiver extends BroadcastReceiver {

    private final BluetoothStateListener listener;

    public BluetoothStateReceiver(Context context, BluetoothStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            listener.onBluetoothStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
        }
    }
}
