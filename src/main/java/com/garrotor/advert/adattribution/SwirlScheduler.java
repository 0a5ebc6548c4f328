package com.garrotor.advert.adattribution;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.swirl.ping.SwirlPing;
import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.configuration.SwirlConfig;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.payload.LatInfo;
import com.garrotor.advert.permissions.PermissionHelper;

/**
 * Starts Swirl pings or schedules a wakeup alarm to try again later
 */

@TargetApi(21)
class SwirlScheduler {

	private String label;
	private String userId;
	private String lastConfig;

	private PendingIntent alarmIntent;

	public SwirlScheduler(Context ctx, LatInfo latInfo, String appKey) {
		// userId and label are set only when latEnabled is false. Otherwise they stay null until
		// startPixel sets them.
		if (latInfo != null && !latInfo.latEnabled) {
			userId = buildUserId(latInfo);
			label = buildLabel(ctx, appKey);
		}
	}

	static boolean isSwirlSupported(Context context) {
		boolean apiLevelOK = Build.VERSION.SDK_INT >= 21;
		boolean manifestOK = PermissionHelper.manifestIncludesBluetoothAndAdmin(context);
		boolean bleSupported = BluetoothUtils.isBLESupported(context);
		boolean ok = apiLevelOK && manifestOK && bleSupported;
		AdSdkLogger.logDebug("Swirl - can create: " + ok + ", api level: " + Build.VERSION.SDK_INT + ", manifestOK: " + manifestOK + ", BLE: " + bleSupported);
		return ok;
	}

	void stopSwirl(Application app) {
		// The pending wakeup is always cancelled first, so at most one alarm is pending.
		cancelWakeup(app);
		if (SwirlPing.isRunning()) {
			SwirlPing.stop(app);
		}
	}

	public void start(Application app, @NonNull SwirlConfig config) {
		// only reset the wakeup alarm
		stopSwirl(app);
		scheduleWakeup(app, config.getWakeupInterval());
	}

	void startPixel(Application app, @NonNull SwirlConfig config, LatInfo latInfo, String appKey) {
		boolean bluetoothEnabled = isBluetoothEnabled(app);
		String logString = "Swirl - LAT: " + (latInfo != null && latInfo.latEnabled) + ", bluetooth enabled: " + bluetoothEnabled + ", pixel: " + config.isPixel()
				+ ", App Key: " + config.getAppkey() + ", wakeup interval: " + config.getWakeupInterval()
				+ ", scan interval: " + config.getScanInterval()
				+ ", ping rate: " + config.getPingRate()
				+ ", ping threshold" + config.getPingThreshold()
				+ ", swirlLabel: " + config.getLabel();
		AdSdkLogger.logDebug(logString);

		if (latInfo != null && !latInfo.latEnabled && config.isPixel()) {

			String newUserId = buildUserId(latInfo);

			label = config.getLabel();
			// Only the "N/A" label, case-insensitive, is replaced by the built label. The id and
			// label change only when the user id, the built label or the config text differs from
			// what was last seen.
			if ("N/A".equalsIgnoreCase(label)) {
				String newLabel = buildLabel(app, appKey);
				if (!newUserId.equals(userId) || !newLabel.equals(label) || !config.toString().equals(lastConfig)) {
					userId = newUserId;
					label = newLabel;
				}
			} else {
				userId = newUserId;
			}

			AdSdkLogger.logDebug("Swirl - UserId: " + userId + ", label: " + label);

			// Pinging restarts even when nothing changed. Without Bluetooth a wakeup is scheduled
			// so the start can be tried again later.
			stopSwirl(app);
			if (bluetoothEnabled) {
				SwirlPing.start(app, config, userId, label);
			} else {
				scheduleWakeup(app, config.getWakeupInterval());
			}
		} else {
			start(app, config);
		}

		// Recorded on every path so the next startPixel can detect a config change.
		lastConfig = config.toString();
	}

	public void startScheduled(Application app, @NonNull SwirlConfig config, LatInfo latInfo) {
		stopSwirl(app);


		// Uses the id and label cached by the constructor or the last startPixel; these may be
		// null.
		if (PermissionHelper.hasLocationPermission(app) && latInfo != null && !latInfo.latEnabled && config.isPixel()) {
			if (isBluetoothEnabled(app)) {
				SwirlPing.start(app, config, userId, label);
			} else {
				scheduleWakeup(app, config.getWakeupInterval());
			}
		} else {
			scheduleWakeup(app, config.getWakeupInterval());
		}

	}

	private boolean isBluetoothEnabled(Context context) {
		try {
			BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter adapter = bluetoothManager.getAdapter();
			// A missing adapter or any exception, including a missing manager, counts as disabled.
			return (adapter != null && adapter.isEnabled());
		} catch (Exception e) {
			Logger.logError("Swirl - " + e.getMessage());
			return false;
		}
	}

	private void scheduleWakeup(Context context, long wakeupInterval) {
		// Reuses and replaces the stored PendingIntent so cancelWakeup can cancel it.
		alarmIntent = ScheduleHelper.scheduleEvent(context, alarmIntent,
				wakeupInterval, "start_swirl",
				60000);
	}

	private void cancelWakeup(Context context) {
		ScheduleHelper.cancelEvent(context, alarmIntent);
		alarmIntent = null;
	}

	private String buildUserId(@NonNull LatInfo latInfo) {
		return "urn:" + latInfo.source + ":" + latInfo.deviceId;
	}

	private String buildLabel(Context context, String appKey) {
		// A null appKey gives "-" followed by the package name, for example "-com.example.app".
		return appKey == null ? "-" + context.getPackageName() : appKey + "-" + context.getPackageName();
	}
}
