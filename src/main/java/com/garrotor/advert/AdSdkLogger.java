/*
 * Sends messages to android.util.Log under a single tag, dropping any whose level is below a
 * static threshold. The threshold starts at ERROR, so by default only logError output appears.
 */
package com.garrotor.advert;

import android.support.annotation.IntRange;
import android.util.Log;

public class AdSdkLogger {
	
	private static final String TAG = "VerveAdSdk";
	
	//IMPORTANT. This value *MUST* be set to false, *NEVER* true
	private static final boolean DEBUG_MODE = false;
	private static int logLevel = Log.ERROR;

	private AdSdkLogger() {
	}

	public static boolean isDebugMode() {
		return DEBUG_MODE;
	}

    /**
     * Outside debug mode a request for VERBOSE or DEBUG is raised to INFO; e.g.
     * setLogLevel(Log.DEBUG) leaves logLevel at INFO and logVerbose stays silent.
     */
    static void setLogLevel(@IntRange(from = Log.VERBOSE, to = Log.ERROR)int level) {
        logLevel = level;
        if (!isDebugMode() && level <= Log.DEBUG) {
            logLevel = Log.INFO;
        }
    }

	private static void log(int level, String msg){
		if (isLoggable(level)){
			// Unknown levels that pass the filter fall through to error output.
			switch (level) {
			case Log.VERBOSE:
				Log.v(TAG, msg);
				break;
			case Log.DEBUG:
				Log.d(TAG, msg);
				break;
			case Log.INFO:
				Log.i(TAG, msg);
				break;
			case Log.WARN:
				Log.w(TAG, msg);
				break;
			case Log.ERROR:
				Log.e(TAG, msg);
				break;
			default:
				Log.e(TAG, msg); //log everything as an error just in case
			}
		}
	}
	
	/**
	 * Android log constants rise with severity, so >= keeps a message that is at least as severe
	 * as the threshold.
	 */
	private static boolean isLoggable(int level) {
		return level >= logLevel;
	}

	static void logVerbose(String msg) {
		log(Log.VERBOSE, msg);
	}
	
	public static void logDebug(String msg) {
	}

	public static void logInfo(String msg){
		log(Log.INFO, msg);
	}

	public static void logWarning(String msg) {
		log(Log.WARN, msg);
	}

	public static void logError(String msg) {
		log(Log.ERROR, msg);
	}

	static int getLogLevel() {
		return logLevel;
	}
}
