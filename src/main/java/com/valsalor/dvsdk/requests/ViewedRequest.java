/*
 * Captures the figures of an ad viewed event: init time, measured time, the four orientation
 * accumulations and a native flag. Each call to prepareRequestData copies them into a new NotSent
 * RequestData tagged ViewedRequest. Every field is final and set once, so the request acts as a
 * fixed snapshot apart from the location and view id that come from the base class.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

/**
 * Request signifying that the ad was viewed, carrying the measured and accumulated view times
 */
public class ViewedRequest extends BaseRequest {

    private final long measuredMilliseconds;
    private final long initTimeMilliseconds;
    private final boolean isNative;

    private final long totalPortraitAccumulation;
    private final long totalLandscapeAccumulation;
    private final long viewablePortraitAccumulation;
    private final long viewableLandscapeAccumulation;

    /**
     * Callers pass init time before measured time, and pass the viewable accumulations before the
     * total ones, after the URL builder and logs dispatcher; because these are all longs, a
     * transposed argument compiles silently.
     */
    public ViewedRequest(Context context, Integer requestId, BootstrapData bootstrapData,
                         Visit visit, long initTimeMilliseconds, long measuredMilliseconds,
                         RequestUrlBuilder requestUrlBuilder, LogsDispatcher logsDispatcher,
                         long viewablePortraitAccumulation, long viewableLandscapeAccumulation,
                         long totalPortraitAccumulation, long totalLandscapeAccumulation,
                         boolean isNative) {
        super(context);

        this.viewablePortraitAccumulation = viewablePortraitAccumulation;
        this.viewableLandscapeAccumulation = viewableLandscapeAccumulation;

        this.totalPortraitAccumulation = totalPortraitAccumulation;
        this.totalLandscapeAccumulation = totalLandscapeAccumulation;
        this.requestId = requestId;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.measuredMilliseconds = measuredMilliseconds;
        this.logsDispatcher = logsDispatcher;
        this.requestUrlBuilder = requestUrlBuilder;
        this.initTimeMilliseconds = initTimeMilliseconds;
        this.isNative = isNative;
    }

    @Override
    public RequestData prepareRequestData() {
        RequestData requestData = new RequestData();

        addLocationData(requestData);
        // Init time and measured time are forwarded independently; nothing here relates or checks
        // them, so zero or negative values pass through unchanged.
        requestData.setInitTimeMilliseconds(initTimeMilliseconds);
        requestData.setMeasuredMilliseconds(measuredMilliseconds);
        requestData.setViewId(viewId);
        requestData.setRequestId(requestId);
        requestData.setRequestStatus(RequestData.RequestStatus.NotSent);
        requestData.setRequestType(RequestType.ViewedRequest);

        requestData.setViewablePortraitAccumulation(viewablePortraitAccumulation);
        requestData.setViewableLandscapeAccumulation(viewableLandscapeAccumulation);

        requestData.setPortraitAccumulation(totalPortraitAccumulation);
        requestData.setLandscapeAccumulation(totalLandscapeAccumulation);
        // isNative is forwarded untouched; this class never branches on it.
        requestData.setNative(isNative);
        return requestData;

    }

    @Override
    public RequestType getRequestType() {
        return RequestType.ViewedRequest;
    }
}
