/*
 * Turns one measurement snapshot into a NotSent RequestData typed MeasureRequest. The snapshot
 * holds the measured time, the ad size, the four viewable and total orientation accumulations, and
 * an additional params string. All of these are fixed in the constructor, while location is read
 * and the view and request ids are copied when prepareRequestData runs.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

public class MeasuredRequest extends BaseRequest {
    private final long measuredMilliseconds;
    private final float adWidth;
    private final float adHeight;

    private final long viewablePortraitAccumulation;
    private final long viewableLandscapeAccumulation;
    private final long totalPortraitAccumulation;
    private final long totalLandscapeAccumulation;
    private final String additionalParams;

    /**
     * Here the accumulation arguments come last, after the logger, unlike the other request types.
     * Callers must keep this order, because all four are plain longs and the compiler would not
     * catch a swap.
     */
    public MeasuredRequest(Context context, Integer id, BootstrapData bootstrapData, Visit visit,
                           long measuredMilliseconds, float adWidth, float adHeight, String additionalParams,
                           RequestUrlBuilder requestUrlBuilder, LogsDispatcher logsDispatcher,
                           long viewablePortraitAccumulation, long viewableLandscapeAccumulation,
                           long totalPortraitAccumulation, long totalLandscapeAccumulation) {

        super(context);
        this.additionalParams = additionalParams;
        this.viewablePortraitAccumulation = viewablePortraitAccumulation;
        this.viewableLandscapeAccumulation = viewableLandscapeAccumulation;
        this.totalPortraitAccumulation = totalPortraitAccumulation;
        this.totalLandscapeAccumulation = totalLandscapeAccumulation;
        this.requestId = id;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.measuredMilliseconds = measuredMilliseconds;
        this.adWidth = adWidth;
        this.adHeight = adHeight;
        this.bootstrapData = bootstrapData;
        this.requestUrlBuilder = requestUrlBuilder;
        this.logsDispatcher = logsDispatcher;
    }

    public RequestData prepareRequestData() {
        RequestData data = new RequestData();

        super.addLocationData(data);

        // Width and height are floats passed through unchanged, with no unit conversion here.
        data.setAdWidth(this.adWidth);
        data.setAdHeight(this.adHeight);
        data.setMeasuredMilliseconds(measuredMilliseconds);
        // Both boxed ids are unboxed into ints, so a null id, or a viewId never set with
        // setViewId, throws NullPointerException here.
        data.setViewId(super.viewId);
        data.setRequestId(super.requestId);
        data.setRequestStatus(RequestData.RequestStatus.NotSent);
        data.setRequestType(RequestType.MeasureRequest);

        data.setViewablePortraitAccumulation(this.viewablePortraitAccumulation);
        data.setViewableLandscapeAccumulation(this.viewableLandscapeAccumulation);
        data.setPortraitAccumulation(this.totalPortraitAccumulation);
        data.setLandscapeAccumulation(this.totalLandscapeAccumulation);

        // Sets the params directly rather than through addAddtionalParams; either way the same
        // field ends up written.
        data.setAdditionalParams(this.additionalParams);
        return data;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.MeasureRequest;
    }

}
