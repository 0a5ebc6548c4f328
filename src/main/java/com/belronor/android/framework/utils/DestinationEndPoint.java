package com.belronor.android.framework.utils;

import com.belronor.android.framework.app.analytics.IApplicationEvent;

/**
 * The app's screens, by which the navigator opens them; analytics records a screen under its
 * name.
 */
public enum DestinationEndPoint implements IApplicationEvent {
    HOME,
    SETTINGS_OTHER,
    OTHER_ALERT_TYPES_SETTINGS,
    FUE_WEATHER_NOTIFICATION,
    FUE_ALERT_NOTIFICATION,
    LOCATIONS,
    ALERT_LOCATION,
    LOCATION_NICKNAME,
    LOCATION_SEARCH,
    VIDEO_HEADLINE,
    MULTI_GRAPHIC_HEADLINE,
    VIDEO_PLAYER,
    INVALID;

    @Override
    public String getAnalyticTag() {
        return name();
    }
}
