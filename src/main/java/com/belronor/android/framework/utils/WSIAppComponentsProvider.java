package com.belronor.android.framework.utils;

import com.belronor.android.framework.app.ui.navigation.Navigator;
import com.belronor.android.weather.ui.BackgroundImageProvider;
import com.belronor.android.weather.ui.videoplayer.autoplay.AutoplayableComponent;

/**
 * What the app's activity provides to its screens.
 */
public interface WSIAppComponentsProvider {
    Navigator getNavigator();

    /** The inline video player playing on the home screen, or null. */
    AutoplayableComponent getAutoPlayVideoPlayer();

    BackgroundImageProvider getBackgroundImageProvider();
}
