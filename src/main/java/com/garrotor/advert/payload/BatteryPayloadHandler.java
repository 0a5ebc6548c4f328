package com.garrotor.advert.payload;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Battery readings.
 */
public final class BatteryPayloadHandler {
	private BatteryPayloadHandler() {
	}

	/**
	 * The battery level from 0 to 1, from the sticky battery broadcast; 1 when it is unknown.
	 */
	public static float getBatteryLevelFloat(Context context) {
		Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
		int scale = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
		return level >= 0 && scale > 0 ? (float) level / scale : 1f;
	}
}
