/*
 * Builds two JSON snapshots from static state, one describing the device and one the app; each
 * method logs a JSON error and returns what was filled in so far.
 */
package com.elnotec.sdk.state;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.support.annotation.NonNull;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.system.ble.LocationHelper;
import com.elnotec.system.logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceState {

	@NonNull
	public static JSONObject getDeviceState() {
		JSONObject dictionary = new JSONObject();

		try {
			IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// A null receiver on the sticky battery broadcast just returns its latest intent; the
			// level is 0 with no context or intent, and -1 if the intent lacks the level extra.
			Intent batteryStatus = ELNOTECService.appContext != null ? ELNOTECService.appContext.registerReceiver(null, iFilter) : null;
			int batlevel = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : 0;
			dictionary.putOpt("battery_level", batlevel);
			boolean bton = false;
			// bluetooth_on falls back to 0 when there is no context, the hardware check fails or
			// the query throws.
			if (ELNOTECService.appContext != null && LocationHelper.isAvailable(ELNOTECService.appContext)) // check bt hardware
			{
				try {
					LocationHelper.getInstance();
					bton = LocationHelper.isBluetoothEnabled();
					dictionary.putOpt("bluetooth_on", bton ? 1 : 0);

				}
				catch (Exception ex) {
					dictionary.putOpt("bluetooth_on", 0);
				}

			}
			else {
				dictionary.putOpt("bluetooth_on", 0);
			}
			// Inverts the ad-tracking limit that EngineState's background advertising-id lookup
			// sets.
			dictionary.putOpt("tracking_enabled", EngineState.limitAdTracking ? false : true);
		}

		catch (JSONException e) {
			Logger2.log("Couldn't assemble device state JSON", e);
		}

		return dictionary;
	}

	@NonNull
	public static JSONObject getAppState() {
		JSONObject dictionary = new JSONObject();

		try {
			dictionary.putOpt("location_authorized", 0x3);
			dictionary.putOpt("local_notifications_enabled", true);
			dictionary.putOpt("ranging", LocationHelper.scanStarted);
			// These are null until an EngineState has been constructed, and putOpt then leaves the
			// keys out.
			dictionary.putOpt("bundle_id", EngineState.bundleId);
			dictionary.putOpt("bundle_version", EngineState.versionName);

		}
		catch (JSONException e) {
			Logger2.log("Couldn't assemble application state JSON", e);
		}

		return dictionary;
	}

}
