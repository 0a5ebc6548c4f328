/*
 * Reports Swirl beacon events. Start, end and unsupported-device reports are handed to the
 * inherited BeaconEventReporter methods with the constant 1. Enter and exit events are built here,
 * saved on a background thread and then shown as a diagnostic notification, with no broadcast
 * sent.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garrotor.advert.internal.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class SwirlEventHandler extends BeaconEventReporter {
	public static String getAction(String partnerKeyword) {
		return getFormattedAction(1, partnerKeyword);
	}

	public static void reportStartEvent(Context context) {
		reportStartEvent(context, 1);
	}

	public static void reportEndEvent(Context context) {
		reportEndEvent(context, 1);
	}

	public static void reportDeviceNotSupported(Context context) {
		reportDeviceNotSupported(context, 1);
	}

	public static void reportEnterEvent(Context context, String swirlId, String swirlRSSI) {
		reportEvent2(context, GeofenceEvent.EventType.ENTER, swirlId, swirlRSSI);
	}

	public static void reportExitEvent(Context context, String swirlId) {
		// Exit events carry no RSSI value.
		reportEvent2(context, GeofenceEvent.EventType.EXIT, swirlId, null);
	}

	private static void reportEvent2(Context context, GeofenceEvent.EventType eventType, String swirlId, String swirlRSSI) {
		// A null or empty id is logged and the event is dropped, so nothing is saved or shown.
		if(TextUtils.isEmpty(swirlId)) {
			Logger.logWarning(SwirlEventHandler.class.getSimpleName() + " - invalid id: " + swirlId);
		} else {
			context = context.getApplicationContext();
			List<GeofenceEvent> events;
			events = new ArrayList<GeofenceEvent>(1);
			SwirlGeofenceEvent event = new SwirlGeofenceEvent(eventType, swirlId, swirlRSSI);
			events.add(event);

			SaveEventsTask task = new SaveEventsTask(context, events);
			try {
				// A rejected save task is only logged; the diagnostic notification below is still
				// attempted.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException ex) {
				Logger.logError("Cannot Execute task: " + ex.getMessage());
			}
			String message = getNotificationText(eventType, "swirl", swirlId);
			SupportServiceUtils.showDiagnosticNotification(context, message);
		}
	}
}
