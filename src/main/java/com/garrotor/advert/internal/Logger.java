package com.garrotor.advert.internal;

import android.content.ContentValues;

import com.garrotor.advert.AdSdkLogger;

import java.io.IOException;
import java.io.InputStream;

/**
 *
 * This is a generic logger class
 * modifications to the default behavior can be done to override methods here
 *
 */
public class Logger {




    private Logger() {
        // forbidden
    }

    private static final boolean verboseFlag = false;
    private static final boolean debugFlag = false;
    private static final String defaultTag = "adcell";

    public static void logDebug(String message) {
        logDebug("adcell", message);
    }

    public static void logDebug(String TAG, String message) {
        AdSdkLogger.logDebug(message);
    }

    public static void logDebug(String message, Throwable cause) {
        logDebug("adcell", message, cause);
    }

    public static void logDebug(String TAG, String message, Throwable cause) {
        AdSdkLogger.logDebug(message);
    }

    public static void logWarning(String message, Throwable cause) {
        logWarning("adcell", message, cause);
    }

    public static void logWarning(String TAG, String message, Throwable cause) {
        AdSdkLogger.logDebug(message);
    }

    public static void logWarning(String message) {
        logWarning("adcell", message);
    }

    /**
     * This overload drops the message, unlike the Throwable variant.
     */
    public static void logWarning(String TAG, String message) {
    }

    public static void logError(String message) {
        logError("adcell", message);
    }

    public static void logError(String TAG, String message) {
        AdSdkLogger.logDebug(message);

    }

    /**
     * The three-argument error overload logs nothing, so errors passed with a cause are lost.
     */
    public static void logError(String TAG, String message, Throwable cause) {

    }

    public static void logInfo( String debugSettings) {

    }

    /**
     * Always false, so callers never take debug-only paths through this check.
     */
    public static boolean isDebugEnabled() {
        return false;

    }

    /**
     *
     * Stream dumping is disabled, so the given stream is returned unchanged
     * @param streamLabel the label to display on the dump
     * @param inStream the stream to dump
     * @return inStream itself
     */
    public static InputStream debugDump(String streamLabel, InputStream inStream)  throws IOException {
        return inStream;
    }

    public static void assertTrue(boolean expresion) {

    }

    public static void logDBInsert(String table, ContentValues newRaw) {

    }
    public static void logDBUpdate(String table, ContentValues newRaw) {

    }
}
