package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.util.Dictionary;

/**
 * Video request holding video data as a dictionary
 */
public class VideoRequest extends BaseRequest {
    /**
     * May be null; prepareRequestData checks for null before touching it.
     */
    private final Dictionary dictionaryData;

    public VideoRequest(Context context, Integer requestId, BootstrapData bootstrapData,
                        Visit visit, Dictionary dictionaryData,
                        RequestUrlBuilder requestUrlBuilder, LogsDispatcher logsDispatcher) {
        super(context);
        this.dictionaryData = dictionaryData;
        this.requestId = requestId;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.bootstrapData = bootstrapData;
        this.requestUrlBuilder = requestUrlBuilder;
        this.logsDispatcher = logsDispatcher;
    }

    /**
     * Builds a fresh RequestData in the NotSent status with only location, view id and request id
     * set.
     */
    @Override
    public RequestData prepareRequestData() {
        RequestData requestData = new RequestData();

        addLocationData(requestData);

        requestData.setViewId(viewId);
        requestData.setRequestId(requestId);
        requestData.setRequestStatus(RequestData.RequestStatus.NotSent);
        requestData.setRequestType(RequestType.MeasureRequest);


        if (dictionaryData != null) {
        }
        return requestData;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.VideoRequest;
    }
}
