package com.belronor.android.framework.app.settings.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belronor.android.framework.app.notification.PushNotificationType;

/**
 * Which push alert types are on (all off until the user turns them on), and the radius around
 * the home location they cover.
 */
public class WSIAppPushAlertsSettings {
    public static final String ACTION_PUSH_ALERTS_CHANGED = "push_alerts_changed";
    /** 5 miles. */
    private static final int RADIUS_METERS = 8047;

    private final Context context;
    private final SharedPreferences prefs;

    public WSIAppPushAlertsSettings(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("WSIAppPushAlertsSettings", Context.MODE_PRIVATE);
    }

    public boolean isPushAlertsTypeEnabled(PushNotificationType type) {
        return prefs.getBoolean(type.name(), false);
    }

    public void setPushAlertsTypeEnable(PushNotificationType type, boolean enabled) {
        prefs.edit().putBoolean(type.name(), enabled).apply();
    }

    public boolean isPushAlertsTypeSupported(PushNotificationType type) {
        return true;
    }

    /** Tells the parts of the app that follow the alert settings that they changed. */
    public void notifyPushAlertsChanged() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_PUSH_ALERTS_CHANGED));
    }

    public int getRadiusMeters() {
        return RADIUS_METERS;
    }
}
