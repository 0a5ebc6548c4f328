/*
 * Builds the SDK's tracking requests and passes each one to the RequestManager. The bootstrap
 * request runs first. After it come the visit, measured, viewed, bucket, video, mute, pause, error
 * and sync requests. Every request except bootstrap is built only while bootstrapData is non-null,
 * and otherwise the call does nothing. So bootstrapData must arrive through the constructor or
 * setBootstrapData before the other methods take effect. One requestId counter numbers the
 * requests in the order they are built. The visit request snapshots elapsed time into
 * measuredMilliseconds for later requests to reuse, and setVisit and setJsImpressionId together
 * decide when a sync request is sent.
 */
package com.valsalor.dvsdk.managers;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.requests.BootstrapRequest;
import com.valsalor.dvsdk.requests.DisplayBucketsRequest;
import com.valsalor.dvsdk.requests.ErrorRequest;
import com.valsalor.dvsdk.requests.MeasuredRequest;
import com.valsalor.dvsdk.requests.MuteRequest;
import com.valsalor.dvsdk.requests.PauseRequest;
import com.valsalor.dvsdk.requests.SyncRequest;
import com.valsalor.dvsdk.requests.VideoBucketsRequest;
import com.valsalor.dvsdk.requests.VideoRequest;
import com.valsalor.dvsdk.requests.ViewedRequest;
import com.valsalor.dvsdk.requests.VisitRequest;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.lang.ref.WeakReference;
import java.util.Dictionary;

/**
 * One instance holds the state that all its requests share: the id counter, the current visit, the
 * JS impression id, the tag info and the timing snapshot.
 */
public class APIManagerImpl implements APIManager {

    private final Context context;
    /**
     * May be null. While it is null, every execute method except executeBootstrapRequest returns
     * without building anything. setBootstrapData replaces it and also updates requestUrlBuilder.
     */
    private BootstrapData bootstrapData;
    private RequestUrlBuilder requestUrlBuilder;
    private final LogsDispatcher logsDispatcher;
    /**
     * Wall-clock time passed in at construction. The visit request measures elapsed time from it,
     * and the viewed request receives it unchanged.
     */
    private final long initTimeMilliseconds;
    /**
     * Stays 0 until the first visit request, then holds the gap measured at the latest visit
     * request. Measured, viewed, bucket and error requests reuse this snapshot rather than
     * recomputing it.
     */
    private long measuredMilliseconds;
    /**
     * Holds the next id to assign. Each built request takes the current value and advances it, so
     * the first request gets 1 and the second gets 2. Calls dropped by the bootstrapData check or
     * the bucket type filter consume no id.
     */
    private Integer requestId;
    /**
     * The last visit stored by setVisit, null until then. It is passed on to every later request
     * that takes a visit.
     */
    private Visit visit;
    /**
     * Set only by setJsImpressionId. A change to it, or to the visit, can trigger a sync request.
     */
    private String jsImpressionId;
    /**
     * The last non-empty value given to setTagInfo, or null. Only the visit request carries it.
     */
    private String tagInfo;
    private RequestManager requestManager;
    /**
     * Package-private, so only code in this package creates instances. bootstrapData may be null
     * here, and then only the bootstrap request works until setBootstrapData is called.
     */
    APIManagerImpl(Context context,
                   BootstrapData bootstrapData,
                   long initializationTime,
                   RequestUrlBuilder requestUrlBuilder,
                   LogsDispatcher logsDispatcher,
                   RequestManager requestManager){
        this.context = context;
        this.bootstrapData = bootstrapData;
        this.requestUrlBuilder = requestUrlBuilder;
        this.initTimeMilliseconds = initializationTime;
        this.logsDispatcher = logsDispatcher;
        this.requestManager = requestManager;
        this.requestId = 1;
    }

    /**
     * Runs whether or not bootstrapData is set, and uses sendBootstrapRequest instead of
     * addRequest. The callback reports either a BootstrapData or an error message. Nothing in this
     * class stores that result; setBootstrapData is the way to install it.
     */
    @Override
    public void executeBootstrapRequest(String apiKey,
                                        BootstrapRequestCallback callback){
        logsDispatcher.dispatchMessage("STARTED BOOTSTRAP REQUEST", LogLevel.INFO);
        final Context context = this.context;
        // The bootstrap request always consumes an id, even on a later repeat call.
        final Integer requestId = this.requestId++;
        final LogsDispatcher logsDispatcher = this.logsDispatcher;
        final RequestUrlBuilder requestUrlBuilder = this.requestUrlBuilder;
        final BootstrapRequest request = new BootstrapRequest(context,
                                                              requestId,
                                                              apiKey,
                                                              logsDispatcher,
                                                              callback,
                                                              requestUrlBuilder);
        this.requestManager.sendBootstrapRequest(request);
    }

    /**
     * The only method that sets measuredMilliseconds, and it does so only when bootstrapData is
     * present.
     */
    @Override
    public void executeVisitRequest(String apiKey,
                                    WeakReference<WebView> webView,
                                    Integer adHashCode,
                                    WeakReference<Activity> activity,
                                    VisitRequestCallback visitRequestCallback,
                                    int webViewsFoundCount,
                                    String params) {
        if (this.bootstrapData != null) {
            this.logsDispatcher.dispatchMessage("STARTED VISIT REQUEST ", LogLevel.INFO);
            final long currentMilliseconds = System.currentTimeMillis();
            // Example: initTimeMilliseconds 1000 and a current time of 4500 give 3500. Math.abs
            // keeps the value non-negative if the clock reads earlier than the init time; for
            // example, a current time of 800 gives 200.
            this.measuredMilliseconds = Math.abs(currentMilliseconds - this.initTimeMilliseconds);
            final Context context = this.context;
            final Integer requestId = this.requestId++;
            final BootstrapData bootstrapData = this.bootstrapData;
            final RequestUrlBuilder requestUrlBuilder = this.requestUrlBuilder;
            // tagInfo is still null if setTagInfo never received a non-empty value.
            final String tagInfo = this.tagInfo;
            VisitRequest request = new VisitRequest(context,
                    requestId,
                    bootstrapData,
                    apiKey,
                    webView,
                    activity,
                    requestUrlBuilder,
                    webViewsFoundCount,
                    tagInfo,
                    params);
            request.setViewId(adHashCode);
            // The callback goes to the RequestManager rather than into the request, and it is set
            // before the request is queued.
            this.requestManager.setVisitRequestCallback(visitRequestCallback);
            this.requestManager.addRequest(request);
        }
    }

    /**
     * Uses the measuredMilliseconds snapshot from the last visit request, or 0 if none has run.
     * The visit is the one held at call time and may still be null if setVisit has not run.
     */
    @Override
    public void executeMeasuredRequest(Integer adHashCode,
                                       float adWidth,
                                       float adHeight,
                                       String additionalParams,
                                       long viewablePortraitAccumulation,
                                       long viewableLandscapeAccumulation,
                                       long totalPortraitAccumulation,
                                       long totalLandscapeAccumulation) {
        if (this.bootstrapData != null) {
            this.logsDispatcher.dispatchMessage("STARTED MEASURED REQUEST ", LogLevel.INFO);
            final Context context = this.context;
            final Integer requestId = this.requestId++;
            final BootstrapData bootstrapData = this.bootstrapData;
            final Visit visit = this.visit;
            final long measuredMilliseconds = this.measuredMilliseconds;
            final RequestUrlBuilder requestUrlBuilder = this.requestUrlBuilder;
            final LogsDispatcher logsDispatcher = this.logsDispatcher;
            MeasuredRequest request = new MeasuredRequest(context,
                    requestId,
                    bootstrapData,
                    visit,
                    measuredMilliseconds,
                    adWidth,
                    adHeight,
                    additionalParams,
                    requestUrlBuilder,
                    logsDispatcher,
                    viewablePortraitAccumulation,
                    viewableLandscapeAccumulation,
                    totalPortraitAccumulation,
                    totalLandscapeAccumulation);
            request.setViewId(adHashCode);
            this.requestManager.addRequest(request);
        }
    }

    /**
     * Passes the caller's Dictionary through with the current visit. No timing value is attached.
     */
    @Override
    public void executeVideoRequest(Integer adHashCode, Dictionary parameters) {
        if (this.bootstrapData != null) {
            this.logsDispatcher.dispatchMessage("STARTED VIDEO REQUEST ", LogLevel.INFO);
            final Context context = this.context;
            final Integer requestId = this.requestId++;
            final BootstrapData bootstrapData = this.bootstrapData;
            final Visit visit = this.visit;
            final RequestUrlBuilder requestUrlBuilder = this.requestUrlBuilder;
            final LogsDispatcher logsDispatcher = this.logsDispatcher;
            VideoRequest request = new VideoRequest(context,
                    requestId,
                    bootstrapData,
                    visit,
                    parameters,
                    requestUrlBuilder,
                    logsDispatcher);
            request.setViewId(adHashCode);
            this.requestManager.addRequest(request);
        }
    }

    /**
     * The only request given both the raw initTimeMilliseconds and the measuredMilliseconds
     * snapshot, plus the isNative flag.
     */
    @Override
    public void executeViewedRequest(Integer adHashCode,
                                     long viewablePortraitAccumulation,
                                     long viewableLandscapeAccumulation,
                                     long totalPortraitAccumulation,
                                     long totalLandscapeAccumulation,
                                     boolean isNative) {
        if (this.bootstrapData != null) {
            this.logsDispatcher.dispatchMessage("STARTED VIEWED REQUEST ", LogLevel.INFO);
            final Context context = this.context;
            final Integer requestId = this.requestId++;
            final BootstrapData bootstrapData = this.bootstrapData;
            final Visit visit = this.visit;
            final long initTimeMilliseconds = this.initTimeMilliseconds;
            final long measuredMilliseconds = this.measuredMilliseconds;
            final RequestUrlBuilder requestUrlBuilder = this.requestUrlBuilder;
            final LogsDispatcher logsDispatcher = this.logsDispatcher;
            ViewedRequest request = new ViewedRequest(context,
                                                      requestId,
                                                      bootstrapData,
                                                      visit,
                                                      initTimeMilliseconds,
                                                      measuredMilliseconds,
                                                      requestUrlBuilder,
                                                      logsDispatcher,
                                                      viewablePortraitAccumulation,
                                                      viewableLandscapeAccumulation,
                                                      totalPortraitAccumulation,
                                                      totalLandscapeAccumulation,
                                                      isNative);
            request.setViewId(adHashCode);
            this.requestManager.addRequest(request);
        }
    }

    /**
     * Carries the display buckets array, the four portrait and landscape accumulations, and the
     * measured snapshot.
     */
    @Override
    public void executeDisplayBucketsRequest(Integer adHashCode,
                                             long[] displayBuckets,
                                             long viewablePortraitAccumulation,
                                             long viewableLandscapeAccumulation,
                                             long totalPortraitAccumulation,
                                             long totalLandscapeAccumulation) {
        if (this.bootstrapData != null) {
            this.logsDispatcher.dispatchMessage("STARTED DISPLAY BUCKETS REQUEST ",
                    LogLevel.INFO);
            final Context context = this.context;
            final Integer requestId = this.requestId++;
            final BootstrapData bootstrapData = this.bootstrapData;
            final Visit visit = this.visit;
            final long measuredMilliseconds = this.measuredMilliseconds;
            final RequestUrlBuilder requestUrlBuilder = this.requestUrlBuilder;
            final LogsDispatcher logsDispatcher = this.logsDispatcher;
            DisplayBucketsRequest request = new DisplayBucketsRequest(context,
                                                                      requestId,
                                                                      bootstrapData,
                                                                      visit,
                                                                      measuredMilliseconds,
                                                                      displayBuckets,
                                                                      viewablePortraitAccumulation,
                                                                      viewableLandscapeAccumulation,
                                                                      totalPortraitAccumulation,
                                                                      totalLandscapeAccumulation,
                                                                      requestUrlBuilder,
                                                                      logsDispatcher);
            request.setViewId(adHashCode);
            this.requestManager.addRequest(request);
        }
    }

    @Override
    public void executeVideoBucketsRequest(Integer adHashCode,
                                           long[] videoBuckets,
                                           long audioBucket,
                                           String additionalParams,
                                           BucketsManager.BucketsType bucketsType,
                                           long viewablePortraitAccumulation,
                                           long viewableLandscapeAccumulation,
                                           long totalPortraitAccumulation,
                                           long totalLandscapeAccumulation) {
        if (this.bootstrapData != null) {
            this.logsDispatcher.dispatchMessage("STARTED VIDEO BUCKETS REQUEST " + bucketsType,
                    LogLevel.INFO);
            // Only the four quartile-progress types build a request. DisplayBuckets,
            // VolumeChangedBuckets and DurationChangedBuckets get the log line above but send
            // nothing and consume no id. For example, MidQuartileVideoBuckets queues a request,
            // while VolumeChangedBuckets returns right after logging.
            if(bucketsType == BucketsManager.BucketsType.FirstQuartileVideoBuckets ||
                    bucketsType == BucketsManager.BucketsType.MidQuartileVideoBuckets ||
                    bucketsType == BucketsManager.BucketsType.ThirdQuartileVideoBuckets ||
                    bucketsType == BucketsManager.BucketsType.CompleteVideoBuckets) {
                final Context context = this.context;
                final Integer requestId = this.requestId++;
                final BootstrapData bootstrapData = this.bootstrapData;
                final Visit visit = this.visit;
                final long measuredMilliseconds = this.measuredMilliseconds;
                final RequestUrlBuilder requestUrlBuilder = this.requestUrlBuilder;
                final LogsDispatcher logsDispatcher = this.logsDispatcher;
                VideoBucketsRequest request = new VideoBucketsRequest(context,
                        requestId,
                        bootstrapData,
                        visit,
                        measuredMilliseconds,
                        videoBuckets,
                        audioBucket,
                        additionalParams,
                        bucketsType,
                        viewablePortraitAccumulation,
                        viewableLandscapeAccumulation,
                        totalPortraitAccumulation,
                        totalLandscapeAccumulation,
                        requestUrlBuilder,
                        logsDispatcher);
                request.setViewId(adHashCode);
                this.requestManager.addRequest(request);
            }
        }
    }

    /**
     * Carries the current visit and the four accumulations but no timing snapshot, the same shape
     * as the pause request below.
     */
    @Override
    public void executeMuteRequest(Integer adHashCode,
                                   String additionalParams,
                                   long viewablePortraitAccumulation,
                                   long viewableLandscapeAccumulation,
                                   long totalPortraitAccumulation,
                                   long totalLandscapeAccumulation) {
        if (this.bootstrapData != null) {
            this.logsDispatcher.dispatchMessage("MUTE REQUEST ", LogLevel.INFO);
            final Context context = this.context;
            final Integer requestId = this.requestId++;
            final BootstrapData bootstrapData = this.bootstrapData;
            final Visit visit = this.visit;
            final RequestUrlBuilder requestUrlBuilder = this.requestUrlBuilder;
            final LogsDispatcher logsDispatcher = this.logsDispatcher;
            MuteRequest muteRequest = new MuteRequest(context,
                    requestId,
                    bootstrapData,
                    visit,
                    additionalParams,
                    viewablePortraitAccumulation,
                    viewableLandscapeAccumulation,
                    totalPortraitAccumulation,
                    totalLandscapeAccumulation,
                    requestUrlBuilder,
                    logsDispatcher);
            muteRequest.setViewId(adHashCode);
            this.requestManager.addRequest(muteRequest);
        }
    }

    @Override
    public void executePauseRequest(Integer adHashCode,
                                    String additionalParams,
                                    long viewablePortraitAccumulation,
                                    long viewableLandscapeAccumulation,
                                    long totalPortraitAccumulation,
                                    long totalLandscapeAccumulation) {
        if (this.bootstrapData != null) {
            this.logsDispatcher.dispatchMessage("PAUSE REQUEST ", LogLevel.INFO);
            final Context context = this.context;
            final Integer requestId = this.requestId++;
            final BootstrapData bootstrapData = this.bootstrapData;
            final Visit visit = this.visit;
            final RequestUrlBuilder requestUrlBuilder = this.requestUrlBuilder;
            final LogsDispatcher logsDispatcher = this.logsDispatcher;
            PauseRequest pauseRequest = new PauseRequest(context,
                    requestId,
                    bootstrapData,
                    visit,
                    additionalParams,
                    viewablePortraitAccumulation,
                    viewableLandscapeAccumulation,
                    totalPortraitAccumulation,
                    totalLandscapeAccumulation,
                    requestUrlBuilder,
                    logsDispatcher);
            pauseRequest.setViewId(adHashCode);
            this.requestManager.addRequest(pauseRequest);
        }
    }

    /**
     * Has no setViewId call, so this request carries no view id. It sends the message with the
     * measured snapshot.
     */
    @Override
    public void executeErrorRequest(String message) {
        if (this.bootstrapData != null) {
            this.logsDispatcher.dispatchMessage("STARTED ERROR REQUEST", LogLevel.INFO);
            final Context context = this.context;
            final Integer requestId = this.requestId++;
            final BootstrapData bootstrapData = this.bootstrapData;
            final Visit visit = this.visit;
            final long measuredMilliseconds = this.measuredMilliseconds;
            final RequestUrlBuilder requestUrlBuilder = this.requestUrlBuilder;
            final LogsDispatcher logsDispatcher = this.logsDispatcher;
            ErrorRequest request = new ErrorRequest(context,
                    requestId,
                    bootstrapData,
                    visit,
                    measuredMilliseconds,
                    message,
                    requestUrlBuilder,
                    logsDispatcher);
            this.requestManager.addRequest(request);
        }
    }

    /**
     * Builds a sync request from the current visit and jsImpressionId. It is called only from
     * setJsImpressionId and setVisit. Unlike the other requests, it receives the RequestManager
     * itself as well as being queued on it.
     */
    private void executeSyncOperation(Integer viewId){
        if (this.bootstrapData != null) {
            final Context context = this.context;
            final Integer requestId = this.requestId++;
            final BootstrapData bootstrapData = this.bootstrapData;
            final Visit visit = this.visit;
            final String jsImpressionId = this.jsImpressionId;
            final RequestUrlBuilder requestUrlBuilder = this.requestUrlBuilder;
            final LogsDispatcher logsDispatcher = this.logsDispatcher;
            final RequestManager requestManager = this.requestManager;
            SyncRequest syncRequest = new SyncRequest(context,
                    requestId,
                    bootstrapData,
                    visit,
                    jsImpressionId,
                    requestUrlBuilder,
                    logsDispatcher,
                    requestManager);
            syncRequest.setViewId(viewId);
            this.requestManager.addRequest(syncRequest);
        }
    }

    /**
     * Keeps requestUrlBuilder in step with this class, so URLs are built from the same bootstrap
     * data the requests carry. Passing null makes every request except bootstrap a no-op again.
     */
    @Override
    public void setBootstrapData(BootstrapData bootstrapData) {
        this.bootstrapData = bootstrapData;
        this.requestUrlBuilder.setBootstrapData(this.bootstrapData);
    }

    @Override
    public void setJsImpressionId(Integer viewId, String newJsImpressionId) {
        // Ignores null, and ignores a value equal to the current one when case is ignored: "ABC"
        // after "abc" changes nothing and sends no sync. A real change is stored even if no sync
        // follows.
        if (newJsImpressionId != null &&
                !newJsImpressionId.equalsIgnoreCase(this.jsImpressionId)) {
            this.jsImpressionId = newJsImpressionId;
            // Syncs only if a visit with a non-empty impression id is already held. Otherwise
            // setVisit sends the sync later, because it checks jsImpressionId.
            if (this.visit != null &&
                    !this.visit.getImpressionId().isEmpty()){
                executeSyncOperation(viewId);
            }
        }
    }

    @Override
    public void setTagInfo(Integer viewId, String tagInfo) {
        // Null or empty input keeps the previous tag info, so a set value can be replaced but
        // never cleared.
        if (tagInfo != null && !tagInfo.isEmpty()) {
            this.tagInfo = tagInfo;
        }
    }

    @Override
    public void setVisit(Integer viewId, Visit visit) {
        // Null, or a visit equal to the current one, is ignored. A repeat therefore neither
        // notifies the RequestManager nor sends another sync.
        if(visit != null && !visit.equals(this.visit)) {
            this.visit = visit;
            // The RequestManager receives the new visit's impression id, keyed by view id, before
            // any sync is queued.
            this.requestManager.setVisit(viewId, this.visit.getImpressionId());
            // Mirrors the check in setJsImpressionId: whichever of the two values arrives second
            // triggers the sync, and a later change to either one sends another.
            if (this.jsImpressionId != null &&
                    !this.jsImpressionId.isEmpty()){
                executeSyncOperation(viewId);
            }
        }
    }

}
