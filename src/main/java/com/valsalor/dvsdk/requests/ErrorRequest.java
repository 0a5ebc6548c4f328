/*
 * Wraps an error message and the measured time at which it happened into a NotSent RequestData
 * typed ErrorRequest, together with the current location and the view and request ids.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

public class ErrorRequest extends BaseRequest {

    private final long measuredMilliseconds;
    private final String message;

    public ErrorRequest(Context context, Integer id, BootstrapData bootstrapData, Visit visit,
                        long measuredMilliseconds, String message, RequestUrlBuilder requestUrlBuilder,
                        LogsDispatcher logsDispatcher){
        super(context);
        this.requestId = id;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.measuredMilliseconds = measuredMilliseconds;
        this.message = message;
        this.requestUrlBuilder = requestUrlBuilder;
        this.logsDispatcher = logsDispatcher;
    }

    public RequestData prepareRequestData() {
        RequestData data = new RequestData();

        super.addLocationData(data);
        data.setMeasuredMilliseconds(measuredMilliseconds);

        // The message is passed through as given, so a null message leaves the payload's error
        // text null.
        data.setErrorMessage(message);
        // viewId must have been set with setViewId before this call, since the boxed value is
        // unboxed into an int.
        data.setViewId(super.viewId);
        data.setRequestId(super.requestId);

        data.setRequestStatus(RequestData.RequestStatus.NotSent);
        data.setRequestType(RequestType.ErrorRequest);

        return data;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.ErrorRequest;
    }

}
