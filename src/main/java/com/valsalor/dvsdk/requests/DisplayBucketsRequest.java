/*
 * Captures a set of display buckets and the portrait and landscape time totals at construction,
 * and turns them into a NotSent RequestData typed BucketsRequest. Every value is fixed in the
 * constructor except viewId, which can still change before prepareRequestData runs. It must be set
 * by then, because it is unboxed into an int.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

public class DisplayBucketsRequest extends BaseRequest {
    private final long measuredMilliseconds;
    /**
     * Kept by reference, not copied, so later changes to the caller's array show up in the
     * payload.
     */
    private final long[] buckets;
    private final long viewablePortraitAccumulation;
    private final long viewableLandscapeAccumulation;
    private final long totalPortraitAccumulation;
    private final long totalLandscapeAccumulation;
    public DisplayBucketsRequest(Context context, Integer id, BootstrapData bootstrapData, Visit visit,
                                 long measuredMilliseconds, long[] buckets,
                                 long viewablePortraitAccumulation, long viewableLandscapeAccumulation,
                                 long totalPortraitAccumulation, long totalLandscapeAccumulation,
                                 RequestUrlBuilder requestUrlBuilder, LogsDispatcher logsDispatcher){

        super(context);
        this.viewablePortraitAccumulation = viewablePortraitAccumulation;
        this.viewableLandscapeAccumulation = viewableLandscapeAccumulation;
        this.totalPortraitAccumulation = totalPortraitAccumulation;
        this.totalLandscapeAccumulation = totalLandscapeAccumulation;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.measuredMilliseconds = measuredMilliseconds;
        this.buckets = buckets;
        this.logsDispatcher = logsDispatcher;
        this.requestUrlBuilder = requestUrlBuilder;
        this.requestId = id;
    }

    /**
     * Location is read at call time, not at construction, so two calls can yield different
     * coordinates.
     */
    public RequestData prepareRequestData() {
        RequestData data = new RequestData();

        super.addLocationData(data);

        data.setMeasuredMilliseconds(measuredMilliseconds);

        data.setBuckets(buckets);
        data.setViewId(super.viewId);
        data.setRequestId(super.requestId);
        // Every payload starts as NotSent, the first of the three RequestStatus values.
        data.setRequestStatus(RequestData.RequestStatus.NotSent);
        data.setRequestType(RequestType.BucketsRequest);

        data.setViewablePortraitAccumulation(this.viewablePortraitAccumulation);
        data.setViewableLandscapeAccumulation(this.viewableLandscapeAccumulation);
        // The totals go into setters named without "total"; RequestData stores them as
        // totalPortraitAccumulation and totalLandscapeAccumulation.
        data.setPortraitAccumulation(this.totalPortraitAccumulation);
        data.setLandscapeAccumulation(this.totalLandscapeAccumulation);

        return data;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.BucketsRequest;
    }
}
