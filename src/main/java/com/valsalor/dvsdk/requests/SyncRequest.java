/*
 * Builds the record for a sync operation, carrying the impression id that the injected script
 * returned. Each call to prepareRequestData fills a new RequestData with location, the inherited
 * view id, the request id and the NotSent status, and tags it with the same SyncOperation type
 * that getRequestType reports.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.managers.RequestManager;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

/**
 * Sync operation request carrying the impression id returned from the injected JS.
 */
public class SyncRequest extends BaseRequest {

    private final String jsImpressionId;

    public SyncRequest(Context context, Integer requestId, BootstrapData bootstrapData, Visit visit,
                String jsImpressionId, RequestUrlBuilder requestUrlBuilder,
                LogsDispatcher logsDispatcher, RequestManager requestManager) {
        super(context);
        this.requestId = requestId;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.jsImpressionId = jsImpressionId;
        this.requestUrlBuilder = requestUrlBuilder;
        this.logsDispatcher = logsDispatcher;
    }

    @Override
    public RequestData prepareRequestData() {
        RequestData requestData = new RequestData();

        addLocationData(requestData);

        // The id is copied unchanged, so any quoting or formatting the caller left on it reaches
        // the request data as is.
        requestData.setJsImpressionId(jsImpressionId);
        requestData.setViewId(viewId);
        requestData.setRequestId(requestId);
        requestData.setRequestStatus(RequestData.RequestStatus.NotSent);
        requestData.setRequestType(RequestType.SyncOperation);
        return requestData;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.SyncOperation;
    }
}
