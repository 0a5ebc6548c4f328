/*
 * Turns a dictionary of video values into a measurement record. prepareRequestData writes
 * location, view id, request id and the NotSent status, then flattens the dictionary into a single
 * query string that is handed to addAddtionalParams.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;
import android.net.Uri;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.util.Dictionary;
import java.util.Enumeration;

/**
 * Video request holding video data as a dictionary
 */
public class VideoRequest extends BaseRequest {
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
     * Builds a fresh RequestData in the NotSent status with location, view id, request id and the
     * dictionary's entries as additional params.
     */
    @Override
    public RequestData prepareRequestData() {
        RequestData requestData = new RequestData();

        addLocationData(requestData);

        requestData.setViewId(viewId);
        requestData.setRequestId(requestId);
        requestData.setRequestStatus(RequestData.RequestStatus.NotSent);
        requestData.setRequestType(RequestType.MeasureRequest);


        // A null dictionary adds no additional params at all, while an empty one still passes an
        // empty string to addAddtionalParams.
        if (dictionaryData != null) {
            // the dictionary's entries go out as the request's query pairs
            StringBuilder params = new StringBuilder();
            for (Enumeration<?> keys = dictionaryData.keys(); keys.hasMoreElements(); ) {
                Object key = keys.nextElement();
                // Key and value both go through Uri.encode, so an "&" or "=" inside them is
                // percent-escaped and cannot split a pair. The separator is added only once params
                // is non-empty. For example, entries a→1 and b→"x y" give "a=1&b=x%20y", in
                // whatever order keys() enumerates them.
                params.append(params.length() > 0 ? "&" : "").append(Uri.encode(String.valueOf(key)))
                        .append('=').append(Uri.encode(String.valueOf(dictionaryData.get(key))));
            }
            addAddtionalParams(requestData, params.toString());
        }
        return requestData;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.VideoRequest;
    }
}
