package com.belronor.android.framework.map.settings;

import android.util.Log;

/**
 * The map module's build flags and its log.
 */
public final class MapConfigInfo {
    public static final boolean DEBUG = false;

    private MapConfigInfo() {
    }

    public static void d(String tag, String message) {
        if (DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
}
