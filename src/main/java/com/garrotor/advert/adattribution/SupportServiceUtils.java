/*
 * Static helpers that link the attribution SDK to the support service, Google Play geofencing and
 * diagnostics. Geofence registration calls first check that Play Services is available, and report
 * failure through the callback if it is not. dispatchGeofenceEvent turns region ids or a location
 * into events and saves them on a background thread. It then sends the diagnostic broadcast and
 * notification, and both do nothing unless diagnostic mode is on. The partner keyword is read from
 * private shared preferences, with a string resource as fallback. The only mutable shared state is
 * the time of the last notification that got extra flags.
 */
package com.garrotor.advert.adattribution;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.support.annotation.IntRange;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class SupportServiceUtils {
	/**
	 * Name of the private shared preferences file that the partner keyword read and write both
	 * use.
	 */
	public static final String SUPPORT_SETTINGS = "VerveSupportSettings.SupportSettings";
	static final String signExtra = "sign";	
	static final String attributionEnabledAction = "ADV_ATTRIBUTION_ENABLED";
	static final String attributionDisabledAction = "ADV_ATTRIBUTION_DISABLED";
	static final String geofenceDbUpdatedAction = "GEOFENCE_DB_UPDATED";
	/**
	 * Minimum gap, in milliseconds, between notifications that get Utils.setupNotificationFlags
	 * applied; notifications closer together are still posted, just without that call.
	 */
	private static final long notificationIntervalMs = 5000;
	private static final int modeAvailable = 0;
	private static final int modeUpdateRequired = 1;
	/**
	 * Static and unsynchronised; it starts at 0, so the first diagnostic notification always
	 * passes the interval check.
	 */
	private static long lastNotificationTime = 0;

	/**
	 * In modeAvailable the result is true only on SUCCESS; in modeUpdateRequired it is true only
	 * on SERVICE_VERSION_UPDATE_REQUIRED. Any Throwable from the lookup is logged and gives false
	 * in both modes.
	 */
	private static boolean checkGooglePlayStatus(Context context, @IntRange(from = modeAvailable, to = modeUpdateRequired) int mode) {
		boolean result = true;
		try {
			int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

			if (mode == modeAvailable) {
				result = status == ConnectionResult.SUCCESS;
			} else {
				result = status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
			}
		}catch(Throwable ex) {
			Logger.logWarning("GooglePlayServices not available: " + ex.getMessage());
			result = false;
		}
		return result;
	}

	private static boolean isGooglePlayAvailable(Context context) {
		return checkGooglePlayStatus(context, modeAvailable);
	}

	static boolean isGooglePlayUpdateRequired(Context context) {
		return checkGooglePlayStatus(context, modeUpdateRequired);
	}


	/**
	 * Starts the service with action start_support_service through the three-argument overload.
	 */
	public static boolean startSupportService(Context context, String sign2) {
		context = context.getApplicationContext();
		Intent serviceIntent = new Intent(context, VerveSupportService.class);
		serviceIntent.setAction("start_support_service");
		return startSupportService(context, sign2, serviceIntent);
	}

	/**
	 * Adds the sign extra to the caller's own intent object. Returns true only if startService
	 * returned a component; any exception is logged and gives false.
	 */
	public static boolean startSupportService(Context context, String sign2, Intent intent) {
		ComponentName name = null;
		try {
			intent.putExtra(signExtra, sign2);
			name = context.getApplicationContext().startService(intent);
		} catch (Exception ex) {
			Logger.logWarning("No Permission to start Service: " + ex.getMessage());
		}
		return name != null;
	}

	private static void notifySupportService(Context context, String sign2, String action) {
		// The non-short-circuit | evaluates both permission checks, and either one granted is
		// enough.
		boolean locationPermission =
				Utils.checkPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) |
						Utils.checkPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION);

		if (!locationPermission) {
			Logger.logWarning("Please add/enable android.permission.ACCESS_FINE_LOCATION or android.permission.ACCESS_COARSE_LOCATION permission");
		} else if(VerveSupportService.isRunning()) {
			context = context.getApplicationContext();
			Intent serviceIntent = new Intent(context, VerveSupportService.class);
			serviceIntent.setAction(action);
			serviceIntent.putExtra(signExtra, sign2);
			context.startService(serviceIntent);
		}
	}

	static PendingIntent getGeofencePendingIntent(Context context) {
		context = context.getApplicationContext();
		Intent intent = new Intent(context, GeofenceTransitionService.class);
		// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call. It
		// must be mutable so location services can add the transition details to the delivered
		// intent.
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
	}

	static void addGeofences(Context context, List<Geofence> geofences, GeofenceRequestCallback callback) {
		// Missing Play Services is reported synchronously through the callback as an
		// IllegalStateException, not thrown; the two removal methods below follow the same
		// pattern.
		if (!isGooglePlayAvailable(context)) {
			callback.onFailure(GeofenceRequester.RequestType.ADD_LIST, new IllegalStateException("Google Play Services not available"));
		} else {
			context = context.getApplicationContext();
			GeofenceRequester geofenceRequester = new GeofenceRequester(context);
			geofenceRequester.addGeofences2(geofences, callback);
		}
	}

	static void removeGeofences(Context context, List<Geofence> geofences, GeofenceRequestCallback callback) {
		if (!isGooglePlayAvailable(context)) {
			callback.onFailure(GeofenceRequester.RequestType.REMOVE_LIST, new IllegalStateException("Google Play Services not available"));
		} else {
			context = context.getApplicationContext();
			GeofenceRequester geofenceRequester = new GeofenceRequester(context);
			geofenceRequester.removeGeofences(geofences, callback);
		}
	}

	static void removeAllGeofences(Context context, GeofenceRequestCallback callback) {
		if (!isGooglePlayAvailable(context)) {
			callback.onFailure(GeofenceRequester.RequestType.REMOVE_ALL, new IllegalStateException("Google Play Services not available"));
		} else {
			context = context.getApplicationContext();
			GeofenceRequester geofenceRequester = new GeofenceRequester(context);
			geofenceRequester.removeAllGeofences(callback);
		}
	}

	/**
	 * Returns null for null input. Beacon regions are skipped, so the result can be shorter than
	 * the input.
	 */
	static List<Geofence> toGeofences(List<MonitoredRegion> list) {
		List<Geofence> result = null;
		if (list != null) {
			result = new ArrayList<Geofence>(list.size());
			for (MonitoredRegion r : list) {
				if (!(r instanceof BeaconRegion)) {
					result.add(r.toGeofence());
				}
			}
		}
		return result;
	}

	/**
	 * Keeps input order and, unlike toGeofences, includes beacon regions; null input gives null.
	 */
	static String[] getRegionIds(List<MonitoredRegion> regions) {
		String[] fences = null;
		if (regions != null) {
			fences = new String[regions.size()];
			for (int i = 0; i < regions.size(); i++) {
				MonitoredRegion region = regions.get(i);
				fences[i] = region.getId();
			}
		}
		return fences;
	}

	static void dispatchGeofenceEvent(Context context, GeofenceEvent.EventType eventType, MonitoredType monitoredType, String[] fences, Location loc) {
		context = context.getApplicationContext();
		List<GeofenceEvent> events;

		// One event per region id. With no ids, a single event carries the location's coordinates,
		// or nulls when no location is given.
		if (fences != null && fences.length > 0) {
			events = new ArrayList<GeofenceEvent>(fences.length);
			String lastFence = null;
			for (String requestId : fences) {
				lastFence = requestId;
				GeofenceEvent event = new GeofenceEvent(eventType, new Date(), monitoredType, lastFence);
				events.add(event);
			}
		} else {
			events = new ArrayList<GeofenceEvent>(1);
			if (loc != null) {
				GeofenceEvent event = new GeofenceEvent(eventType, new Date(), loc.getLatitude(), loc.getLongitude());
				events.add(event);
			} else {
				GeofenceEvent event = new GeofenceEvent(eventType, new Date(), null, null);
				events.add(event);
			}
		}

		SaveEventsTask task = new SaveEventsTask(context, events);
		// Saving runs on the shared thread pool. If the pool rejects the task, the events are not
		// saved and only a log entry is written, but the broadcast and notification below still go
		// out.
		try {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (RejectedExecutionException ex) {
			Logger.logError("Cannot Execute task: " + ex.getMessage());
		}

		String action = eventType.getBroadcastAction(context);
		sendDiagnosticBroadcast(context, action);
		// A null fences array gives a null message, which suppresses the notification.
		String message = buildEventMessage(eventType, monitoredType, fences);
		showDiagnosticNotification(context, message);
	}

	static void sendDiagnosticBroadcast(Context context, String action) {
		// Sent only in diagnostic mode and only for a non-empty action; LocalBroadcastManager
		// delivers it only inside this app process.
		if (AdvAttributionSettings.isDiagnosticModeEnabled(context)) {
			if (action != null && action.length() > 0) {
				Intent intent = new Intent(action);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		}
	}

	static void showDiagnosticNotification(Context context, String message) {
		if (AdvAttributionSettings.isDiagnosticModeEnabled(context)) {
			if (message == null) {
				return;
			}
			// Skipped unless the app declares both a label resource and an icon, which become the
			// title and small icon.
			if (context.getApplicationInfo().labelRes > 0 && context.getApplicationInfo().icon > 0) {
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
						.setContentTitle(context.getString(context.getApplicationInfo().labelRes))
						.setContentText(message)
						.setSmallIcon(context.getApplicationInfo().icon)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// The content intent wraps an empty Intent; FLAG_IMMUTABLE is enough because
				// nothing needs to be filled in later.
				Intent resultIntent = new Intent();
				resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent resultPendingIntent;
				resultPendingIntent = PendingIntent.getActivity(
						context,
						0,
						resultIntent,
						PendingIntent.FLAG_IMMUTABLE
				);
				builder.setContentIntent(resultPendingIntent);
				long now = (new Date()).getTime();
				// Folds the 64-bit timestamp into an int by XORing its high and low halves; for
				// example 0x1_00000005 gives 1 ^ 5 = 4. A new id each millisecond makes
				// notifications stack instead of replacing each other.
				int id = (int) (now >>> 32 ^ now);
				Notification notification = builder.build();
				notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
				notification.defaults |= Notification.DEFAULT_LIGHTS;

				// Applies the extra flags only if more than 5000 ms have passed; for example, at
				// times 10000 and then 13000, the second notification is posted without them.
				if ((now - lastNotificationTime) > notificationIntervalMs) {
					lastNotificationTime = now;
					Utils.setupNotificationFlags(context, notification);
				}

				notificationManager.notify(id, notification);
			}
		}
	}

	/**
	 * Returns null when monitoredType or fences is null, or for an event type with no case. For
	 * example, ENTER with ids a and b gives "Entered <type>(s): a,b".
	 */
	private static String buildEventMessage(GeofenceEvent.EventType eventType, MonitoredType monitoredType, String[] fences) {
		String message = null;
		if (monitoredType != null && fences != null) {
			switch (eventType) {
			case START:
				message = String.format("Start monitoring %1$s(s): %2$s", monitoredType.toString(), TextUtils.join(",", fences));
				break;
			case END:
				message = String.format("End monitoring %1$s(s): %2$s", monitoredType.toString(), TextUtils.join(",", fences));
				break;
			case ENTER:
				message = String.format("Entered %1$s(s): %2$s", monitoredType.toString(), TextUtils.join(",", fences));
				break;
			case EXIT:
				message = String.format("Exited %1$s(s): %2$s", monitoredType.toString(), TextUtils.join(",", fences));
				break;
			}
		}
		return message;
	}

	/**
	 * Returns null when nothing has been stored.
	 */
	private static String getStoredPartnerKeyword(Context context) {
		SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(SUPPORT_SETTINGS, Context.MODE_PRIVATE);
		String res = sharedPref.getString("verve_sdk_partner_keyword", null);
		return res;
	}

	static void storePartnerKeyword(Context context, String partnerKeywordIn) {
		// Null or empty input is ignored, so this cannot clear a stored keyword; apply() writes
		// asynchronously.
		if (!TextUtils.isEmpty(partnerKeywordIn)) {
			Context applicationContext = context.getApplicationContext();
			SharedPreferences sharedPref = applicationContext.getSharedPreferences(SUPPORT_SETTINGS, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("verve_sdk_partner_keyword", partnerKeywordIn);
			editor.apply();
		}
	}

	public static String getPartnerKeyword(Context context) {
		String partnerKeyword = getStoredPartnerKeyword(context);
		// An empty stored value counts as missing and falls back to the verve_sdk_partner_keyword
		// string resource.
		if (TextUtils.isEmpty(partnerKeyword)) {
			partnerKeyword = Utils.getResString(context, "verve_sdk_partner_keyword");
		}
		return partnerKeyword;
	}
}
