/*
 * Sends the SDK's tracking requests over Volley and routes their outcomes back through
 * RequestService. Callers hand a BaseRequest to addRequest, which turns it into RequestData and
 * gives it to the service through an Intent. The service later calls sendRequest, which picks a
 * builder by request type. Each builder reuses the stored URL or builds a new one, then queues a
 * GET request whose success or failure becomes another service Intent carrying the data or its id.
 * A local broadcast receiver asks the service to refresh pending requests when connectivity
 * returns, and sets the bootstrap flag the service reads through isBootstrapExists.
 */
package com.valsalor.dvsdk.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.valsalor.dvsdk.DVCallback;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.requests.BaseRequest;
import com.valsalor.dvsdk.requests.BootstrapRequest;
import com.valsalor.dvsdk.requests.ErrorRequest;
import com.valsalor.dvsdk.requests.RequestData;
import com.valsalor.dvsdk.requests.RequestType;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays both roles: RequestManager for callers adding and sending requests, and
 * RequestManagerCallback, registered on RequestService, so the service can call sendRequest and
 * read the database and flags.
 */
public class RequestManagerImpl implements RequestManagerCallback, RequestManager {
    /**
     * Handed out by getPendingRequests; this class creates the map but never adds to or removes
     * from it, so its contents come from whoever holds the returned reference.
     */
    private LinkedHashMap<Integer, RequestData> offlineRequestsQueue;
    /**
     * Local broadcast action that marks the bootstrap as received; handled by the receiver set up
     * in the constructor.
     */
    public static final String BOOTSTRAP_RECEIVED = "bootstrap_received";
    private SQLiteDatabase mDb;
    /**
     * Set to true by either setBootstrapReceived or a BOOTSTRAP_RECEIVED broadcast, and never set
     * back to false here.
     */
    private boolean bootstrapExists = false;
    /**
     * Used only when non-null; measure and viewed events also need a non-null adId, while the
     * visit impression event checks just this field.
     */
    private DVCallback dvCallback;
    private String adId;
    /**
     * One Volley queue created per manager; every request built below, and the bootstrap request,
     * goes through it.
     */
    private RequestQueue queue;
    private final LogsDispatcher logsDispatcher;
    private final RequestUrlBuilder requestUrlBuilder;
    private DBHelper mHelper;
    private Context mContext;
    /**
     * Sent as the User-agent header on every request built in this class.
     */
    private final String userAgent;
    /**
     * Gets the parsed Visit after a visit request succeeds; when null, the visit result is only
     * logged.
     */
    private VisitRequestCallback visitRequestCallback;

    /* package */ RequestManagerImpl(Context context, LogsDispatcher logsDispatcher, RequestUrlBuilder requestUrlBuilder, String userAgent) {
        // Creates the Volley queue, registers for local broadcasts, and opens the database. It
        // then sends one refresh Intent so requests saved earlier are retried as soon as the
        // manager exists.
        this.logsDispatcher = logsDispatcher;
        queue = Volley.newRequestQueue(context);
        offlineRequestsQueue = new LinkedHashMap<Integer, RequestData>();

        // One receiver handles both actions, and onReceive tells them apart by the action string.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("connectivity_status_changed");
        intentFilter.addAction(BOOTSTRAP_RECEIVED);

        // Registered before any service Intent is sent, so the service can call back into this
        // instance when it handles the refresh started at the end of the constructor.
        RequestService.setManagerCallback(this);

        // Runs on the main thread when a matching local broadcast arrives.
        BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if ("connectivity_status_changed".equals(action)) {
                    // A missing extra reads as false, so a broadcast without the status flag never
                    // triggers a refresh.
                    boolean connected = intent.getBooleanExtra("connectivity_status", false);
                    //If there is internet connection - try to fire all pending requests
                    if (connected) {
                        // Sends the same action the constructor sends, so the service treats a
                        // regained connection like a fresh start.
                        Intent service_intent = new Intent(context, RequestService.class);
                        service_intent.setAction("refresh_pending_requests");
                        context.startService(service_intent);
                    }
                } else if (BOOTSTRAP_RECEIVED.equals(action)) {
                    // Same effect as setBootstrapReceived, reached by broadcast instead of a
                    // direct call.
                    bootstrapExists = true;
                }
            }
        };

        // LocalBroadcastManager delivers only broadcasts sent inside this app process, so other
        // apps cannot trigger these actions.
        LocalBroadcastManager.getInstance(context).registerReceiver(mConnectivityReceiver, intentFilter);

        mContext = context;
        mHelper = new DBHelper(context);
        // Opened before the refresh Intent below is sent, so the service finds the database ready
        // when it calls getDatabase.
        mDb = mHelper.getWritableDatabase();
        this.requestUrlBuilder = requestUrlBuilder;
        // startService only queues the Intent; the service handles it later, after the constructor
        // has returned.
        Intent service_intent = new Intent(context, RequestService.class);
        service_intent.setAction("refresh_pending_requests");
        context.startService(service_intent);
        this.userAgent = userAgent;
    }

    @Override
    public void setBootstrapReceived() {
        // Direct setter for the flag that the BOOTSTRAP_RECEIVED broadcast also sets.
        bootstrapExists = true;
    }

    @Override
    public void setVisitRequestCallback(VisitRequestCallback visitRequestCallback) {
        this.visitRequestCallback = visitRequestCallback;
    }

    @Override
    public void setDVCallback(String adid, DVCallback callback) {
        // Replaces any earlier callback and ad id; one pair is kept per manager, and every later
        // event is reported for this ad id.
        this.dvCallback = callback;
        adId = adid;
    }

    /**
     * Logs a received visit.
     *
     * @param adHashcode     The hash code of the ad.
     * @param jsImpressionId The impression Id associated with the JS request.
     */
    @Override
    public void setVisit(Integer adHashcode, String jsImpressionId) {
        logsDispatcher.dispatchMessage("VISIT RECEIVED " + adHashcode + " " + jsImpressionId, LogLevel.DEBUG);
    }


    /**
     * Hands the request data to the RequestService to be queued
     *
     * @param request The request whose data object contains all the values needed to make the request
     */
    @Override
    public boolean addRequest(BaseRequest request) {
        // The data is put into the Intent as an extra, so whatever prepareRequestData returns must
        // fit into an Intent extra.
        RequestData requestData = request.prepareRequestData();

        Intent intent = new Intent(mContext, RequestService.class);
        intent.setAction("add_requests_to_que");
        // The service reads the data back under this key; requestSucceeded uses the same key for
        // its action.
        intent.putExtra("get_saved_requests_count", requestData);
        mContext.startService(intent);

        logsDispatcher.dispatchMessage("ADDING REQUEST TYPE " + requestData.getRequestType(), LogLevel.DEBUG);

        // Always true, because the method only hands the data to the service and does not wait to
        // learn whether the request is queued or sent.
        return true;
    }

    @Override
    public void sendBootstrapRequest(BootstrapRequest request) {
        // Goes straight onto the Volley queue, skipping the service, so the bootstrap request is
        // neither saved nor retried through the pending-request path.
        queue.add(request.getRequest());
    }

    /**
     * Starts a new request based on the Request Type
     *
     * @param data The data object that contains all the values needed to make the request
     */
    @Override
    public void sendRequest(RequestData data) {

        logsDispatcher.dispatchMessage("SENDING REQUEST " + data.getRequestType(), LogLevel.INFO);

        // Each case builds one GET request and adds it to the queue; a type with no case here is
        // logged but never sent.
        switch (data.getRequestType()) {
            case VisitRequest:
                queue.add(getVisitRequest(data));
                break;

            case MeasureRequest:
                // The measured event fires when the request is handed to Volley, before any reply,
                // and again each time the same data is resent.
                if (dvCallback != null && adId != null) dvCallback.onAdVideoMeasured(adId);
                queue.add(getMeasuredRequest(data));
                break;

            case ViewedRequest:
                // Like the measure case, the viewed event fires on dispatch, not on a successful
                // reply.
                if (dvCallback != null && adId != null) dvCallback.onAdVideoViewed(adId);
                queue.add(getViewedRequest(data));
                break;

            case MuteRequest:
                queue.add(getMuteRequest(data));
                break;

            case PauseRequest:
                queue.add(getPauseRequest(data));
                break;

            case BucketsRequest:
                queue.add(getBucketsRequest(data));
                break;

            case ErrorRequest:
                queue.add(getErrorRequest(data));
                break;

            case SyncOperation:
                queue.add(getSyncRequest(data));
                break;

            case BucketsVideoRequest:
                queue.add(getBucketsVideoRequest(data));
                break;
        }
    }

    /**
     * Notifies the RequestService that the request was sent successfully
     *
     * @param data         The data object of the request that was sent
     * @param impressionId The impression Id returned for the request, if any
     */
    @Override
    public void requestSucceeded(RequestData data, String impressionId) {
        // Reached from each builder's deliverResponse, so it runs on Volley's delivery thread,
        // which by default is the main thread.
        RequestType type = data.getRequestType();
        logsDispatcher.dispatchMessage("REQUEST " + type + " SENT SUCCESSFULLY ", LogLevel.INFO);

        // Only a visit raises a developer callback on success; the impression is reported for the
        // adId stored by setDVCallback, which may be null.
        if (dvCallback != null) {
            switch (type) {
                case VisitRequest:
                    dvCallback.onAdVideoImpression(adId);
                    break;
            }
        }

        // Returns the full data to the service under the same key addRequest uses, so the service
        // can match it to what it saved.
        Intent intent = new Intent(mContext, RequestService.class);
        intent.setAction("request_sent_successfully");
        intent.putExtra("get_saved_requests_count", data);
        mContext.startService(intent);
    }

    @Override
    public void requestFailed(Integer requestId, VolleyError error) {
        // Only the request id travels with this Intent, so the service must find the failed
        // request by id; the VolleyError is not passed on.
        Intent intent = new Intent(mContext, RequestService.class);
        intent.setAction("request_sent_failed");
        intent.putExtra("extra_request_id", requestId);
        mContext.startService(intent);
    }

    @Override
    public LinkedHashMap<Integer, RequestData> getPendingRequests() {
        // Returns the live map itself, so changes the caller makes show up in this manager.
        return offlineRequestsQueue;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        // The writable database opened in the constructor; it stays open for the life of this
        // manager.
        return mDb;
    }

    @Override
    public boolean isBootstrapExists() {
        // Read by the service to decide whether bootstrap has happened; it starts false for each
        // new manager.
        return bootstrapExists;
    }

    /**
     * Builds the mute ping. As in every builder below, a stored URL wins over the fields, so a
     * request reloaded by the service is resent unchanged.
     */
    private Request getMuteRequest(final RequestData data) {
        final String url;
        // A non-null URL means this data was built before, for example a saved request being
        // retried, so the location and accumulation values are not read again.
        if (data.getRequestUrl() != null) {
            url = data.getRequestUrl();
        } else {
            url = requestUrlBuilder.buildMuteUrl(data.getImpressionId(), data.getAdditionalParams(),
                    data.getLongitude(), data.getLatitude(),
                    data.getViewablePortraitAccumulation(), data.getViewableLandscapeAccumulation(),
                    data.getPortraitAccumulation(), data.getLandscapeAccumulation());
        }
        // Saving the URL back means a resend of the same data hits the same address, even if
        // builder inputs have changed.
        data.setRequestUrl(url);
        // Volley routes any failure, including a timeout or a non-2xx status, to this error
        // listener, and routes a good reply through parseNetworkResponse and then deliverResponse.
        return new Request<NetworkResponse>(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The failure is reported before the body is read, so the service learns of it
                // even if decoding throws.
                requestFailed(data.getRequestId(), error);
                try {
                    // networkResponse is null when no HTTP reply came back, such as with no
                    // connection or a timeout, so only server replies have a body to log.
                    if (error.networkResponse != null) {
                        String errorMessage = new String(error.networkResponse.data, "UTF-8");
                        logsDispatcher.dispatchMessage("MUTE LOG:" + errorMessage, LogLevel.DEBUG);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
                // The body is not parsed; any successful reply counts as success, and its headers
                // are used only to build Volley's cache entry.
                return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(NetworkResponse response) {
                // Mute pings return no impression id, so null is passed and the data goes back to
                // the service as it was.
                requestSucceeded(data, null);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // Replaces Volley's default headers with this single header; getHeaders runs each
                // time the request is sent.
                headers.put("User-agent", userAgent);
                return headers;
            }
        };
    }

    /**
     * Same reuse-or-build, fail and succeed flow as the mute request, with a pause URL and its own
     * log prefix.
     */
    private Request getPauseRequest(final RequestData data) {
        final String url;
        if (data.getRequestUrl() != null) {
            url = data.getRequestUrl();
        } else {
            url = requestUrlBuilder.buildPauseUrl(data.getImpressionId(), data.getAdditionalParams(),
                    data.getLongitude(), data.getLatitude(), data.getViewablePortraitAccumulation(),
                    data.getViewableLandscapeAccumulation(), data.getPortraitAccumulation(), data.getLandscapeAccumulation());
        }
        data.setRequestUrl(url);
        return new Request<NetworkResponse>(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestFailed(data.getRequestId(), error);
                try {
                    if (error.networkResponse != null) {
                        String errorMessage = new String(error.networkResponse.data, "UTF-8");
                        logsDispatcher.dispatchMessage("PAUSE LOG:" + errorMessage, LogLevel.DEBUG);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
                return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(NetworkResponse response) {
                requestSucceeded(data, null);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-agent", userAgent);
                return headers;
            }
        };
    }

    /**
     * Reports measured time and viewability buckets; the URL takes buckets and measured
     * milliseconds but no additional params.
     */
    private Request getBucketsRequest(final RequestData data) {
        final String url;
        if (data.getRequestUrl() != null) {
            url = data.getRequestUrl();
        } else {
            url = requestUrlBuilder.buildBucketsUrl(data.getImpressionId(), data.getMeasuredMilliseconds(),
                    data.getBuckets(), data.getLongitude(), data.getLatitude(), data.getViewablePortraitAccumulation(),
                    data.getViewableLandscapeAccumulation(), data.getPortraitAccumulation(), data.getLandscapeAccumulation());
        }
        data.setRequestUrl(url);
        return new Request<NetworkResponse>(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestFailed(data.getRequestId(), error);
                try {
                    if (error.networkResponse != null) {
                        String errorMessage = new String(error.networkResponse.data, "UTF-8");
                        logsDispatcher.dispatchMessage("BUCKETS LOG:" + errorMessage, LogLevel.DEBUG);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
                return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(NetworkResponse response) {
                requestSucceeded(data, null);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-agent", userAgent);
                return headers;
            }
        };
    }

    /**
     * Video form of the buckets ping: it adds the quarter number, the audio bucket and the
     * additional params, and logs errors with the same BUCKETS prefix as the plain form.
     */
    private Request getBucketsVideoRequest(final RequestData data) {
        final String url;
        if (data.getRequestUrl() != null) {
            url = data.getRequestUrl();
        } else {
            // Argument order must match buildVideoBucketsUrl exactly; the longitude/latitude pair
            // comes before the four accumulation values, as in the other builders.
            url = requestUrlBuilder.buildVideoBucketsUrl(data.getImpressionId(), data.getQuarterNumber(), data.getMeasuredMilliseconds(),
                    data.getBuckets(), data.getAudioBucket(), data.getAdditionalParams(), data.getLongitude(), data.getLatitude(),
                    data.getViewablePortraitAccumulation(), data.getViewableLandscapeAccumulation(), data.getPortraitAccumulation(),
                    data.getLandscapeAccumulation());
        }
        data.setRequestUrl(url);
        return new Request<NetworkResponse>(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestFailed(data.getRequestId(), error);
                try {
                    if (error.networkResponse != null) {
                        String errorMessage = new String(error.networkResponse.data, "UTF-8");
                        logsDispatcher.dispatchMessage("BUCKETS LOG:" + errorMessage, LogLevel.DEBUG);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
                return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(NetworkResponse response) {
                requestSucceeded(data, null);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-agent", userAgent);
                return headers;
            }
        };
    }

    /**
     * Sends an error report with the message and measured time; its URL has no accumulation
     * values.
     */
    private Request getErrorRequest(final RequestData data) {
        final String url;
        if (data.getRequestUrl() != null) {
            url = data.getRequestUrl();
        } else {
            // Only impression id, time, message and location are used, so error reports carry less
            // state than the viewability pings.
            url = requestUrlBuilder.buildErrorUrl(data.getImpressionId(), data.getMeasuredMilliseconds(),
                    data.getErrorMessage(), data.getLongitude(), data.getLatitude());
        }
        data.setRequestUrl(url);
        return new Request<ErrorRequest>(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logsDispatcher.dispatchMessage("ERROR FAILED", LogLevel.ERROR);
                requestFailed(data.getRequestId(), error);
                try {
                    if (error.networkResponse != null) {
                        String errorMessage = new String(error.networkResponse.data, "UTF-8");
                        logsDispatcher.dispatchMessage("ERROR LOG:" + errorMessage, LogLevel.DEBUG);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            protected Response<ErrorRequest> parseNetworkResponse(NetworkResponse response) {
                return null;
            }

            @Override
            protected void deliverResponse(ErrorRequest response) {
                requestSucceeded(data, null);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-agent", userAgent);
                return headers;
            }
        };
    }

    /**
     * Builds the measured ping; sendRequest has already fired onAdVideoMeasured before this
     * request is queued.
     */
    private Request getMeasuredRequest(final RequestData data) {

        final String url;
        if (data.getRequestUrl() != null) {
            url = data.getRequestUrl();
        } else {
            url = requestUrlBuilder.buildMeasuredUrl(data.getImpressionId(), data.getAdWidth(),
                    data.getAdHeight(), data.getAdditionalParams(), data.getMeasuredMilliseconds(),
                    data.getLongitude(), data.getLatitude(), data.getViewablePortraitAccumulation(),
                    data.getViewableLandscapeAccumulation(), data.getPortraitAccumulation(), data.getLandscapeAccumulation());
        }
        data.setRequestUrl(url);
        // A raw Request type, so the reply passes through as an Object and deliverResponse takes
        // Object.
        return new Request(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logsDispatcher.dispatchMessage("MEASURED FAILED", LogLevel.ERROR);
                requestFailed(data.getRequestId(), error);
                try {
                    if (error.networkResponse != null) {
                        String errorMessage = new String(error.networkResponse.data, "UTF-8");
                        logsDispatcher.dispatchMessage("MEASURED LOG:" + errorMessage, LogLevel.DEBUG);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            protected Response parseNetworkResponse(NetworkResponse response) {
                return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(Object response) {
                requestSucceeded(data, null);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-agent", userAgent);
                return headers;
            }
        };
    }

    /**
     * Links the native impression id to the JavaScript impression id; the start is logged before
     * the URL is chosen.
     */
    private Request getSyncRequest(final RequestData data) {
        logsDispatcher.dispatchMessage("STARTING SYNC REQUEST", LogLevel.INFO);

        final String url;
        if (data.getRequestUrl() != null) {
            url = data.getRequestUrl();
        } else {
            url = requestUrlBuilder.buildSyncUrl(data.getImpressionId(), data.getJsImpressionId(),
                    data.getLongitude(), data.getLatitude());
        }
        data.setRequestUrl(url);
        return new Request(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logsDispatcher.dispatchMessage("SYNC FAILED", LogLevel.ERROR);
                requestFailed(data.getRequestId(), error);
                try {
                    if (error.networkResponse != null) {
                        String errorMessage = new String(error.networkResponse.data, "UTF-8");
                        logsDispatcher.dispatchMessage("SYNC LOG:" + errorMessage, LogLevel.DEBUG);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            protected Response parseNetworkResponse(NetworkResponse response) {
                // Runs on a Volley worker thread, so this log comes before deliverResponse reports
                // the success on the delivery thread.
                logsDispatcher.dispatchMessage("SYNC REQUEST SUCCEEDED", LogLevel.INFO);
                return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(Object response) {
                requestSucceeded(data, null);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-agent", userAgent);
                return headers;
            }
        };
    }

    /**
     * The viewed URL adds the init time and the isNative flag to the usual measured time, location
     * and accumulation values.
     */
    private Request getViewedRequest(final RequestData data) {
        final String url;
        if (data.getRequestUrl() != null) {
            url = data.getRequestUrl();
        } else {
            // isNative is passed last; the other builders have no such flag.
            url = requestUrlBuilder.buildViewedUrl(data.getImpressionId(), data.getInitTimeMilliseconds(),
                    data.getMeasuredMilliseconds(), data.getLongitude(), data.getLatitude(),
                    data.getViewablePortraitAccumulation(), data.getViewableLandscapeAccumulation(),
                    data.getPortraitAccumulation(), data.getLandscapeAccumulation(), data.isNative());
        }
        data.setRequestUrl(url);
        return new Request(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logsDispatcher.dispatchMessage("VIEWED FAILED", LogLevel.ERROR);
                requestFailed(data.getRequestId(), error);
                try {
                    if (error.networkResponse != null) {
                        String errorMessage = new String(error.networkResponse.data, "UTF-8");
                        logsDispatcher.dispatchMessage("VIEWED LOG:" + errorMessage, LogLevel.DEBUG);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            protected Response parseNetworkResponse(NetworkResponse response) {
                return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(Object response) {
                requestSucceeded(data, null);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-agent", userAgent);
                return headers;
            }
        };
    }

    /**
     * The visit request is the only one that parses its reply; the impression id it returns is
     * copied into the data for the later pings.
     */
    private Request getVisitRequest(final RequestData data) {
        final String url;
        if (data.getRequestUrl() != null) {
            // A stored visit URL still gets the current additional params added. For example, a
            // stored base?x=1 with params a=b becomes base?x=1&a=b.
            String additionalParams = data.getAdditionalParams();
            if (additionalParams != null) {
                // Adding with & assumes the stored URL already has a query string.
                url = data.getRequestUrl() + "&" + additionalParams;
            } else {
                url = data.getRequestUrl();
            }
        } else {
            // A fresh visit URL is built from the API key, page and view details; the additional
            // params go into the builder, not onto the end.
            url = requestUrlBuilder.buildVisitUrl(data.getApiKey(), data.getWebViewUrl(), data.getMainWindowName(),
                    data.getViewsFoundCount(), data.isJavaScriptEnabled(), data.getLongitude(), data.getLatitude(),
                    data.getTagInfo(), data.getAdditionalParams());
        }
        // The URL saved here already includes any additional params added above.
        data.setRequestUrl(url);
        return new Request<Visit>(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logsDispatcher.dispatchMessage("VISIT FAILED", LogLevel.ERROR);
                requestFailed(data.getRequestId(), error);
                try {
                    if (error.networkResponse != null) {
                        String errorMessage = new String(error.networkResponse.data, "UTF-8");
                        logsDispatcher.dispatchMessage("VISIT LOG:" + errorMessage, LogLevel.DEBUG);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            protected Response<Visit> parseNetworkResponse(NetworkResponse response) {
                // Decoded with the platform default charset, which is UTF-8 on Android.
                String jsonString = new String(response.data);
                Visit visit = null;
                try {
                    visit = new Visit(new JSONObject(jsonString));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Returning an error Response sends a body that is not JSON to the error
                    // listener, so a bad reply is counted as a failed request, not a success.
                    return Response.error(new VolleyError(e.getMessage()));
                }

                return Response.success(visit, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(Visit response) {
                // Guards against a null Visit, in which case nothing is reported and the service
                // gets no success Intent.
                if (response != null) {
                    // Set before requestSucceeded so the data sent back to the service carries the
                    // new impression id.
                    data.setImpressionId(response.getImpressionId());
                    requestSucceeded(data, response.getImpressionId());
                    logsDispatcher.dispatchMessage("VISIT SUCCEEDED " + data.getViewId(), LogLevel.INFO);
                    logsDispatcher.dispatchMessage("(ID: " + response.getImpressionId() + ")", LogLevel.DEBUG);

                    // Runs after the service and developer callback have been told, so the
                    // listener sees the Visit once the impression is recorded.
                    if (visitRequestCallback != null) {
                        visitRequestCallback.visitRequestFinished(response);
                    }
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // Same single header as the other requests, so the visit goes out with the same
                // user agent as the later pings.
                headers.put("User-agent", userAgent);
                return headers;
            }
        };
    }


}
