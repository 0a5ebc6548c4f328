/*
 * Snapshots one video buckets measurement at construction and turns it into a NotSent RequestData
 * whenever prepareRequestData is called. Every value is final and set once in the constructor, so
 * repeated calls give records with the same measurement content, apart from the location and
 * inherited view id added at that moment. The request is tagged BucketsVideoRequest both in the
 * data and by getRequestType.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.managers.BucketsManager;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

/**
 * Request carrying the video buckets measurement
 */
public class VideoBucketsRequest extends BaseRequest {

    private final BucketsManager.BucketsType bucketsType;
    private final long measuredMilliseconds;
    /**
     * Kept as the caller's array with no copy, so changes the caller makes to it before
     * prepareRequestData runs are what get reported.
     */
    private final long[] videoBuckets;
    private final long audioBucket;
    private final String additionalParams;


    private final long totalPortraitAccumulation;
    private final long totalLandscapeAccumulation;
    private final long viewablePortraitAccumulation;
    private final long viewableLandscapeAccumulation;


    /**
     * Argument order differs from field order: the viewable portrait and landscape accumulations
     * come before the total ones, and since all four are longs, swapping them at a call site still
     * compiles but mixes up viewable and total time.
     */
    public VideoBucketsRequest(Context context, Integer requestId, BootstrapData bootstrapData, Visit visit,
                        long measuredMilliseconds, long[] videoBuckets, long audioBucket,
                        String additionalParams, BucketsManager.BucketsType bucketsType,
                        long viewablePortraitAccumulation, long viewableLandscapeAccumulation,
                        long totalPortraitAccumulation, long totalLandscapeAccumulation,
                        RequestUrlBuilder requestUrlBuilder, LogsDispatcher logsDispatcher) {
        super(context);

        this.bucketsType = bucketsType;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.measuredMilliseconds = measuredMilliseconds;
        this.videoBuckets = videoBuckets;
        this.audioBucket = audioBucket;
        this.logsDispatcher = logsDispatcher;
        this.requestUrlBuilder = requestUrlBuilder;
        this.requestId = requestId;
        this.additionalParams = additionalParams;

        this.viewablePortraitAccumulation = viewablePortraitAccumulation;
        this.viewableLandscapeAccumulation = viewableLandscapeAccumulation;
        this.totalPortraitAccumulation = totalPortraitAccumulation;
        this.totalLandscapeAccumulation = totalLandscapeAccumulation;
    }

    @Override
    public RequestData prepareRequestData() {
        RequestData requestData = new RequestData();

        addLocationData(requestData);

        requestData.setMeasuredMilliseconds(measuredMilliseconds);
        requestData.setBuckets(videoBuckets);
        requestData.setAudioBucket(audioBucket);
        requestData.setViewId(viewId);
        requestData.setRequestId(requestId);
        requestData.setRequestStatus(RequestData.RequestStatus.NotSent);
        requestData.setRequestType(RequestType.BucketsVideoRequest);
        // The buckets type is written into the quarter number field; this is the only place
        // bucketsType is read.
        requestData.setQuarterNumber(bucketsType);
        requestData.setAdditionalParams(additionalParams);
        requestData.setViewablePortraitAccumulation(viewablePortraitAccumulation);
        requestData.setViewableLandscapeAccumulation(viewableLandscapeAccumulation);
        requestData.setPortraitAccumulation(totalPortraitAccumulation);
        requestData.setLandscapeAccumulation(totalLandscapeAccumulation);
        return requestData;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.BucketsVideoRequest;
    }


}
