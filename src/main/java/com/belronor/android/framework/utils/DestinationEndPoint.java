package com.belronor.android.framework.utils;

/**
 * The app's screens, by which the navigator opens them.
 */
public enum DestinationEndPoint {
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
    INVALID
}
