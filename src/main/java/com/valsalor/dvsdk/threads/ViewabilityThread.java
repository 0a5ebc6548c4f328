/*
 * Runs one viewability check for one view through a ViewabilityManager and handles the result when
 * the manager calls back. The callback turns the visible fraction into a percentage and records it
 * in buckets. It adds time to a counter while the view is at least 50% in view and sends a viewed
 * request once, after the threshold is reached. Finally it logs the state and notifies the
 * optional ViewabilityThreadCallback. The counter, the sent flag and the volume flag persist
 * across callbacks on the same instance.
 */
package com.valsalor.dvsdk.threads;

import android.app.Activity;
import android.media.AudioManager;
import android.view.View;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.ViewWrapper;
import com.valsalor.dvsdk.managers.APIManager;
import com.valsalor.dvsdk.managers.BucketsManager;
import com.valsalor.dvsdk.managers.ErrorManager;
import com.valsalor.dvsdk.managers.ViewabilityManager;
import com.valsalor.dvsdk.managers.ViewabilityManagerCallback;
import com.valsalor.dvsdk.utils.LogsDispatcher;

import java.lang.ref.WeakReference;

public class ViewabilityThread extends Thread implements ViewabilityManagerCallback{
    private final ViewWrapper inspectedView;
    private WeakReference<Activity> currentActivity;
    private final String adId;
    /**
     * Identifier used for buckets, API requests and logs. It is the hash of adId when one is
     * given, otherwise the view's hashCode, so a null adId requires the view to still be present
     * at construction.
     */
    private final int inspectedViewHashCode;
    private final BootstrapData bootstrapData;
    private final ViewabilityManager viewabilityManager;
    private final BucketsManager bucketsManager;
    /**
     * Milliseconds of accumulated qualifying samples required before the viewed request is sent,
     * for example the display or video constant below.
     */
    private final int viewableThreasholdMS;
    /**
     * Grows by the bootstrap viewability interval on each qualifying callback.
     */
    private long iabViewabilityCount;
    /**
     * Keeps the viewed request to at most one per instance.
     */
    private boolean didSendIABViewabilityReport;
    private final APIManager apiManager;
    private final LogsDispatcher logsDispatcher;
    private final ErrorManager errorManager;
    /**
     * Sticky: once any callback sees a music-stream volume above zero, it stays true.
     */
    private boolean volume;
    private final AudioManager audioManager;
    private ViewabilityThreadCallback viewabilityThreadCallback;

    public static final int IAB_DISPLAY_VIEWABLE_THRESHOLD_MS = 1000;
    public static final int IAB_VIDEO_VIEWABLE_THRESHOLD_MS = 2000;

    public ViewabilityThread(BootstrapData bootstrapData, WeakReference<Activity> currentActivity, final ViewWrapper inspectedView, APIManager apiManager, BucketsManager bucketsManager, ViewabilityManager viewabilityManager, AudioManager audioManager, LogsDispatcher logsDispatcher, ErrorManager errorManager, int viewableThreasholdMS, String adId){
        this.bootstrapData = bootstrapData;
        this.currentActivity = currentActivity;
        this.inspectedView = inspectedView;
        this.apiManager = apiManager;
        this.bucketsManager = bucketsManager;
        this.viewabilityManager = viewabilityManager;
        this.audioManager = audioManager;
        this.viewableThreasholdMS = viewableThreasholdMS;
        iabViewabilityCount = 0;
        didSendIABViewabilityReport = false;
        this.logsDispatcher = logsDispatcher;
        this.errorManager = errorManager;
        this.adId = adId;
        inspectedViewHashCode = this.adId == null ? inspectedView.getView().get().hashCode() : adId.hashCode();
        volume = false;
    }

    public void setViewabilityThreadCallback(ViewabilityThreadCallback viewabilityThreadCallback) {
        this.viewabilityThreadCallback = viewabilityThreadCallback;
    }


    @Override
    public void run() {
        try{
            // If the view was collected, an error is logged and the manager is never started, so
            // no callback will follow.
            if (inspectedView.getView().get()== null) {
                logsDispatcher.dispatchMessage("inspectedView == null, aborting js inspection", LogLevel.ERROR);
                return;
            }
            // Focus defaults to false when the activity is missing or collected.
            boolean activityHasFocus = false;
            if(currentActivity!=null && currentActivity.get()!=null){
                activityHasFocus = currentActivity.get().hasWindowFocus();
            }
            // Passes this object as the callback, so the result arrives in
            // viewabilityCheckFinished.
            viewabilityManager.startViewabilityCheck(inspectedView.getView(), activityHasFocus, this);
        }
        catch (Exception ex){
            errorManager.handleError(ex);
        }
    }

    @Override
    public void viewabilityCheckFinished(View view, float asynchronousWidthPercent) {
        handleBucketsAndIABViewed(asynchronousWidthPercent * 100);
        if(viewabilityThreadCallback!=null){
            viewabilityThreadCallback.viewabilityCheckFinished(inspectedView.getView());
        }
    }

    private void handleBucketsAndIABViewed(float inViewPct) {
        if(audioManager!=null && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0){
            volume = true;
        }
        // recordBuckets also reports whether this sample is valid, and only valid samples advance
        // the timer.
        boolean isValidBucket = bucketsManager.recordBuckets(inViewPct, volume, inspectedViewHashCode);
        // the 50% IAB requirement is met, the viewable time is counted
        if(isValidBucket && inViewPct >= 50){
            // The threshold is checked before the increment. With an interval of 250 and a
            // threshold of 1000, the count reaches 1000 after four qualifying callbacks, and the
            // request goes out on the fifth.
            if(iabViewabilityCount >= viewableThreasholdMS && !didSendIABViewabilityReport){
                apiManager.executeViewedRequest(inspectedViewHashCode,bucketsManager.getViewablePortraitAccumulation(), bucketsManager.getViewableLandscapeAccumulation(), bucketsManager.getTotalPortraitAccumulation(), bucketsManager.getTotalLandscapeAccumulation(), inspectedView.isNative());
                didSendIABViewabilityReport = true;
            }
            iabViewabilityCount = iabViewabilityCount + bootstrapData.getViewabilityInterval();
        }
        // the 50% IAB requirement is not met, the viewable time counter resets
        else if(inViewPct <= 50){
            iabViewabilityCount = 0;
        }
        // Both notifications are sent on every callback, the second carrying the updated count.
        logsDispatcher.dispatchViewabilityChangedNotification(inViewPct, inspectedViewHashCode);
        logsDispatcher.dispatchViewabilityStateChangedNotification(iabViewabilityCount, inspectedViewHashCode);

    }
}
