package com.garrotor.advert.adattribution;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Bluetooth capability checks.
 */
final class BluetoothUtils {
	private BluetoothUtils() {
	}

	/**
	 * True when the device has Bluetooth LE and a Bluetooth adapter.
	 */
	static boolean isBLESupported(Context context) {
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			return false;
		}
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
		return adapter != null;
	}
}
