package com.belronor.android.framework.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.belronor.android.framework.app.rss.GlobalRSSDataProvider;
import com.belronor.android.framework.app.analytics.AdobeCBSAnalyticsProvider;
import com.belronor.android.framework.app.analytics.IAnalyticsProvider;
import com.belronor.android.framework.app.settings.WSIAppSettingsManager;
import com.belronor.android.framework.app.utils.WSIMillennialAds;
import com.belronor.android.framework.app.utils.WSIVerveAds;
import com.belronor.android.framework.map.settings.ConfigParameters;

/**
 * The application class, created by the host from the manifest: it holds the app's settings and
 * its analytics, and starts the ad SDK.
 */
public class WSIApp extends Application {

    private static WSIApp instance;

    private WSIAppSettingsManager settingsManager;
    private IAnalyticsProvider analyticsProvider;
    private GlobalRSSDataProvider globalRSSDataProvider;

    public static WSIApp from(Context context) {
        return (WSIApp) context.getApplicationContext();
    }

    public static WSIApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        analyticsProvider = new AdobeCBSAnalyticsProvider(new ConfigParameters(), this);
        WSIVerveAds.start();
        WSIMillennialAds.start();
    }

    public WSIAppSettingsManager getSettingsManager() {
        if (settingsManager == null) {
            settingsManager = new WSIAppSettingsManager(this);
        }
        return settingsManager;
    }

    public IAnalyticsProvider getAnalyticsProvider() {
        return analyticsProvider;
    }

    public synchronized GlobalRSSDataProvider getGlobalRSSDataProvider() {
        if (globalRSSDataProvider == null) {
            globalRSSDataProvider = new GlobalRSSDataProvider();
        }
        return globalRSSDataProvider;
    }

    public String getAppName() {
        return getString(getApplicationInfo().labelRes);
    }

    public String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
