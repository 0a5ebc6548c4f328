/*
 * Base lifecycle for an inspected ad, coordinating three periodic tasks on separate executors: a
 * web-view search every 100 ms, tag injection every getJsInterval ms, and viewability sampling
 * every getViewabilityInterval ms. The mode in BootstrapData decides the chain. In advertiser mode
 * a found web view starts tag injection, and the tag info triggers the visit request and sampling.
 * In agency mode a successful injection starts sampling. In publisher mode a finished viewability
 * check starts tag injection once a web view is known. Results go to APIManager keyed by hashId.
 * stop cancels sampling and injection and clears the impression id and tag info.
 */
package com.valsalor.dvsdk.managers;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.ModeDefinition;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.threads.JSInjectionThreadCallback;
import com.valsalor.dvsdk.threads.TagThread;
import com.valsalor.dvsdk.threads.ViewabilityThread;
import com.valsalor.dvsdk.threads.ViewabilityThreadCallback;
import com.valsalor.dvsdk.threads.WebViewSearcherCallback;
import com.valsalor.dvsdk.threads.WebViewSearcherThread;
import com.valsalor.dvsdk.utils.BucketsSelector;
import com.valsalor.dvsdk.utils.FlowStateDefinition;
import com.valsalor.dvsdk.utils.LayoutTraverserUtil;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * This is the base class of all application flow.
 *This represents a general application lifecycle implementation.
 *Specific implementations are in subclasses.
 */
class FlowManagerImpl implements FlowManager, JSInjectionThreadCallback, VisitRequestCallback, ViewabilityThreadCallback, WebViewSearcherCallback {

    /**
     * Set by load, start, stop, paused and resumed in this class and its subclasses.
     */
    protected FlowStateDefinition status = FlowStateDefinition.adStoppedDef;
    protected final String apiKey;
    protected final BootstrapData bootstrapData;
    /**
     * Weak references keep the flow from holding the view or activity alive, so each use must
     * handle get() returning null.
     */
    protected final WeakReference<View> inspectedView;
    protected final WeakReference<Activity> currentActivity;
    final APIManager apiManager;
    /**
     * Null until viewSearchSucceeded stores the web view the search thread found; publisher-mode
     * tag injection waits for it.
     */
    protected WeakReference<WebView> inspectedWebView;
    BucketsManager bucketsManager;
    ViewabilityThread viewabilityThread;
    /**
     * Key for every APIManager call about this ad: the hash of adId when one is given, else the
     * inspected view's hashCode.
     */
    final int hashId;
    protected final int webViewsFoundCount;
    final ScheduledExecutorService viewabilityExecutor;
    private final ScheduledExecutorService tagInjectionExecutor;
    private final LayoutTraverserUtil layoutTraverserUtil;
    protected final LogsDispatcher logsDispatcher;
    private final ErrorManager errorManager;
    private final ScheduledExecutorService viewSearchExecutor;
    protected final Context context;
    protected final LocationService locationService;
    /**
     * Non-null while sampling is scheduled and also after a pause has cancelled it;
     * startViewabilityInspection schedules only when this is null.
     */
    ScheduledFuture scheduledViewabilityThread;
    private TagThread jsInjectionThread;
    private ScheduledFuture scheduledTagThread;
    private ScheduledFuture scheduledViewSearchThread;
    private WebViewSearcherThread webViewSearcherThread;
    /**
     * Makes viewSearchSucceeded start tag injection at most once.
     */
    private boolean startedTagInspection;
    private final String adId;


    FlowManagerImpl(Context applicationContext, LocationService locationService, APIManager apiManager, ViewabilityThread viewabilityThread, BucketsManager bucketsManager, String apiKey, BootstrapData bootstrapData, ScheduledExecutorService viewabilityExecutor, ScheduledExecutorService tagInjectionExecutor, ScheduledExecutorService viewSearchExecutor, long initializedTime, WeakReference<View> view, WeakReference<Activity> activity, RequestUrlBuilder requestUrlBuilder, BucketsSelector bucketsSelector, ViewabilityManager viewabilityManager, LogsDispatcher logsDispatcher, LayoutTraverserUtil layoutTraverserUtil, ErrorManager errorManager, int viewWebViewsFound, String adId) {
        this.apiKey = apiKey;
        this.bootstrapData = bootstrapData;
        this.inspectedView = view;
        this.currentActivity = activity;
        this.apiManager = apiManager;
        this.bucketsManager = bucketsManager;
        this.viewabilityThread = viewabilityThread;
        this.adId = adId;
        // With a null adId the view must still be alive here, since the result of get() is
        // dereferenced.
        this.hashId = this.adId == null ? inspectedView.get().hashCode() : adId.hashCode();

        if (this.viewabilityThread != null) {
            // Registers this object so each finished check reaches viewabilityCheckFinished.
            this.viewabilityThread.setViewabilityThreadCallback(this);
        }
        this.webViewsFoundCount = viewWebViewsFound;
        this.viewabilityExecutor = viewabilityExecutor;
        this.tagInjectionExecutor = tagInjectionExecutor;
        this.layoutTraverserUtil = layoutTraverserUtil;
        this.logsDispatcher = logsDispatcher;
        this.errorManager = errorManager;
        this.viewSearchExecutor = viewSearchExecutor;
        this.context = applicationContext;
        this.locationService = locationService;
    }

    FlowManagerImpl(Context applicationContext, LocationService locationService, APIManager apiManager, String apiKey, BootstrapData bootstrapData, ScheduledExecutorService viewabilityExecutor, long initializedTime, WeakReference<View> view, WeakReference<Activity> activity, RequestUrlBuilder requestUrlBuilder, BucketsSelector bucketsSelector, ViewabilityManager viewabilityManager, LogsDispatcher logsDispatcher, LayoutTraverserUtil layoutTraverserUtil, ErrorManager errorManager, int viewWebViewsFound, String adId) {
        // Passes null for the thread, the buckets manager and the tag-injection and view-search
        // executors; setters exist only for the first two, so the search and tag tasks need the
        // full constructor, and start needs a buckets manager set first.
        this(applicationContext, locationService, apiManager, null, null, apiKey, bootstrapData, viewabilityExecutor, null, null, initializedTime, view, activity, requestUrlBuilder, bucketsSelector, viewabilityManager, logsDispatcher, layoutTraverserUtil, errorManager, viewWebViewsFound, adId);
    }

    @Override
    public void setViewabilityThread(ViewabilityThread viewabilityThread) {
        this.viewabilityThread = viewabilityThread;
        if (this.viewabilityThread != null) {
            this.viewabilityThread.setViewabilityThreadCallback(this);
        }
    }

    @Override
    public void setBucketsManager(BucketsManager bucketsManager) {
        this.bucketsManager = bucketsManager;
    }

    @Override
    public BucketsManager getBucketsManager() {
        return bucketsManager;
    }

    void startSearchWebView(WeakReference<View> inspectedView) {
        logsDispatcher.dispatchMessage("startSearchWebView ", LogLevel.DEBUG);
        webViewSearcherThread = new WebViewSearcherThread(inspectedView, layoutTraverserUtil, logsDispatcher, errorManager, this);
        // Initial delay 0; the searcher reports back through viewSearchSucceeded or
        // viewSearchFailed, which cancel this task.
        scheduledViewSearchThread = viewSearchExecutor.scheduleAtFixedRate(webViewSearcherThread, 0, 100, TimeUnit.MILLISECONDS);
    }

    @Override
    public void load(String adId) {
    }

    @Override
    public void start(View v, String state) {
        // Sizes are sent in density-independent pixels: a 640 by 100 px view at density 2.0 gives
        // 320 by 50.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        status = FlowStateDefinition.adStartedDef;
        // The inspected view takes precedence over v; when neither is available no measured
        // request is sent.
        if(inspectedView != null  && inspectedView.get() != null )
          apiManager.executeMeasuredRequest(hashId, (inspectedView.get().getWidth() / metrics.density), (inspectedView.get().getHeight() / metrics.density),
                    state,bucketsManager.getViewablePortraitAccumulation(),bucketsManager.getViewableLandscapeAccumulation(),bucketsManager.getTotalPortraitAccumulation(),bucketsManager.getTotalLandscapeAccumulation());
        else if(v!= null)
            apiManager.executeMeasuredRequest(hashId, (v.getWidth() / metrics.density), (v.getHeight() / metrics.density),
                    state,bucketsManager.getViewablePortraitAccumulation(),bucketsManager.getViewableLandscapeAccumulation(),bucketsManager.getTotalPortraitAccumulation(),bucketsManager.getTotalLandscapeAccumulation());
    }

    @Override
    public void mute(String videoState) {
    }

    @Override
    public void stop(){
        status = FlowStateDefinition.adStoppedDef;
            stopInspectorsAndDeleteJSImpressionId();
    }

    @Override
    public void paused(String videoState) {
        status = FlowStateDefinition.adPausedDef;
    }

    @Override
    public void resumed() {
        status = FlowStateDefinition.adStartedDef;
    }

    @Override
    public void firstQuartile(String videoState) {

    }

    @Override
    public void midpoint(String videoState) {

    }

    @Override
    public void thirdQuartile(String videoState) {

    }

    @Override
    public void complete(String videoState) {

    }

    @Override
    public void volumeChange() {

    }

    @Override
    public void durationChange() {

    }

    @Override
    public void linearChange() {

    }

    @Override
    public void adImpression() {

    }

    @Override
    public FlowStateDefinition getStatus() {
        return null;
    }

    private void startTagInspection() {
        logsDispatcher.dispatchMessage("startTagInspection ", LogLevel.VERBOSE);
        jsInjectionThread = new TagThread(bootstrapData, inspectedWebView, this, logsDispatcher, errorManager);
        // Initial delay 0; the task repeats until one of the tag-injector callbacks or stop
        // cancels it.
        scheduledTagThread = tagInjectionExecutor.scheduleAtFixedRate(jsInjectionThread, 0, bootstrapData.getJsInterval(), TimeUnit.MILLISECONDS);
    }

    void startViewabilityInspection() {
        logsDispatcher.dispatchMessage("startViewabilityInspection ", LogLevel.VERBOSE);
        // Both guards matter: with no thread there is nothing to run, and a non-null future means
        // a task already exists, even a cancelled one, so repeated calls from the mode callbacks
        // do not stack tasks.
        if (scheduledViewabilityThread == null && viewabilityThread!=null) {
            scheduledViewabilityThread = viewabilityExecutor.scheduleAtFixedRate(viewabilityThread, 0, bootstrapData.getViewabilityInterval(), TimeUnit.MILLISECONDS);
        }
    }

    private void stopInspectorsAndDeleteJSImpressionId() {
        // Each future is cancelled with interruption and then nulled, so a later
        // startViewabilityInspection can schedule again; the view-search task is not touched here.
        if (scheduledViewabilityThread != null) {
            scheduledViewabilityThread.cancel(true);
            scheduledViewabilityThread = null;
        }

        if (scheduledTagThread != null) {
            scheduledTagThread.cancel(true);
            scheduledTagThread = null;
        }
        apiManager.setJsImpressionId(null, null);
        apiManager.setTagInfo(null, null);
    }


    @Override
    public void tagInjectorSucceeded(WeakReference<WebView> inspectedView, String impressionId) {
        // Quotes are stripped: 'abc' or "abc" becomes abc.
        String jsImpressionId = impressionId.replace("'", "").replace("\"", "");
        apiManager.setJsImpressionId(hashId, jsImpressionId);
        // Only agency mode starts sampling here; publisher mode starts it in the display load, and
        // advertiser mode waits for the tag info.
        if (bootstrapData.getMode() == ModeDefinition.AgencyMode) {
            startViewabilityInspection();
        }
    }

    @Override
    public void tagInjectorFinishedTagInfoInjection(WeakReference<WebView> inspectedView, String tagInfo) {
        apiManager.setTagInfo(hashId, tagInfo);
        if (bootstrapData.getMode() == ModeDefinition.AdvertiserMode) {
            // In advertiser mode the visit request is sent from here, with the tag info in the
            // position where the display load passes the ad id.
            apiManager.executeVisitRequest(apiKey, inspectedWebView, hashId, currentActivity, this, webViewsFoundCount,tagInfo);
            startViewabilityInspection();
        }
    }

    @Override
    public void tagInjectorFailed(WeakReference<WebView> inspectedView) {
        // Cancelling ends injection for this ad; nothing in this class schedules it again, since
        // startTagInspection is guarded by jsInjectionThread and startedTagInspection.
        if (scheduledTagThread != null) {
            scheduledTagThread.cancel(true);
        }
    }

    @Override
    public void tagInjectorFinishedAllInjections(WeakReference<WebView> inspectedView) {
        if (scheduledTagThread != null) {
            scheduledTagThread.cancel(true);
        }
    }

    @Override
    public void visitRequestFinished(Visit visit) {
        // Stored with APIManager under hashId, and handed to the tag thread only if injection has
        // already started.
        apiManager.setVisit(hashId, visit);
        if (jsInjectionThread != null) {
            jsInjectionThread.setVisit(visit);
        }
    }

    @Override
    public void visitRequestFailed(String url) {
        apiManager.executeErrorRequest(url);
    }

    @Override
    public void viewabilityCheckFinished(WeakReference<View> inspectedView) {
        // Runs after every sampling pass; the jsInjectionThread check starts injection only once,
        // on the first pass after the web view is found.
        if (bootstrapData.getMode() == ModeDefinition.PublisherMode && inspectedWebView != null && jsInjectionThread == null) {

            startTagInspection();
        }
    }

    @Override
    public void viewSearchSucceeded(WeakReference<WebView> webViewWeakReference) {
        logsDispatcher.dispatchMessage("viewSearchSucceeded", LogLevel.ERROR);
        if (scheduledViewSearchThread != null) {
            scheduledViewSearchThread.cancel(true);
            scheduledViewSearchThread = null;
            // shutdownNow ends the executor for good, so a later startSearchWebView on the same
            // executor would be rejected.
            viewSearchExecutor.shutdownNow();
        }
        inspectedWebView = webViewWeakReference;
        // In other modes the web view is only recorded here; publisher mode picks it up in
        // viewabilityCheckFinished.
        if(!startedTagInspection && bootstrapData.getMode() == ModeDefinition.AdvertiserMode){
            startedTagInspection = true;
            startTagInspection();
        }

    }

    @Override
    public void viewSearchFailed() {
        logsDispatcher.dispatchMessage("viewSearchFailed", LogLevel.ERROR);
        if (scheduledViewSearchThread != null) {
            scheduledViewSearchThread.cancel(true);
            scheduledViewSearchThread = null;
            // inspectedWebView stays null after a failed search, and tag injection in publisher
            // and advertiser mode waits on it.
            viewSearchExecutor.shutdownNow();
        }
    }
}
