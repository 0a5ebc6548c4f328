/*
 * Drives a display ad through its lifecycle on top of FlowManagerImpl. load records the loaded
 * state, refreshes location and sends a visit request unless in advertiser mode. It then starts
 * the base flow and a periodic web-view search, and in publisher mode starts viewability sampling
 * at once; in other modes the tag-injection callbacks in the base class start sampling. paused
 * cancels the sampling task and resumed schedules a new one. stop cancels the inspectors before
 * the accumulated buckets are sent.
 */
package com.valsalor.dvsdk.managers;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.ModeDefinition;
import com.valsalor.dvsdk.threads.ViewabilityThread;
import com.valsalor.dvsdk.utils.BucketsSelector;
import com.valsalor.dvsdk.utils.FlowStateDefinition;
import com.valsalor.dvsdk.utils.LayoutTraverserUtil;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The flow implementation for display ads
 *
 * This represents the application flow for an display ad
 *
 */
class DisplayFlowManagerImpl extends FlowManagerImpl {
    DisplayFlowManagerImpl(Context applicationContext, LocationService locationService, APIManager apiManager, ViewabilityThread viewabilityThread, BucketsManager bucketsManager, String apiKey, BootstrapData bootstrapData, ScheduledExecutorService viewabilityExecutor, ScheduledExecutorService tagInjectionExecutor, ScheduledExecutorService viewSearchExecutor, long initializedTime, WeakReference<View> view, WeakReference<Activity> activity, RequestUrlBuilder requestUrlBuilder, BucketsSelector bucketsSelector, ViewabilityManager viewabilityManager, LogsDispatcher logsDispatcher, LayoutTraverserUtil layoutTraverserUtil, ErrorManager errorManager, int viewWebViewsFound, String adId) {
        super(applicationContext, locationService, apiManager, viewabilityThread, bucketsManager, apiKey, bootstrapData, viewabilityExecutor, tagInjectionExecutor, viewSearchExecutor, initializedTime, view, activity, requestUrlBuilder, bucketsSelector, viewabilityManager, logsDispatcher, layoutTraverserUtil, errorManager, viewWebViewsFound, adId);
    }

    @Override
    public void start(View videoView, String videoState) {
        super.start(videoView, videoState);
        // After the measured request, the search for a web view inside the ad view runs every 100
        // ms until the base class's search callbacks cancel it.
        startSearchWebView(inspectedView);
    }

    @Override
    public void stop() {
        super.stop();
        // Runs after super.stop, so sampling is already cancelled and the buckets sent cannot
        // change during this send.
        if(bucketsManager != null)
            bucketsManager.sendBuckets(hashId, BucketsManager.BucketsType.DisplayBuckets, "");
    }

    @Override
    public void paused(String videoState) {
        super.paused(videoState);
        // The reference is cancelled but kept: a cancelled future reports isDone as true, which
        // lets resumed replace it, while startViewabilityInspection skips any non-null reference.
        if(scheduledViewabilityThread != null)
            scheduledViewabilityThread.cancel(true);
    }

    @Override
    public void load(String adId) {
        status = FlowStateDefinition.adLoadedDef;
        locationService.initLocationService(context, bootstrapData.getLocationMinimumRefreshTime());
        if (bootstrapData.getMode() != ModeDefinition.AdvertiserMode)
            apiManager.executeVisitRequest(apiKey, inspectedWebView, hashId, currentActivity, this, webViewsFoundCount, adId);
        // adId is passed as the state argument of start; if inspectedView.get() returns null here,
        // start gets no view and sends no measured request.
        start(inspectedView.get(), adId);
        if(bootstrapData.getMode() == ModeDefinition.PublisherMode)
            startViewabilityInspection();
    }

    @Override
    public void resumed() {
        // A task that is still scheduled keeps running; only a cancelled or finished one is replaced.
        if(scheduledViewabilityThread != null && !scheduledViewabilityThread.isDone())
            return;
        // Initial delay 0, so the first sample runs at once; unlike the base resumed, this does
        // not update status.
        scheduledViewabilityThread = viewabilityExecutor.scheduleAtFixedRate(viewabilityThread, 0, bootstrapData.getViewabilityInterval(), TimeUnit.MILLISECONDS);
    }
}
