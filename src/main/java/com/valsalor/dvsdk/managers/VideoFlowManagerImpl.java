/*
 * Video variant of FlowManagerImpl, driven by player events. start begins periodic viewability
 * sampling right away and load sends a visit request; quartile, completion, volume and duration
 * events flush the current buckets through bucketsManager tagged with a BucketsType, while mute
 * and pause report the running orientation totals. paused cancels the sampling task and resumed
 * schedules a new one, the scheduled future being the state they share.
 */
package com.valsalor.dvsdk.managers;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.utils.BucketsSelector;
import com.valsalor.dvsdk.utils.FlowStateDefinition;
import com.valsalor.dvsdk.utils.LayoutTraverserUtil;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class VideoFlowManagerImpl extends FlowManagerImpl {

    VideoFlowManagerImpl(Context context, LocationService locationService, APIManager apiManager, String apiKey, BootstrapData bootstrapData, ScheduledThreadPoolExecutor viewabilityExecutor, long initializationMillisec, WeakReference<View> webView, WeakReference<Activity> currentActivity, RequestUrlBuilder requestUrlBuilder, BucketsSelector bucketsSelector, ViewabilityManager viewabilityManager, LogsDispatcher logsDispatcher, LayoutTraverserUtil layoutTraverserUtil, ErrorManager errorManager, int webViewsCount, String adViewId) {
        super(context, locationService, apiManager, apiKey, bootstrapData, viewabilityExecutor, initializationMillisec, webView, currentActivity, requestUrlBuilder, bucketsSelector, viewabilityManager, logsDispatcher, layoutTraverserUtil, errorManager, webViewsCount, adViewId);
    }

    @Override
    public void start(View view, String videoUrl) {
        super.start(view, videoUrl);
        // Sampling begins right after the base class has handled the view.
        startViewabilityInspection();
    }

    @Override
    public void load(String params) {
        // Status becomes loaded before the location service starts and the visit request goes out,
        // with this manager passed in along with the view and the webview count.
        status = FlowStateDefinition.adLoadedDef;

        locationService.initLocationService(context, bootstrapData.getLocationMinimumRefreshTime());
        apiManager.executeVisitRequest(apiKey, inspectedWebView, hashId, currentActivity, this, webViewsFoundCount, params);
    }

    @Override
    public void mute(String adInfo) {
        // Expects bucketsManager to be set, as this handler has no null check; it reports the
        // running orientation totals, which VideoBucketsManagerImpl never resets.
        apiManager.executeMuteRequest(hashId, adInfo, bucketsManager.getViewablePortraitAccumulation(), bucketsManager.getViewableLandscapeAccumulation(), bucketsManager.getTotalPortraitAccumulation(), bucketsManager.getTotalLandscapeAccumulation());
    }

    /**
     * Sends the buckets collected up to the first quartile.
     */
    @Override
    public void firstQuartile(String additionalParams) {

        // Does nothing until bucketsManager exists. With VideoBucketsManagerImpl each send zeroes
        // the buckets, so the midpoint and later reports cover only samples since the previous
        // event.
        if (bucketsManager != null) {
            bucketsManager.sendBuckets(hashId, BucketsManager.BucketsType.FirstQuartileVideoBuckets, additionalParams);
        }
    }

    /**
     * Sends the buckets collected up to the midpoint.
     */
    @Override
    public void midpoint(String additionalParams) {

        if (bucketsManager != null) {
            bucketsManager.sendBuckets(hashId, BucketsManager.BucketsType.MidQuartileVideoBuckets, additionalParams);
        }
    }

    /**
     * Sends the buckets collected up to the third quartile.
     */
    @Override
    public void thirdQuartile(String additionalParams) {

        if (bucketsManager != null) {
            bucketsManager.sendBuckets(hashId, BucketsManager.BucketsType.ThirdQuartileVideoBuckets, additionalParams);
        }
    }

    @Override
    public void adImpression() {
        // intentionally empty
    }

    /**
     * Sends the buckets collected up to completion.
     */
    @Override
    public void complete(String additionalParams) {
        if (bucketsManager != null) {
            bucketsManager.sendBuckets(hashId, BucketsManager.BucketsType.CompleteVideoBuckets, additionalParams);
        }
    }

    /**
     * Sends the collected buckets on a volume change.
     */
    @Override
    public void volumeChange() {
        if (bucketsManager != null) {
            // With VideoBucketsManagerImpl this also empties the buckets, so the next quartile
            // report starts from this point.
            bucketsManager.sendBuckets(hashId, BucketsManager.BucketsType.VolumeChangedBuckets, "");
        }
    }

    /**
     * Sends the collected buckets on a duration change.
     */
    @Override
    public void durationChange() {
        if (bucketsManager != null) {
            bucketsManager.sendBuckets(hashId, BucketsManager.BucketsType.DurationChangedBuckets, "");
        }
    }

    @Override
    public void paused(String adInfo) {
        super.paused(adInfo);

        if (scheduledViewabilityThread != null) {
            // Interrupts a sample in progress, then reports the totals; when sampling never
            // started, no pause request is sent.
            scheduledViewabilityThread.cancel(true);

            apiManager.executePauseRequest(hashId, adInfo, bucketsManager.getViewablePortraitAccumulation(), bucketsManager.getViewableLandscapeAccumulation(), bucketsManager.getTotalPortraitAccumulation(), bucketsManager.getTotalLandscapeAccumulation());
        }
    }

    @Override
    public void resumed() {
        // Starts sampling at once, then every viewability interval; nothing is scheduled while
        // sampling is already running.
        if (scheduledViewabilityThread != null && !scheduledViewabilityThread.isDone()) {
            return;
        }
        // A future cancelled by paused reports isDone as true, so a resume after a pause schedules
        // a fresh task; the new future is kept for the next pause.
        scheduledViewabilityThread = viewabilityExecutor.scheduleAtFixedRate(viewabilityThread, 0, bootstrapData.getViewabilityInterval(), TimeUnit.MILLISECONDS);
    }
}
