package com.valsalor.dvsdk.utils.gps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Fetches the advertising id from Google Play Services off the main thread and keeps it, with the
 * limit-ad-tracking flag, in the SDK's settings store.
 */
public final class GpsHelper {

    static final String ADVERTISING_ID_KEY = "advertisingId";
    static final String LIMIT_AD_TRACKING_KEY = "limitAdTracking";

    public interface GpsHelperListener {
        void onFetchAdInfoCompleted();
    }

    private GpsHelper() {
    }

    /**
     * The flag from the last fetch; false until one has completed.
     */
    public static boolean isLimitAdTrackingEnabled(Context context) {
        return SharedPreferencesHelper.getSharedPreferences(context).getBoolean(LIMIT_AD_TRACKING_KEY, false);
    }

    /**
     * The listener is called on the main thread once the id is stored; it is not called when Play
     * Services can't give one.
     */
    public static void fetchAdvertisingInfoAsync(final Context context, final GpsHelperListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    SharedPreferencesHelper.getSharedPreferences(context).edit()
                            .putString(ADVERTISING_ID_KEY, info.getId())
                            .putBoolean(LIMIT_AD_TRACKING_KEY, info.isLimitAdTrackingEnabled())
                            .apply();
                } catch (Exception e) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFetchAdInfoCompleted();
                    }
                });
            }
        }).start();
    }
}
