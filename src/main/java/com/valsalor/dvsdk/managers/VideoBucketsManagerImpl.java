/*
 * Accumulates video viewability time for one ad: each recordBuckets sample adds the bootstrap
 * viewability interval to a viewability bucket, to an audible total when sound is on, and to
 * viewable and total counters split by screen orientation. sendBuckets passes all of it to
 * APIManager, then zeroes the buckets and audible time but keeps the orientation counters growing,
 * so the getters report running totals. The activity is held weakly and read on every sample for
 * its orientation.
 */
package com.valsalor.dvsdk.managers;

import android.app.Activity;
import android.content.res.Configuration;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.utils.BucketsSelector;
import com.valsalor.dvsdk.utils.LogsDispatcher;

import java.lang.ref.WeakReference;

public class VideoBucketsManagerImpl implements BucketsManager {
    /**
     * Seven entries, so BucketsSelector.getBucket must return an index from 0 to 6.
     */
    private long[] viewabilityBuckets;
    private long audioBucket;
    private final BootstrapData bootstrapData;
    private final BucketsSelector bucketsSelector;
    private final APIManager apiManager;
    private final LogsDispatcher logsDispatcher;
    private final WeakReference<Activity> activity;
    private long viewablePortraitAccumulation;
    private long totalPortraitAccumulation;
    private long viewableLandscapeAccumulation;
    private long totalLandscapeAccumulation;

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

    public VideoBucketsManagerImpl(WeakReference<Activity> activity, BootstrapData bootstrapData, APIManager apiManager, BucketsSelector bucketsSelector, LogsDispatcher logsDispatcher) {
        this.bootstrapData = bootstrapData;
        this.apiManager = apiManager;
        this.bucketsSelector = bucketsSelector;
        this.logsDispatcher = logsDispatcher;
        this.viewabilityBuckets = new long[7];
        this.activity = activity;

        this.viewablePortraitAccumulation = 0;
        this.totalPortraitAccumulation = 0;
        this.viewableLandscapeAccumulation = 0;
        this.totalLandscapeAccumulation = 0;
    }

    @Override
    public boolean recordBuckets(float viewability, boolean audible, int adViewHashCode) {
        int videoBucket = bucketsSelector.getBucket(viewability);
        // The interval lands in the selector's bucket before a zero reading is moved to 6, so only
        // the return value sees 6.
        viewabilityBuckets[videoBucket] += bootstrapData.getViewabilityInterval();
        if (viewability == 0.0f) {
            videoBucket = 6;
        }

        if (audible) {
            audioBucket += bootstrapData.getViewabilityInterval();
        }

        // Counts as viewable only at 50 percent or more; the return value is false only for the
        // invalid bucket 6, which a zero reading also gets.
        if (videoBucket != BucketsSelector.INVALID_VIDEO_BUCKET_INDEX && viewability >= 50) {
            // Viewability is on a 0 to 100 scale here. Example: interval 200 ms and a reading of
            // 75 in portrait add 200 to viewablePortraitAccumulation and 200 to
            // totalPortraitAccumulation. Any orientation other than portrait counts as landscape,
            // and the activity must still be alive since get() is dereferenced.
            if (activity.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                viewablePortraitAccumulation += bootstrapData.getViewabilityInterval();
            } else {
                viewableLandscapeAccumulation += bootstrapData.getViewabilityInterval();
            }
        }

        if (activity.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            totalPortraitAccumulation += bootstrapData.getViewabilityInterval();
        } else {
            totalLandscapeAccumulation += bootstrapData.getViewabilityInterval();
        }

        // The live array is handed over after every sample.
        logsDispatcher.dispatchBucketsEvent(viewabilityBuckets, adViewHashCode);
        return videoBucket != BucketsSelector.INVALID_VIDEO_BUCKET_INDEX;
    }

    @Override
    public void sendBuckets(int adViewHashCode, BucketsType bucketsType, String additionalParams) {
        apiManager.executeVideoBucketsRequest(
                adViewHashCode, viewabilityBuckets, audioBucket, additionalParams, bucketsType,
                viewablePortraitAccumulation, viewableLandscapeAccumulation, totalPortraitAccumulation, totalLandscapeAccumulation);

        // Zeroing in place means each send reports only samples since the previous send; the
        // orientation counters are left as they are.
        for (int index = 0; index < viewabilityBuckets.length; index++) {
            viewabilityBuckets[index] = 0;
        }
        audioBucket = 0;
    }
}
