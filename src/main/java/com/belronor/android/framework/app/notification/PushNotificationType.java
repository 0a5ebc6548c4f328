package com.belronor.android.framework.app.notification;

/**
 * The kinds of push alerts besides the weather alerts.
 */
public enum PushNotificationType {
    LIGHTNING, PRECIPITATION, ADHOC
}
