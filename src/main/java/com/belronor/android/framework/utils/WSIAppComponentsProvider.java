package com.belronor.android.framework.utils;

import com.belronor.android.framework.app.ui.navigation.Navigator;

/**
 * What the app's activity provides to its screens.
 */
public interface WSIAppComponentsProvider {
    Navigator getNavigator();
}
