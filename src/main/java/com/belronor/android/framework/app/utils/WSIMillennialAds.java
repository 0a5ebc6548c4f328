package com.belronor.android.framework.app.utils;

import com.belronor.android.framework.app.WSIApp;
import com.millennialmedia.MMSDK;

/**
 * Starts the Millennial Media SDK once per process.
 */
public final class WSIMillennialAds {
    private static boolean started;

    private WSIMillennialAds() {
    }

    public static synchronized void start() {
        if (!started) {
            MMSDK.initialize(WSIApp.getInstance());
            started = true;
        }
    }
}
