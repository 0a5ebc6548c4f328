/*
 * Accumulates viewability time for one display ad. Each recordBuckets call adds one viewability
 * interval to a histogram slot chosen by BucketsSelector and to viewable and total counters split
 * by orientation, then pushes the histogram to the LogsDispatcher. sendBuckets hands the histogram
 * and the four counters to APIManager in one display-buckets request. The getters expose the same
 * counters that FlowManagerImpl.start reports. Nothing resets the state after construction, so the
 * totals keep growing across calls.
 */
package com.valsalor.dvsdk.managers;

import android.content.Context;
import android.content.res.Configuration;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.utils.BucketsSelector;
import com.valsalor.dvsdk.utils.LogsDispatcher;

/**
 * Implementation of {@link BucketsManager}.
 *
 * This manager class records viewability buckets for display ads
 * and sends them.
 */
class DisplayBucketsManagerImpl implements BucketsManager {

    /**
     * Thirteen slots, indices 0 to 12; each holds time and grows by one viewability interval per
     * sample in the slot the selector picks.
     */
    private long[] viewabilityBuckets;
    /**
     * All four counters use the unit of BootstrapData.getViewabilityInterval; the viewable ones
     * grow only for samples at 50 percent or more that are not in bucket 12.
     */
    private long viewablePortraitAccumulation = 0;
    private long totalPortraitAccumulation = 0;
    private long viewableLandscapeAccumulation = 0;
    private long totalLandscapeAccumulation = 0;
    private final BootstrapData bootstrapData;
    private final APIManager apiManager;
    private final BucketsSelector bucketsSelector;
    private final LogsDispatcher logsDispatcher;
    private final Context appContext;

    @Override
    public long getViewablePortraitAccumulation() {
        return viewablePortraitAccumulation;
    }

    @Override
    public long getTotalPortraitAccumulation() {
        return totalPortraitAccumulation;
    }

    @Override
    public long getViewableLandscapeAccumulation() {
        return viewableLandscapeAccumulation;
    }

    @Override
    public long getTotalLandscapeAccumulation() {
        return totalLandscapeAccumulation;
    }

    DisplayBucketsManagerImpl(Context applicationContext, BootstrapData bootstrapData, APIManager apiManager, BucketsSelector bucketsSelector, LogsDispatcher logsDispatcher) {
        this.bootstrapData = bootstrapData;
        this.apiManager = apiManager;
        this.bucketsSelector = bucketsSelector;
        this.logsDispatcher =  logsDispatcher;
        this.appContext = applicationContext;
        viewabilityBuckets = new long[13];
        viewablePortraitAccumulation = 0;
        totalPortraitAccumulation = 0;
        viewableLandscapeAccumulation = 0;
        totalLandscapeAccumulation = 0;
    }


    /**
     * Example with interval 200, 75 percent visible and portrait orientation: the selector's slot,
     * viewablePortraitAccumulation and totalPortraitAccumulation each gain 200, and true is
     * returned. At 0 percent the selector's slot still gains 200, then bucket becomes 12, so only
     * the total counter grows and false is returned.
     */
    @Override
    public boolean recordBuckets(float viewablePercentage, boolean videoInitState, int adViewHashCode) {
        boolean isViewable = true;
        int bucket = bucketsSelector.getBucket(viewablePercentage);
        viewabilityBuckets[bucket] += bootstrapData.getViewabilityInterval();

        // The histogram is already updated at this point, so forcing 12 here only changes the
        // viewable counters and the return value.
        if (viewablePercentage == 0.0f) {
            bucket = 12;
        }

        if(bucket != 12 && viewablePercentage >= 50) {
            if (appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                viewablePortraitAccumulation += bootstrapData.getViewabilityInterval();
            else
                viewableLandscapeAccumulation += bootstrapData.getViewabilityInterval();

        }

        // Every sample counts toward a total, whatever its visibility; any orientation other than
        // portrait counts as landscape.
        if (appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            totalPortraitAccumulation += bootstrapData.getViewabilityInterval();
        else
            totalLandscapeAccumulation += bootstrapData.getViewabilityInterval();

        // The whole histogram is sent on each sample, not just the slot that changed.
        logsDispatcher.dispatchBucketsEvent(viewabilityBuckets, adViewHashCode);

        // bucket 12 is for non viewable ad
        if (bucket == 12)
            isViewable = false;
        return isViewable;
    }

    @Override
    public void sendBuckets(int adViewHashCode, BucketsType bucketsType, String videoState) {
        apiManager.executeDisplayBucketsRequest(adViewHashCode, viewabilityBuckets, viewablePortraitAccumulation, viewableLandscapeAccumulation, totalPortraitAccumulation, totalLandscapeAccumulation);
    }
}
