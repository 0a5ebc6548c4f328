package com.belronor.android.framework.app;

import android.app.Application;
import android.content.Context;

import com.belronor.android.framework.app.settings.WSIAppSettingsManager;

/**
 * The application class, created by the host from the manifest: it holds the app's settings.
 */
public class WSIApp extends Application {

    private WSIAppSettingsManager settingsManager;

    public static WSIApp from(Context context) {
        return (WSIApp) context.getApplicationContext();
    }

    public WSIAppSettingsManager getSettingsManager() {
        if (settingsManager == null) {
            settingsManager = new WSIAppSettingsManager(this);
        }
        return settingsManager;
    }
}
