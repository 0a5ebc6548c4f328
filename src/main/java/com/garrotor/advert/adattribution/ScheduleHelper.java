/*
 * Schedules and cancels one-shot wake-up alarms that broadcast an action to VerveSupportReceiver.
 * scheduleEvent cancels any alarm it is given, builds the broadcast intent and sets a new alarm.
 * Pass the PendingIntent it returns back as currentPendingIntent on the next call, or to
 * cancelEvent. The request-code constants keep alarms apart, because PendingIntents with the same
 * action and request code count as the same one.
 */
package com.garrotor.advert.adattribution;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.garrotor.advert.internal.Logger;

public class ScheduleHelper {

    //use this to avoid timers more frequent than 5 seconds
    private static final int MIN_INTERVAL_MS = 5000;
    private static final int DEFAULT_INTERVAL_MS = 10000;

    /**
     * Request codes are part of PendingIntent identity. Reusing a code for the same action
     * replaces that alarm instead of adding a second one.
     */
    public static final int DEF_SETTINGS_REQUEST_CODE = 10000;

    public static final int DEF_DEVICE_REQUEST_CODE = 10001;

    public static final int DEF_BATTERY_REQUEST_CODE = 10002;
    
    public static final int DEF_LOCATION_REQUEST_CODE = 10003;
    
    public static final int DEF_PROCESSES_REQUEST_CODE = 10004;

    public static final int DEF_HEADING_REQUEST_CODE = 10005;

    public static final int DEF_GOOGLE_HANDLER_REQUEST_CODE = 20000;
    
    public static final int DEF_ALTERNATIVE_HANDLER_REQUEST_CODE = 20001;

    public static final int DEF_DELIVER_REQUEST_CODE = 30000;

    public static final int DEF_CONFIGURATION_REQUEST_CODE = 40000;
    
    public static final int DEF_GEOFENCE_QUERY_REQUEST_CODE = 50000;

    public static final int DEF_GEOFENCE_SORT_REQUEST_CODE = 50001;

    public static final int DEF_GEOFENCE_DISPATCH_EVENTS_REQUEST_CODE = 50002;

    public static final int DEF_SWIRL_REQUEST_CODE = 60000;



    public static PendingIntent scheduleEvent(Context context, PendingIntent currentPendingIntent, long interval, String action, int requestCode, String key, String value) {
        try {
            // Short intervals are raised to the minimum; 2000 ms becomes 5000 ms, so the alarm
            // fires five seconds after now in elapsed realtime.
            if (interval < MIN_INTERVAL_MS) {
                interval = MIN_INTERVAL_MS;
            }

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (currentPendingIntent != null) {
                alarmManager.cancel(currentPendingIntent);
            }

            Intent i = new Intent(context, VerveSupportReceiver.class);
            i.setAction(action);
            // Every alarm carries a "sign" extra holding this class's canonical name.
            i.putExtra("sign", ScheduleHelper.class.getCanonicalName());

            // The optional extra is added only when both key and value are non-empty; otherwise
            // the intent carries just the action and the sign extra.
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                i.putExtra(key, value);
            }

            // Without FLAG_UPDATE_CURRENT, an existing matching PendingIntent is reused and its
            // extras are not replaced.
            PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            long when = SystemClock.elapsedRealtime() + interval;
            // From API 19 set() may be delayed by alarm batching, so setExact keeps the requested
            // time; older versions already deliver set() exactly. ELAPSED_REALTIME_WAKEUP counts
            // time spent asleep and wakes the device.
            if (Build.VERSION.SDK_INT >= 19) {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, pi);
            }
            else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, pi);
            }

            return pi;
        } catch (Exception ex) {
            // Any failure is logged and returns null, so callers must handle a null PendingIntent.
            Logger.logWarning("Cannot schedule: " + ex.getMessage());
            return null;
        }
    }

    public static PendingIntent scheduleEvent(Context context, PendingIntent currentPendingIntent, long interval, String action, int requestCode) {
        return scheduleEvent(context, currentPendingIntent, interval, action, requestCode, null, null);
    }

    /**
     * A null PendingIntent is ignored, and cancel errors are only logged.
     */
    public static void cancelEvent(Context context, PendingIntent pi) {
        try {
            if (pi != null) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pi);
            }
        } catch (Exception ex) {
            Logger.logWarning("Schedule - Cannot cancel event: " + ex.getMessage());
        }
    }
}
