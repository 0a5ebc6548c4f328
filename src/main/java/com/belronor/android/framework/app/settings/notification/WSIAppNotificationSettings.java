package com.belronor.android.framework.app.settings.notification;

import android.content.Context;

/**
 * The app's notification settings; the push alerts are part of them.
 */
public class WSIAppNotificationSettings {
    private final WSIAppPushAlertsSettings pushAlertsSettings;

    public WSIAppNotificationSettings(Context context) {
        pushAlertsSettings = new WSIAppPushAlertsSettings(context);
    }

    public WSIAppPushAlertsSettings getPushAlerstSettings() {
        return pushAlertsSettings;
    }
}
