package com.garrotor.advert.adattribution;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.garrotor.advert.internal.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

/**
 * An abstract class with common logic to report starting/stopping monitoring or entering / exiting beacons for iBeacon and Swirl
 */
abstract class BeaconEventReporter
{
    // Action messages with formatter placeholders:
    public static final String ACTION_STARTED = "%s_STARTED";
    public static final String ACTION_STOPPED = "%s_STOPPED";
    public static final String ACTION_NOT_SUPPORTED = "%s_NOT_SUPPORTED";

    // Event sources:
    private static final String SWIRL_SOURCE = "SWIRL";
    private static final String BEACON_SOURCE = "BEACON";
    protected static final String ELNOTEC = "ELNOTEC";

    private static final String UNKNOWN_SOURCE = "UNKNOWN";

    // Event types:
    protected static final int TYPE_IBEACON = 0;
    protected static final int TYPE_SWIRL = 1;
    protected static final int TYPE_ELNOTEC = 2;

    /**
     * Returns the event source from type
     *
     * @param eventType the event type
     * @return the readable event source name
     */
    protected static String getSource(int eventType)
    {
        switch (eventType)
        {
            case TYPE_IBEACON:
                return "iBeacon";
            case TYPE_SWIRL:
                return SWIRL_SOURCE.toLowerCase(Locale.ROOT);
            case TYPE_ELNOTEC:
                return ELNOTEC;
            default:
                return UNKNOWN_SOURCE.toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Returns the event source from type in uppercase
     *
     * @param eventType the event type
     * @return the readable event source name in uppercase
     */
    private static String getSourceCode(int eventType)
    {
        switch (eventType)
        {
            case TYPE_IBEACON:
                return BEACON_SOURCE;
            case TYPE_SWIRL:
                return SWIRL_SOURCE;
            case TYPE_ELNOTEC:
                return ELNOTEC;
            default:
                return UNKNOWN_SOURCE;
        }
    }

    /**
     * Returns the action message, formatted by substituting the appropriate string
     *
     * @param eventType    the event type
     * @param messageToFormat the message with formatting placeholders
     * @return the formatted message
     */
    protected static String getFormattedAction(int eventType, String messageToFormat)
    {
        return String.format(messageToFormat, getSourceCode(eventType));
    }

    /**
     * Handles beacon region monitoring start
     *
     * @param context   application context
     * @param eventType the type of the event
     */
    protected static void reportStartEvent(Context context, int eventType)
    {
        if (VerveSupportService.isRunning())
        {
            reportEvent(context, getSource(eventType), GeofenceEvent.EventType.START, null, null);
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(getFormattedAction(eventType, ACTION_STARTED)));
            SupportServiceUtils.showDiagnosticNotification(context.getApplicationContext(), getNotificationText(GeofenceEvent.EventType.START, getSource(eventType), null));
        }
    }

    /**
     * Handles beacon region monitoring stop
     *
     * @param context   application context
     * @param eventType the type of the event
     */
    protected static void reportEndEvent(Context context, int eventType)
    {
        if (VerveSupportService.isRunning())
        {
            reportEvent(context, getSource(eventType), GeofenceEvent.EventType.END, null, null);
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(getFormattedAction(eventType, ACTION_STOPPED)));
            SupportServiceUtils.showDiagnosticNotification(context.getApplicationContext(), getNotificationText(GeofenceEvent.EventType.END, getSource(eventType), null));
        }
    }

    /**
     * Handles device not supported
     *
     * @param context   application context
     * @param eventType the type of the event
     */
    protected static void reportDeviceNotSupported(Context context, int eventType)
    {
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(getFormattedAction(eventType, ACTION_NOT_SUPPORTED)));
        SupportServiceUtils.showDiagnosticNotification(context.getApplicationContext(), getNotificationText(GeofenceEvent.EventType.NOT_SUPPORTED, getSource(eventType), null));
    }

    /**
     * Handles region exit
     *
     * @param context   application context
     * @param eventType the event source
     * @param uuid      id of iBeacon, geofence, etc.
     * @param name      the name of the iBeacon, geofence, etc.
     */
    protected static void reportExitEvent(Context context, String eventType, String uuid, String name)
    {
        reportEvent(context, eventType, GeofenceEvent.EventType.EXIT, uuid, name);
    }

    /**
     * Handles beacon region events (start; end; enter; exit)
     *
     * @param context   application context
     * @param eventType the event source
     * @param type      the event type (start, end, enter, exit)
     * @param uuid      id of iBeacon, geofence, etc.
     * @param name      the name of the iBeacon, geofence, etc.
     */
    protected static void reportEvent(Context context, String eventType, GeofenceEvent.EventType type, String uuid, String name)
    {
        if(type != GeofenceEvent.EventType.START && type != GeofenceEvent.EventType.END)
        {
            if (TextUtils.isEmpty(uuid))
            {
                Logger.logWarning("BeaconEventHandler, invalid id: " + uuid);
                return;
            }
            if (TextUtils.isEmpty(name))
            {
                Logger.logWarning("BeaconEventHandler, invalid name: " + name);
                return;
            }
        }

        final Context applicationContext = context.getApplicationContext();
        List<GeofenceEvent> list = new ArrayList<>(1);
        list.add(new RegionEvent(type, uuid, name));
        SaveEventsTask task = new SaveEventsTask(applicationContext, list);
        try
        {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (RejectedExecutionException e)
        {
            Logger.logError("Cannot Execute task: " + e.getMessage());
        }
        SupportServiceUtils.showDiagnosticNotification(applicationContext, getNotificationText(type, eventType, uuid));
    }

    /**
     * Gets the notification text corresponding to the event type and source, for display in the notification bar while diagnosing the beacon monitoring
     *
     * @param type      the event type
     * @param eventType the event source
     * @param uuid      id of iBeacon, geofence, etc.
     * @return the notification text
     */
    protected static String getNotificationText(GeofenceEvent.EventType type, String eventType, String uuid)
    {
        String reason = null;
        switch (type)
        {
            case START:
                reason = String.format("Start monitoring %1$s beacons", eventType);
                break;
            case END:
                reason = String.format("End monitoring %1$s beacons", eventType);
                break;
            case ENTER:
                reason = String.format("Entered %1$s beacon: %2$s", eventType, uuid);
                break;
            case EXIT:
                reason = String.format("Exited %1$s beacon: %2$s", eventType, uuid);
                break;
            case NOT_SUPPORTED:
                reason = eventType + " monitoring is not supported on this device";
                break;
            default:
                break;
        }
        return reason;
    }
}
