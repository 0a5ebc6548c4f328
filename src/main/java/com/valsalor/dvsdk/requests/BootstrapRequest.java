/*
 * Builds a Volley GET request that fetches bootstrap configuration for an API key and reports the
 * outcome to an optional callback. The URL comes from RequestUrlBuilder. Volley calls
 * parseNetworkResponse off the main thread to turn the body into BootstrapData and store it on
 * this request, and deliverResponse then hands it to the callback. Any network or parse failure
 * goes to the error listener instead.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.managers.BootstrapRequestCallback;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class BootstrapRequest extends BaseRequest {

    private final BootstrapRequestCallback bootstrapRequestCallback;
    private final String apiKey;

    public BootstrapRequest(Context context, Integer id, String apiKey, LogsDispatcher logsDispatcher,
                            BootstrapRequestCallback callback, RequestUrlBuilder requestUrlBuilder) {
        super(context);
        this.requestUrlBuilder = requestUrlBuilder;
        this.logsDispatcher = logsDispatcher;
        this.bootstrapRequestCallback = callback;
        this.apiKey = apiKey;
        this.requestId = id;
    }

    /**
     * Returns no payload, because bootstrap is sent through getRequest rather than as a
     * RequestData.
     */
    public RequestData prepareRequestData() {
        return null;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.BootstrapRequest;
    }

    /**
     * Each call builds a new Volley request, and nothing is sent until the caller adds it to a
     * RequestQueue.
     */
    public Request getRequest() {
        String url = this.requestUrlBuilder.buildBootstrapUrl(apiKey);


        Request request = new Request<BootstrapData>(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Logs even when no callback is set; the message passed on comes from VolleyError
                // and may be null.
                logsDispatcher.dispatchMessage("BOOTSTRAP FAILED", LogLevel.ERROR);
                if(bootstrapRequestCallback != null) {
                    bootstrapRequestCallback.bootstrapRequestFailed(error.getMessage());
                }
            }
        }) {
            @Override
            protected Response<BootstrapData> parseNetworkResponse(NetworkResponse response) {
                String json;
                // Decodes the body with the platform default charset, ignoring any charset given
                // in the response headers.
                json = new String(response.data);

                try {
                    BootstrapRequest.super.setBootstrapData(new BootstrapData(new JSONObject(json)));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Returning an error result makes Volley route the JSON failure to the error
                    // listener above instead of to deliverResponse.
                    return Response.error(new VolleyError(e.getMessage()));
                }

                return Response.success(BootstrapRequest.super.bootstrapData, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(BootstrapData response) {
                if(bootstrapRequestCallback != null) {
                    logsDispatcher.dispatchMessage("BOOTSTRAP SUCCEEDED", LogLevel.INFO);
                    bootstrapRequestCallback.bootstrapRequestFinished(response);
                }
            }
        };
        return request;
    }
}
