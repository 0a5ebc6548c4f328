/*
 * Publishes viewability events and log messages as local broadcasts inside the app, using the
 * Context given at construction. Each viewability method packs its values and the ad view's hash
 * code into an Intent whose action names the event, so receivers registered for that action read
 * them by the EXTRA_PARAM keys. Log messages may also go to Logcat, depending on the shared static
 * logger mode.
 */
package com.valsalor.dvsdk.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;

import com.valsalor.dvsdk.LoggerMode;
import com.valsalor.dvsdk.entities.LogLevel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogsDispatcherImpl implements LogsDispatcher {

    private Context context;
    /**
     * Static, so one setLoggerMode call applies to every instance; until it is set, the field is
     * null, which never equals DEBUG, so nothing goes to Logcat.
     */
    private static LoggerMode loggerMode;

    public LogsDispatcherImpl(Context context) {
        this.context = context;
    }

    public static void setLoggerMode(LoggerMode newLoggerMode) {
        loggerMode = newLoggerMode;
    }

    public static LoggerMode getLoggerMode() {
        return loggerMode;
    }

    // public constants for notifications
    public static final String EXTRA_PARAM_PCT = "pct";
    public static final String EXTRA_PARAM_MILLISECONDS = "milliseconds";
    public static final String EXTRA_PARAM_BUCKETS = "buckets";
    public static final String EXTRA_PARAM_ADVIEW = "adview";
    public static final String EXTRA_PARAM_LOG = "log";


    @Override
    public void dispatchViewabilityChangedNotification(float viewabilityPct, int adViewHashCode) {
        Intent intent = new Intent("VIEWABILITY_PCT_CHANGED_NOTIFICATION");
        intent.putExtra(EXTRA_PARAM_PCT, viewabilityPct);
        intent.putExtra(EXTRA_PARAM_ADVIEW, adViewHashCode);
        // Local broadcasts reach only receivers registered with LocalBroadcastManager in this
        // process.
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    @Override
    public void dispatchViewabilityStateChangedNotification(long milliseconds, int adViewHashCode) {
        Intent intent = new Intent("VIEWABILITY_STATE_CHANGED_NOTIFICATION");
        intent.putExtra(EXTRA_PARAM_MILLISECONDS, milliseconds);
        intent.putExtra(EXTRA_PARAM_ADVIEW, adViewHashCode);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    @Override
    public void dispatchBucketsEvent(long[] array, int hashCode) {
        Intent intent = new Intent("BUCKETS_ARRAY_CHANGED_NOTIFICATION");
        intent.putExtra(EXTRA_PARAM_BUCKETS, array);
        intent.putExtra(EXTRA_PARAM_ADVIEW, hashCode);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }


    @Override
    public void dispatchMessage(final String message, final LogLevel logLevel) {
        // Logcat writes are posted to the main looper, so they run later on the main thread
        // whichever thread called this method.
        if (loggerMode == LoggerMode.DEBUG) {
            // The choice uses enum ordinals: levels at or below DEBUG go to Log.d, and later
            // levels go to Log.v.
            if (logLevel.ordinal() <= LogLevel.DEBUG.ordinal()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("DVLOG", message);
                    }
                });
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Log.v("DVLOG", message);
                    }
                });
            }
        }

        // This check runs whatever the logger mode is: only levels declared before DEBUG are
        // broadcast, so DEBUG and later levels reach Logcat at most.
        if (logLevel.ordinal() < LogLevel.DEBUG.ordinal()) {
            // A new formatter is made on every call, since a shared SimpleDateFormat is not
            // thread-safe; the pattern keeps only minutes, seconds and milliseconds, for example
            // 07-42_015, so stamps repeat each hour.
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "mm-ss_SSS", Locale.US);
            Date date = new Date();
            final String dateString = dateFormat.format(date);
            final com.valsalor.dvsdk.entities.Log log = new com.valsalor.dvsdk.entities.Log(message, logLevel, dateString);
            Intent intent = new Intent("MESSAGE_SENT_NOTIFICATION");
            intent.putExtra(EXTRA_PARAM_LOG, log);
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
        }
    }

}
