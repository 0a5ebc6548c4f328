package com.belronor.android.framework.app.analytics;

import android.content.Context;

import com.belronor.android.framework.app.ui.navigation.Navigator;

/**
 * Where the app's screens, events, opened RSS items and played videos are recorded.
 */
public interface IAnalyticsProvider {
    boolean canHandle(IApplicationEvent event);

    void onStartSession(Context context);

    void onEndSession(Context context);

    void onError(String id, String message, Throwable e);

    void onEvent(AnalyticEvent event, String[] args);

    void onPageOpen(IApplicationEvent page, Navigator.NavigationAction action);

    void onRSSItemOpened(String url, String title);

    void onLayerSelection(String layerId, boolean on);

    void onVideoPlayed(String videoId, String title, int percents);

    void reportAppAndOSVersion(String appVersion);
}
