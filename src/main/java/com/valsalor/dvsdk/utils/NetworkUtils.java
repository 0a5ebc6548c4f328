package com.valsalor.dvsdk.utils;

import android.content.Context;

import com.valsalor.dvsdk.managers.DVConnectivityManager;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True while a network is connected or connecting.
     */
    public static boolean isOnline(Context context) {
        return DVConnectivityManager.getInstance(context).isConnected();
    }
}
