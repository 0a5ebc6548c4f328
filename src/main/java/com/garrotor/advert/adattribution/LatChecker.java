/*
 * Resolves the advertising id and limit-ad-tracking flag on a background thread, saves them in the
 * "Settings.LatInfo" preferences, and hands them to a listener on the main thread. check starts a
 * LatInfoTask, whose fetchLatInfo prefers the Google advertising id. When that id is missing, it
 * falls back to an id from DeviceIdUtils.loadOrCreateVerveAdvertisingId. The result is saved
 * before onPostExecute delivers it. readLatInfo later returns the last saved values synchronously.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.garrotor.advert.internal.DeviceIdUtils;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.payload.LatInfo;

import java.util.concurrent.RejectedExecutionException;

public class LatChecker {

    private static final String PREFS_NAME = "Settings.LatInfo";
    private static final String KEY_LAT_ENABLED = "LatEnabled";
    private static final String KEY_LAT_SOURCE = "LatSource";
    private static final String KEY_DEVICE_ID = "LatDeviceId";

    public interface LatCheckerListener {
        void onLatInfoReceived(LatInfo latInfo);
    }

    /**
     * Non-static so that fetchLatInfo can call the enclosing checker's saveLatInfo.
     */
    private class LatInfoTask extends AsyncTask<Void, Void, LatInfo> {

        private final Context context;
        private final LatCheckerListener listener;

        public LatInfoTask(Context context, LatCheckerListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected LatInfo doInBackground(Void... voids) {
            return fetchLatInfo(voids);
        }

        protected LatInfo fetchLatInfo(Void... voids) {
            DeviceIdUtils deviceIdUtils = new DeviceIdUtils();

            AdvertisingIdClient.Info adInfo = deviceIdUtils.getGoogleAdvertisingIdInfo(context);

            LatInfo result = new LatInfo();
            // The Google id is used only when it is present and non-empty; the source becomes "gr"
            // when limit ad tracking is on and "g" when it is off.
            if (adInfo != null && !TextUtils.isEmpty(adInfo.getId())) {
                result.deviceId = adInfo.getId();
                result.latEnabled = adInfo.isLimitAdTrackingEnabled();
                result.source = result.latEnabled ? "gr" : "g";
            } else {
                result.source = "v";
                if (adInfo != null) {
                    result.latEnabled = adInfo.isLimitAdTrackingEnabled();
                }
                SharedPreferences prefs = context.getSharedPreferences("verveapi", Context.MODE_PRIVATE);
                result.deviceId = deviceIdUtils.loadOrCreateVerveAdvertisingId(context, prefs, true);
            }

            // Saving on the background thread before returning means readLatInfo already sees
            // these values when the listener is called.
            saveLatInfo(context, result);

            return result;
        }

        @Override
        protected void onPostExecute(LatInfo latInfo) {

            deliverResult(latInfo);
        }

        protected void deliverResult(LatInfo latInfo) {
            if (listener != null) {
                listener.onLatInfoReceived(latInfo);
            }
        }
    }

    public void check(Context context, LatCheckerListener listener) {
        try {
            LatInfoTask task = new LatInfoTask(context, listener);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException e) {
            // If the executor refuses the task, the listener is called synchronously on the
            // caller's thread with an empty LatInfo, and nothing is saved.
            Logger.logError("Cannot Execute task: " + e.getMessage());
            if (listener != null) {
                listener.onLatInfoReceived(new LatInfo());
            }
        }
    }

    private void saveLatInfo(Context context, LatInfo latInfo) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_LAT_ENABLED, latInfo.latEnabled);
        editor.putString(KEY_LAT_SOURCE, latInfo.source);
        editor.putString(KEY_DEVICE_ID, latInfo.deviceId);
        editor.apply();
    }

    public static LatInfo readLatInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        LatInfo latInfo = new LatInfo();
        // Before any check has saved, this returns latEnabled false with an empty source and an
        // empty device id.
        latInfo.latEnabled = prefs.getBoolean(KEY_LAT_ENABLED, false);
        latInfo.source = prefs.getString(KEY_LAT_SOURCE, "");
        latInfo.deviceId = prefs.getString(KEY_DEVICE_ID, "");

        return latInfo;
    }
}
