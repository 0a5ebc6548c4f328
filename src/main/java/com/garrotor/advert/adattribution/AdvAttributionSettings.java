package com.garrotor.advert.adattribution;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrotor.advert.internal.Utils;

/**
 * The attribution switches and periods kept on the device: the app's resources for the monitoring
 * switches, preferences for the rest.
 */
final class AdvAttributionSettings {
    private static final String PREFS_NAME = "AdvAttributionSettings";
    private static final String GEOFENCE_RESET_PENDING_KEY = "GeofenceResetPending";
    private static final String SORT_PERIOD_KEY = "SortPeriodMs";
    private static final String DISPATCH_PERIOD_KEY = "DispatchEventsPeriodMs";
    private static final String DIAGNOSTIC_MODE_KEY = "DiagnosticMode";

    private static final long DEFAULT_SORT_PERIOD_MS = 30 * 60 * 1000L;
    private static final long DEFAULT_DISPATCH_PERIOD_MS = 60 * 60 * 1000L;

    private AdvAttributionSettings() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True until the geofences left from an earlier install or run have been cleared once.
     */
    static boolean isGeofenceResetPending(Context context) {
        return prefs(context).getBoolean(GEOFENCE_RESET_PENDING_KEY, true);
    }

    static void setGeofenceResetPending(Context context, boolean pending) {
        prefs(context).edit().putBoolean(GEOFENCE_RESET_PENDING_KEY, pending).apply();
    }

    static long getPeriodForSortTask(Context context) {
        return prefs(context).getLong(SORT_PERIOD_KEY, DEFAULT_SORT_PERIOD_MS);
    }

    static long getPeriodForDispatchEventsTask(Context context) {
        return prefs(context).getLong(DISPATCH_PERIOD_KEY, DEFAULT_DISPATCH_PERIOD_MS);
    }

    static boolean isDiagnosticModeEnabled(Context context) {
        return prefs(context).getBoolean(DIAGNOSTIC_MODE_KEY, false);
    }

    static boolean isGeofenceEnabled(Context context) {
        return Utils.getResBoolean(context, "verve_sdk_geofence_monitoring", true);
    }

    static boolean isIBeaconEnabled(Context context) {
        return Utils.getResBoolean(context, "verve_sdk_ibeacon_monitoring", true);
    }
}
