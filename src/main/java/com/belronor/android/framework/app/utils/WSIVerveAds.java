package com.belronor.android.framework.app.utils;

import com.belronor.android.framework.app.WSIApp;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.adattribution.SupportServiceUtils;

/**
 * Starts the ad SDK (turned on, with the app's partner keyword) once per process.
 */
public final class WSIVerveAds {
    private static boolean started;

    private WSIVerveAds() {
    }

    public static synchronized void start() {
        if (!started) {
            WSIApp app = WSIApp.getInstance();
            VerveAdSDK.initialize(app, SupportServiceUtils.getPartnerKeyword(app), 1, null);
            started = true;
        }
    }
}
