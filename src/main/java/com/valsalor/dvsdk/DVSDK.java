package com.valsalor.dvsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.valsalor.dvsdk.managers.DVSDKServiceImpl;

import java.io.InputStream;
import java.util.Dictionary;

/**
 * DVSDK static class.
 * The class exposes functions to initialize the ValsaLor SDK,
 * control tracking and report ad and video events.
 */
public class DVSDK {

    /** Notification Name used for viewablePer Notification*/
    public static final String VIEWABILITY_PCT_CHANGED_NOTIFICATION = "VIEWABILITY_PCT_CHANGED_NOTIFICATION";

    /** Notification Name used for state change Notification*/
    public static final String VIEWABILITY_STATE_CHANGED_NOTIFICATION = "VIEWABILITY_STATE_CHANGED_NOTIFICATION";

    /** Notification Name used for buckets Notification*/
    public static final String BUCKETS_ARRAY_CHANGED_NOTIFICATION = "BUCKETS_ARRAY_CHANGED_NOTIFICATION";

    /** Notification Name used for message ready Notification*/
    public static final String MESSAGE_SENT_NOTIFICATION = "MESSAGE_SENT_NOTIFICATION";

    /**
     * Static method that Initialize the Double Verify SDK.
     *
     * @param activityContext The Activity Context
     * @param apiKey The API key
     */
    public static void init(Context activityContext, String apiKey) {
        // This overload never checks isInitialized, so calling init a second time goes straight to
        // the service instance.
        DVSDKServiceImpl.getInstance().init(activityContext, apiKey);
    }

    /**
     * Static method that Initialize the Double Verify SDK and
     * notifies the given callback when initialization finishes.
     */
    public static void init(Context appContext, String apiKey, DVSDKInitCallback callback) {
        // Unlike the guarded methods below, this runs even when the SDK is already initialized.
        DVSDKServiceImpl.getInstance().init(appContext, apiKey, callback);
    }

    /**
     * Static Method that stops tracking, if the SDK was initialized.
     */
    public static void stopTracking() {
        // Every method guarded like this is silently ignored before init; nothing is queued, so
        // events reported before init are lost.
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().stopTracking();
        }
    }

    /**
     * Static Method that resumes tracking, if the SDK was initialized.
     */
    public static void resumeTracking(Context appContext, String apiKey, DVSDKInitCallback callback) {
        // Resuming only works after an earlier init; before that the callback is never invoked, so
        // callers must not wait on it.
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().resumeTracking(appContext, apiKey, callback);
        }
    }

    /**
     * Static Method that starts measuring an ad shown in the given player view.
     *
     * @param activity The activity the player view is shown in
     */
    public static void startMeasuringAd(Activity activity, View playerView) {
        // Measuring is keyed by the player view, and stopMeasuringAd must be given that same view
        // to end it.
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().startMeasuringAd(activity, playerView);
        }
    }

    /**
     * Static Method to stop measuring the ad in the given player view.
     */
    public static void stopMeasuringAd(View playerView) {
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().stopMeasuringAd(playerView);
        }
    }

    /**
     * Static Method to check if plugin instance was initialized.
     *
     * @return True if the service was initialized, False otherwise.
     */
    public static boolean isInitialized() {
        return DVSDKServiceImpl.isInitialized();
    }

    /**
     * Static Method that returns the Running mode of the ValsaLor SDK
     *
     * @return True if the SDK is running, False otherwise
     */
    public static boolean isRunning() {
        return DVSDKServiceImpl.isRunning();
    }

    /**
     * Static Method that Sets the Logger Mode of the ValsaLor SDK
     */
    public static void setLoggerMode(LoggerMode sdkLoggerMode) {
        // Unguarded, so the logger mode can be set before init and will apply to the init run
        // itself.
        DVSDKServiceImpl.setLoggerMode(sdkLoggerMode);
    }

    /**
     * Static method that sends an ad-loaded notification
     */
    public static void adLoaded(DVCallback callback, View playerView, InputStream vastFileContent, String adid) {
        // The callback passed here is how onAdVideoImpression, onAdVideoMeasured and
        // onAdVideoViewed reach the caller for this adid.
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adLoaded(callback, playerView, vastFileContent, adid);
        }
    }

    /**
     * Static method that sends an ad-start notification
     */
    public static void adStarted(View playerView, String adid) {
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adStarted(playerView, adid);
        }
    }

    /**
     * Static method that send an ad-stop notification
     */
    public static void adStopped(String adid) {
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adStopped(adid);
        }
    }

    /**
     * Static method that send an video-event notification
     */
    public static void adVideoEvent(String eventName, Dictionary data, String adid) {
        // The data argument is passed through as given; an empty Dictionary or null reaches the
        // service unchanged.
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adVideoEvent(eventName, data, adid);
        }
    }

    /**
     * Static method that tells the SDK that an impression has occurred.
     */
    public static void adImpression(String adid) {
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adImpression(adid);
        }
    }

    /**
     * Each ad event below is tied to an ad only by its adid string, so the caller must use the
     * same adid as in adLoaded.
     */
    public static void adLinearChange(String adid) {
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adLinearChange(adid);
        }
    }

    public static void adPaused(String adid) {
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adPaused(adid);
        }
    }

    public static void adPlaying(String adid) {
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adPlaying(adid);
        }
    }

    /**
     * The quartile, midpoint and complete events are only forwarded; this class does not check
     * that they arrive in playback order.
     */
    public static void adVideoFirstQuartile(String adid) {
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adVideoFirstQuartile(adid);
        }
    }

    public static void adVideoMidpoint(String adid) {
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adVideoMidpoint(adid);
        }
    }

    public static void adVideoThirdQuartile(String adid) {
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adVideoThirdQuartile(adid);
        }
    }

    public static void adVideoComplete(String adid) {
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adVideoComplete(adid);
        }
    }

    public static void adVolumeChange(String adid) {
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adVolumeChange(adid);
        }
    }

    public static void adDurationChange(String adid) {
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adDurationChange(adid);
        }
    }

    /**
     * Like adStarted, resuming takes the player view as well as the adid, so the view should still
     * be the one the ad plays in.
     */
    public static void adResumed(View playerView, String adid) {
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adResumed(playerView, adid);
        }
    }

    public static void adMute(String adid) {
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adMute(adid);
        }
    }

    /**
     * Static method for getting the SDK Version
     */
    public static String getVersion(Context context) {
        // Unguarded and static, so the version can be read before init.
        return DVSDKServiceImpl.getVersion(context);
    }
}
