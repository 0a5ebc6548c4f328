package com.garrotor.advert.adattribution;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garrotor.advert.internal.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class ElnotecEventHandler extends BeaconEventReporter {

    public static void reportStartEvent(Context context) {
        reportEvent(context, GeofenceEvent.EventType.START, null, null, null, null);
    }

    public static void reportEndEvent(Context context) {
        reportEvent(context, GeofenceEvent.EventType.END, null, null, null, null);
    }

    public static void reportEnterEvent(Context context, String id, String name, Location location, MonitoredType monitoredType) {
        reportEvent(context, GeofenceEvent.EventType.ENTER, id, name, location, monitoredType);
    }

    public static void reportExitEvent(Context context, String id, String name, Location location, MonitoredType monitoredType) {
        reportEvent(context, GeofenceEvent.EventType.EXIT, id, name, location, monitoredType);
    }

    /**
     * Starts a task for the Elnotec event and shows a diagnostic notification.
     * Enter and exit events need a non-empty id and name.
     * @param context
     * @param eventType type of the event
     * @param id the id of the monitored item
     * @param name the name of the monitored item
     * @param location the location where the event occured
     * @param monitoredType to define the monitored group
     */
    public static void reportEvent(Context context, GeofenceEvent.EventType eventType, String id, String name, Location location, MonitoredType monitoredType) {
        // START and END carry no monitored item, so only the other event types need a non-empty id
        // and name.
        if (eventType != GeofenceEvent.EventType.START && eventType != GeofenceEvent.EventType.END) {
            if (TextUtils.isEmpty(id)) {
                Logger.logWarning("ElnotecEventHandler, invalid id: " + id);
                return;
            }
            if (TextUtils.isEmpty(name)) {
                Logger.logWarning("ElnotecEventHandler, invalid name: " + name);
                return;
            }
        }

        // The background task gets the application context rather than the caller's context.
        final Context appContext = context.getApplicationContext();

        // A one-element list, because SaveEventsTask takes a list of events.
        final List<GeofenceEvent> eventList = new ArrayList<GeofenceEvent>(1);
        eventList.add(new ElnotecEvent(eventType, id, name, location, monitoredType));

        final SaveEventsTask task = new SaveEventsTask(appContext, eventList);
        // A rejected task drops the event: it is logged only and not retried.
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException e) {
            Logger.logError("Cannot Execute task: " + e.getMessage());
        }

        // The notification is shown even when the save task was rejected.
        SupportServiceUtils.showDiagnosticNotification(
                appContext,
                getNotificationText(eventType, "ELNOTEC", id)
        );
    }


}
