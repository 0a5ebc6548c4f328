package com.elnotec.system.logging;

import android.util.Log;

/**
 * The SDK's log, under the tag "ELNOTEC"; muteLogging silences all but errors.
 */
public final class Logger2 {

    private static final String TAG = "ELNOTEC";

    public static boolean muteLogging = false;

    private Logger2() {
    }

    public static void verbose(String message) {
        if (!muteLogging) {
            Log.v(TAG, message);
        }
    }

    public static void debug(String message) {
        if (!muteLogging) {
            Log.d(TAG, message);
        }
    }

    public static void info(String message) {
        if (!muteLogging) {
            Log.i(TAG, message);
        }
    }

    public static void log(String message) {
        info(message);
    }

    public static void log(String message, Throwable error) {
        if (!muteLogging) {
            Log.i(TAG, message, error);
        }
    }

    public static void warn(String message) {
        if (!muteLogging) {
            Log.w(TAG, message);
        }
    }

    public static void warn(String message, Throwable error) {
        if (!muteLogging) {
            Log.w(TAG, message, error);
        }
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable error) {
        Log.e(TAG, message, error);
    }

    public static void exception(String message, Throwable error) {
        error(message, error);
    }
}
