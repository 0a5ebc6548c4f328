/*
 * Packages a mute event as a NotSent RequestData typed MuteRequest. The payload carries the
 * current location, the view and request ids, an additional params string, and the viewable and
 * total accumulations for portrait and landscape. Unlike the measure and bucket requests, it sends
 * no measured time, so that field stays at its default 0.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

public class MuteRequest extends BaseRequest {
    private final String additionalParams;
    private final long viewablePortraitAccumulation;
    private final long viewableLandscapeAccumulation;
    private final long totalPortraitAccumulation;
    private final long totalLandscapeAccumulation;

    /**
     * The four accumulation longs follow additionalParams in this order: viewable portrait,
     * viewable landscape, total portrait, total landscape. The compiler cannot catch a swap among
     * them.
     */
    public MuteRequest(Context context, Integer id, BootstrapData bootstrapData, Visit visit,
                       String additionalParams, long viewablePortraitAccumulation, long viewableLandscapeAccumulation,
                       long totalPortraitAccumulation, long totalLandscapeAccumulation,
                       RequestUrlBuilder requestUrlBuilder, LogsDispatcher logsDispatcher) {
        super(context);

        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.logsDispatcher = logsDispatcher;
        this.requestUrlBuilder = requestUrlBuilder;
        this.requestId = id;
        this.additionalParams = additionalParams;
        this.viewablePortraitAccumulation = viewablePortraitAccumulation;
        this.viewableLandscapeAccumulation = viewableLandscapeAccumulation;
        this.totalPortraitAccumulation = totalPortraitAccumulation;
        this.totalLandscapeAccumulation = totalLandscapeAccumulation;
    }

    /**
     * Builds a fresh RequestData on each call.
     */
    public RequestData prepareRequestData() {
        RequestData data = new RequestData();

        super.addLocationData(data);

        data.setRequestId(super.requestId);
        // viewId is unboxed here, so it must be set with setViewId before prepareRequestData runs.
        data.setViewId(super.viewId);
        data.setRequestStatus(RequestData.RequestStatus.NotSent);
        data.setRequestType(RequestType.MuteRequest);
        data.setAdditionalParams(this.additionalParams);

        data.setViewablePortraitAccumulation(this.viewablePortraitAccumulation);
        data.setViewableLandscapeAccumulation(this.viewableLandscapeAccumulation);
        data.setPortraitAccumulation(this.totalPortraitAccumulation);
        data.setLandscapeAccumulation(this.totalLandscapeAccumulation);

        return data;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.MuteRequest;
    }
}
