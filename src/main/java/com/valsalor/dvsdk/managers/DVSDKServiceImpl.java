/*
 * Runs a process-wide measurement service that fetches bootstrap configuration and then tracks
 * display ad views and video ads through one flow manager per ad. init builds the shared
 * components once and requests the bootstrap. The bootstrap callbacks either keep the result or
 * retry and fall back to a cached copy. handleBootstrapReturn then passes the data to the managers
 * and schedules a periodic traversal task. That task reports found and gone views back here, and
 * display flow managers are added or stopped to match. The public video calls keep a
 * loaded/started state per adId and forward events to that ad's flow manager, and every public ad
 * call is ignored with a log until bootstrap data exists.
 */
package com.valsalor.dvsdk.managers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.valsalor.dvsdk.DVCallback;
import com.valsalor.dvsdk.DVException;
import com.valsalor.dvsdk.DVSDKInitCallback;
import com.valsalor.dvsdk.LoggerMode;
import com.valsalor.dvsdk.R;
import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.ModeDefinition;
import com.valsalor.dvsdk.entities.ViewWrapper;
import com.valsalor.dvsdk.threads.TraversalThread;
import com.valsalor.dvsdk.threads.TraversalThreadDelegate;
import com.valsalor.dvsdk.threads.ViewabilityThread;
import com.valsalor.dvsdk.utils.BucketsSelector;
import com.valsalor.dvsdk.utils.DisplayBucketsSelectorImpl;
import com.valsalor.dvsdk.utils.FlowStateDefinition;
import com.valsalor.dvsdk.utils.GZipUtil;
import com.valsalor.dvsdk.utils.LayoutTraverserUtil;
import com.valsalor.dvsdk.utils.LayoutTraverserUtilImpl;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.LogsDispatcherImpl;
import com.valsalor.dvsdk.utils.NetworkUtils;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;
import com.valsalor.dvsdk.utils.RequestUrlBuilderImpl;
import com.valsalor.dvsdk.utils.VastFileReader;
import com.valsalor.dvsdk.utils.VideoBucketsSelectorImpl;
import com.valsalor.dvsdk.utils.ViewUtils;
import com.valsalor.dvsdk.utils.ViewUtilsImpl;
import com.google.gson.Gson;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DVSDKServiceImpl implements BootstrapRequestCallback, Application.ActivityLifecycleCallbacks,
        TraversalThreadDelegate {

    /**
     * Failures counted by bootstrapRequestFailed are compared against this: while the count stays
     * below 5 another request is sent, and the fifth failure switches to the cached copy.
     */
    private static final int BOOTSTRAP_MAX_RETRY_COUNT = 5;
    /**
     * Name of the private SharedPreferences file that holds the last successful bootstrap response
     * as Gson JSON under DV_BOOTSTRAP_DATA_KEY.
     */
    private static final String DV_SHARED_PREFERENCES_KEY = "DV_SHARED_PREFERENCES";
    private static final String DV_BOOTSTRAP_DATA_KEY = "DV_BOOTSTRAP_DATA_KEY";

    /**
     * Registered only when init finds the device offline. It unregisters itself on the first
     * connectivity change that finds the device online and fires one bootstrap request then.
     */
    public class NetworkStateReceiver extends BroadcastReceiver {

        /**
         * Uses the application context, not the receiving context, to check connectivity and to
         * unregister, because init registered the receiver on appContext. Clearing
         * networkStateReceiver before sending the request leaves no registered receiver behind
         * once the device is online.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkUtils.isOnline(appContext)) {
                appContext.unregisterReceiver(this);
                networkStateReceiver = null;
                apiManager.executeBootstrapRequest(apiKey, DVSDKServiceImpl.this);
            }
        }
    }

    /**
     * Lazily created singleton; clear() nulls it, so the next getInstance call builds a fresh
     * object with empty maps.
     */
    @SuppressLint("StaticFieldLeak")
    private static DVSDKServiceImpl instance;
    /**
     * Static, so it outlives a single object; init uses it to skip re-creation, and stopTracking
     * resets it through clear().
     */
    private static boolean wasInit = false;
    private static boolean sdkRunning = false; // used on start to know if the sdk was stopped before (if yes -> resume thread)

    /**
     * Application context taken from the Activity given to init; used for receivers, shared
     * preferences, broadcasts and lifecycle registration.
     */
    private Application appContext;
    private WeakReference<Activity> currentActivity;
    /**
     * Held weakly, so the caller must keep its own strong reference or the initFinished
     * notification is skipped after garbage collection.
     */
    private WeakReference<DVSDKInitCallback> initCallback;
    private AudioManager audioManager;
    private long initializedMs; //Time the SDK was initialized
    private WeakReference<View> detectedView = null; //Current player view measured
    private String apiKey;

    /**
     * Counts every bootstrap failure since this object was created and is not reset on success, so
     * once it reaches the limit any later failure goes straight to the cached data.
     */
    private int bootstrapRetryCount;

    private Map<String, Map<String, String>> adVastMap; //Map of Adid -> Vast response map
    private Map<Integer, FlowManager> flowManagers = new HashMap<>(); //Map of measured ad views and their flow managers
    /**
     * Maps adId to the ordinal of a FlowStateDefinition value; it is read back with
     * FlowStateDefinition.fromInteger, so the stored ints depend on the enum order.
     */
    private Map<String, Integer> adidToVideoStateMap;

    //Current dv_bootstrap response for this Api Key
    private BootstrapData bootstrapData;
    /**
     * One display selector and one video selector are built here and shared by every flow manager
     * of that kind.
     */
    private BucketsSelector displayBucketsSelector = new DisplayBucketsSelectorImpl();
    private BucketsSelector videoBucketsSelector = new VideoBucketsSelectorImpl();

    //Components
    private TraversalThread traversalThread;
    /**
     * Built once in init and passed to every ViewabilityThread and flow manager, so all tracked
     * ads share it.
     */
    private ViewabilityManager viewabilityManager;
    private LocationService locationService;
    private APIManager apiManager;
    private RequestManager requestManager;
    private ErrorManagerImpl errorManager;
    private GZipUtil gZipUtil;

    private RequestUrlBuilder requestUrlBuilder;
    private LogsDispatcher logsDispatcher;

    private ViewUtils viewUtils;
    private LayoutTraverserUtil layoutTraverserUtil;

    /**
     * Single-thread scheduler that runs only the traversal task, so traversal runs never overlap
     * each other.
     */
    private ScheduledExecutorService traversalExecutor;
    /**
     * Handle from scheduleAtFixedRate, kept so stopTraversalThread can cancel the periodic
     * traversal.
     */
    private ScheduledFuture scheduledTraversal;

    private NetworkStateReceiver networkStateReceiver;

    /**
     * Private so objects come only from getInstance.
     */
    private DVSDKServiceImpl() {
    }

    /**
     * Same as the three-argument init with no callback; the weak reference then wraps null and
     * initFinished is not called.
     */
    public void init(Context context, String DV_APP_ID) {
        this.init(context, DV_APP_ID, null);
    }

    /**
     * The callback is replaced on every call, even after initialization, so the most recent
     * caller's callback is the one handleBootstrapReturn notifies. Everything else is built only
     * while wasInit is false. The bootstrap request goes out before errorManager and the other
     * components are created, so handleBootstrapReturn relies on the response arriving after init
     * returns. wasInit is set last, so an exception partway through leaves it false.
     */
    public void init(Context context, String DV_APP_ID, DVSDKInitCallback initCallback) {

        this.initCallback = new WeakReference<>(initCallback);

        if (!wasInit) {
            apiKey = DV_APP_ID;

            // An Activity is required because the first current activity, the WebView used for the
            // user agent and the application context all come from it. On any
            // other context this throws, and wasInit stays false.
            if (!(context instanceof Activity)) {
                throw new DVException("Context passed is not the activity context");
            }

            currentActivity = new WeakReference<>((Activity) context);
            appContext = ((Activity) context).getApplication();
            logsDispatcher = new LogsDispatcherImpl(appContext);
            initializedMs = System.currentTimeMillis();
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            adVastMap = new HashMap<>();

            requestUrlBuilder = new RequestUrlBuilderImpl(appContext);
            requestUrlBuilder.fetchAdvertising();
            //Init request manager
            String userAgent = new WebView(context).getSettings().getUserAgentString();
            requestManager = new RequestManagerImpl(appContext, logsDispatcher, requestUrlBuilder, userAgent);
            //Init Api Manager

            apiManager = new APIManagerImpl(appContext, null, initializedMs, requestUrlBuilder, logsDispatcher, requestManager);
            //Bootstrap data request; when offline, wait for connectivity before requesting
            if (NetworkUtils.isOnline(appContext)) {
                apiManager.executeBootstrapRequest(DV_APP_ID, this);
            } else {
                IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                networkStateReceiver = new NetworkStateReceiver();
                appContext.registerReceiver(networkStateReceiver, filter);
            }
            gZipUtil = new GZipUtil();
            errorManager = new ErrorManagerImpl(apiManager, gZipUtil);

            viewUtils = new ViewUtilsImpl();
            layoutTraverserUtil = new LayoutTraverserUtilImpl();

            viewabilityManager = new ViewabilityManagerImpl(viewUtils);

            //Init location service
            locationService = new LocationService(logsDispatcher);
            // Created after any bootstrap request is sent but before a response can start the
            // traversal, since startTraversalThread schedules on this executor.
            traversalExecutor = new ScheduledThreadPoolExecutor(1);
            adidToVideoStateMap = new HashMap<>();

            // Lifecycle callbacks keep currentActivity pointing at the last started Activity and
            // can start traversal once bootstrap data is present.
            appContext.registerActivityLifecycleCallbacks(this);

            wasInit = true;
        }
    }

    /**
     * Creates the singleton on first use; after clear() a new, uninitialized object is returned.
     */
    public static DVSDKServiceImpl getInstance() {
        if (instance == null) {
            instance = new DVSDKServiceImpl();
        }
        return instance;
    }

    /**
     * Resets only the static flags. Components, maps and bootstrap data stay on the old object,
     * which callers may still hold.
     */
    private static void clear() {
        wasInit = false;
        instance = null;
    }

    //region Life Cycle Public APIS

    @SuppressWarnings("unused")
    //Resumes DisplaySDK disabled by @stopTracking
    public void resumeTracking(Context context, String DV_APP_ID, DVSDKInitCallback initCallback) {

        // After stopTracking has cleared wasInit, this re-runs init on the same object, which
        // registers the lifecycle callbacks again and sends a new bootstrap request. Because
        // bootstrapData is still set on this object and sdkRunning was cleared by the stop,
        // traversal is then restarted at once without waiting for the new response. Before the
        // first bootstrap arrives, only init and the log run.
        if (!wasInit) {
            this.init(context, DV_APP_ID, initCallback);
        }

        logsDispatcher.dispatchMessage("resumeTracking call", LogLevel.VERBOSE);

        if (bootstrapData != null) {
            if (!wasInit) {
                this.init(context, DV_APP_ID, initCallback);
            }

            if (!sdkRunning) {
                this.resumeTraversalThread();
            }
        }
    }

    /**
     * Does nothing beyond the log until bootstrap data exists. Otherwise it cancels traversal,
     * stops every flow manager, removes the lifecycle callbacks and clears the static flags, so
     * isInitialized and isRunning both return false afterwards.
     */
    @SuppressWarnings("unused")
    //Disables DisplaySDK until @resumeTracking is called. Stops the traversal thread and flow managers
    public void stopTracking() {

        logsDispatcher.dispatchMessage("stopTracking call", LogLevel.VERBOSE);

        if (bootstrapData != null) {
            if (sdkRunning) {
                this.stopTraversalThread();
            }

            appContext.unregisterActivityLifecycleCallbacks(this);
            clear();
        }
    }

    //endregion

    //region Public DISPLAY APIS

    @SuppressWarnings("unused")
    //Starts tracking the given view object
    public void startMeasuringAd(Activity context, View startView) {

        // Display views are keyed by View.hashCode(), so calling this twice with the same view
        // creates one flow manager while still updating detectedView. Each manager gets three
        // single-thread executors and a total view count of 1, whereas the traversal path uses
        // pools of three threads and the number of views found.
        logsDispatcher.dispatchMessage("startMeasuringAd call", LogLevel.VERBOSE);

        if (bootstrapData != null) {
            if (context == null || startView == null) {
                logsDispatcher.dispatchMessage("Empty Ad ID ", LogLevel.ERROR);
            } else {
                int viewHash = startView.hashCode();
                if (!flowManagers.containsKey(viewHash)) {
                    ScheduledExecutorService viewabilityExecutor = Executors.newSingleThreadScheduledExecutor();
                    ScheduledExecutorService tagExecutor = Executors.newSingleThreadScheduledExecutor();
                    ScheduledExecutorService viewSearchExecutor = Executors.newSingleThreadScheduledExecutor();

                    WeakReference<View> viewWeakReference = new WeakReference<>(startView);
                    ViewWrapper viewWrapper = new ViewWrapper(viewWeakReference, false);
                    BucketsManager bucketsManager = new DisplayBucketsManagerImpl(appContext, bootstrapData, apiManager, displayBucketsSelector, logsDispatcher);
                    ViewabilityThread viewabilityThread = new ViewabilityThread(bootstrapData, new WeakReference<>(context), viewWrapper, apiManager, bucketsManager, viewabilityManager, audioManager, logsDispatcher, errorManager, 1000, null);
                    FlowManager flowManager = new DisplayFlowManagerImpl(appContext, locationService, apiManager, viewabilityThread, bucketsManager, apiKey, bootstrapData, viewabilityExecutor,
                            tagExecutor,viewSearchExecutor, initializedMs, viewWeakReference, new WeakReference<>(context), requestUrlBuilder, displayBucketsSelector,
                            viewabilityManager, logsDispatcher, layoutTraverserUtil, errorManager,
                            1, null);

                    flowManagers.put(viewHash, flowManager);
                    flowManager.load(null);
                }

                detectedView = new WeakReference<>(startView);
            }

        }
    }

    /**
     * Only the most recently started view may be stopped. For example, after startMeasuringAd with
     * view A and then view B, passing A is rejected because detectedView holds B. After a
     * successful stop detectedView is null, so any non-null view passes the check. A view with no
     * flow manager still clears detectedView.
     */
    @SuppressWarnings("unused")
    public void stopMeasuringAd(View stopView) {

        logsDispatcher.dispatchMessage("stopMeasuringAd call", LogLevel.VERBOSE);

        if (bootstrapData != null) {
            if (stopView == null || (detectedView != null && detectedView.get() != stopView)) {
                logsDispatcher.dispatchMessage("Wrong Ad ID ", LogLevel.ERROR);
            } else {
                int viewHash = stopView.hashCode();

                if (flowManagers.containsKey(viewHash)) {
                    FlowManager flowManager = flowManagers.get(viewHash);

                    flowManager.stop();
                    flowManagers.remove(viewHash);
                }

                detectedView = null;
            }
        }

    }

    /**
     * True from the end of a successful init until stopTracking clears it.
     */
    public static boolean isInitialized() {
        return wasInit;
    }
    /**
     * True while the traversal task is scheduled; set by startTraversalThread and cleared by
     * stopTraversalThread.
     */
    public static boolean isRunning() {
        return sdkRunning;
    }

    //endregion

    //region BOOTSTRAP Implementation

    @Override
    @SuppressWarnings("unused")
    public void bootstrapRequestFinished(BootstrapData bootstrapData) {
        // The new data is stored before being cached and distributed, so the JSON written is this
        // response. apply() writes the preferences asynchronously, and handleBootstrapReturn does
        // not wait for it.
        this.bootstrapData = bootstrapData;

        //keep the bootstrap json in the cache
        SharedPreferences.Editor sharedPrefsEditor = appContext.getSharedPreferences(DV_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE).edit();
        Gson gson = new Gson();
        String json = gson.toJson(this.bootstrapData);
        sharedPrefsEditor.putString(DV_BOOTSTRAP_DATA_KEY, json);
        sharedPrefsEditor.apply();

        handleBootstrapReturn();
    }

    /**
     * With a limit of 5, the first four failures each send another request, and the fifth failure
     * reads the cache. If the cache is empty, or Gson yields null, nothing else happens:
     * bootstrapData stays null and every ad call keeps logging an error.
     */
    @Override
    @SuppressWarnings("unused")
    public void bootstrapRequestFailed(String failStr) {

        bootstrapRetryCount++;
        if (bootstrapRetryCount < BOOTSTRAP_MAX_RETRY_COUNT) {
            apiManager.executeBootstrapRequest(apiKey, this);
        } else {
            // check for existing last bootstrap data
            SharedPreferences sharedPrefs = appContext.getSharedPreferences(DV_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
            Gson gson = new Gson();
            String json = sharedPrefs.getString(DV_BOOTSTRAP_DATA_KEY, "");
            if (!json.isEmpty()) {
                logsDispatcher.dispatchMessage("TAKING LAST SUCCESSFUL BOOTSTRAP DATA", LogLevel.DEBUG);

                BootstrapData cachedBootstrapDataFromJson = gson.fromJson(json, BootstrapData.class);
                if (cachedBootstrapDataFromJson != null) {
                    bootstrapData = cachedBootstrapDataFromJson;
                    handleBootstrapReturn();
                }
            } else {
                logsDispatcher.dispatchMessage("NO PREVIOUS BOOTSTRAP DATA - BAILING", LogLevel.DEBUG);
            }
        }
    }


    /**
     * Order matters. The error and API managers get the data before traversal starts, so flow
     * managers created from traversal results find it already set. The local broadcast named
     * bootstrap_received tells receivers in this process that configuration is available. This
     * runs on every success or cache fallback, but startTraversalThread returns early when
     * traversal is already scheduled.
     */
    private void handleBootstrapReturn() {
        //Set bootstrap reference to other managers
        errorManager.setBootstrapData(bootstrapData);
        apiManager.setBootstrapData(bootstrapData);

        //Notify bootstrap received for cross apps
        Intent localIntent = new Intent("bootstrap_received");

        // Broadcast LoadEvents to all local receivers
        //noinspection ConstantConditions
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(localIntent);

        if (requestManager != null) {
            requestManager.setBootstrapReceived();
        }
        //Start Traversal
        this.startTraversalThread();

        if (initCallback != null && initCallback.get() != null) {
            // Called on every successful or cached bootstrap. It can run again if another
            // bootstrap request is sent.
            initCallback.get().initFinished();
        }
    }

    //endregion

    //region MAIN Traversal implementation
    private void startTraversalThread() {

        // Guarded by sdkRunning, so repeated calls from bootstrap returns and activity starts
        // schedule only one periodic task. The traversal thread object is reused across stop and
        // start. The first run is immediate, and later runs follow at the bootstrap traversal
        // interval in milliseconds. The activity is pushed only when this guard passes.
        if (!sdkRunning) {
            if (traversalThread == null) {
                traversalThread = new TraversalThread(bootstrapData, this, errorManager, logsDispatcher, layoutTraverserUtil);
            }

            if (currentActivity != null && currentActivity.get() != null) {
                traversalThread.setCurrentActivity(currentActivity);
            }

            scheduledTraversal = traversalExecutor.scheduleAtFixedRate(traversalThread, 0, bootstrapData.getTraversalInterval(), TimeUnit.MILLISECONDS);

            sdkRunning = true;
        }
    }

    /**
     * Restarts traversal only while initialized. Callers check sdkRunning themselves before
     * calling.
     */
    private void resumeTraversalThread() {
        if (wasInit) {
            this.startTraversalThread();
        }
    }

    /**
     * Needs both a created traversal thread and bootstrap data; if either is missing, sdkRunning
     * is left unchanged. Flow managers are stopped but kept in the map.
     */
    private void stopTraversalThread() {

        if (traversalThread != null && bootstrapData != null) {
            if (scheduledTraversal != null) {
                scheduledTraversal.cancel(true);
            }

            stopFlowManagers();

            sdkRunning = false;
        }
    }

    /**
     * Calls stop on each flow manager, display and video alike, since both kinds share the map.
     */
    private void stopFlowManagers() {

        if (flowManagers != null) {
            //Stop all flow managers
            for (Map.Entry<Integer, FlowManager> entry : flowManagers.entrySet()) {
                FlowManager fm = entry.getValue();
                fm.stop();
            }
        }

    }

    //Traversal thread returned with list of found webViews/IFrames
    @Override
    public void traversalThreadReturnedWithAdViews(Map<Integer, ViewWrapper> foundViews, WeakReference<Activity> originalActivityReference, ArrayList<Integer> goneWebViews) {

        // Gone views are removed before found views are processed, so a view reported as gone
        // drops its manager first. Each found view not already keyed by its hashCode gets a new
        // display flow manager using the activity the traversal ran against. The total passed to
        // each new manager is the size of the whole found set, for example 3 when three ad views
        // were found in one pass, even if two of them already had managers.
        for (Integer viewHash : goneWebViews) {
            FlowManager flowManager = flowManagers.get(viewHash);
            flowManager.stop();

            flowManagers.remove(viewHash);
        }

        for (ViewWrapper viewWrapper : foundViews.values()) {
            WeakReference<View> viewRef = viewWrapper.getView();
            int viewHash = viewRef.get().hashCode();

            if (!flowManagers.containsKey(viewHash)) {

                ScheduledExecutorService viewabilityExecutor = new ScheduledThreadPoolExecutor(3);
                ScheduledExecutorService tagExecutor = new ScheduledThreadPoolExecutor(3);
                ScheduledExecutorService viewSearchExecutor = new ScheduledThreadPoolExecutor(3);

                BucketsManager bucketsManager = new DisplayBucketsManagerImpl(appContext, bootstrapData, apiManager, displayBucketsSelector, logsDispatcher);
                ViewabilityThread viewabilityThread = new ViewabilityThread(bootstrapData, originalActivityReference, viewWrapper, apiManager, bucketsManager, viewabilityManager, audioManager, logsDispatcher, errorManager, 1000, null);
                FlowManager flowManager = new DisplayFlowManagerImpl(appContext, locationService, apiManager, viewabilityThread, bucketsManager, apiKey, bootstrapData,
                        viewabilityExecutor,tagExecutor, viewSearchExecutor,
                        initializedMs, viewRef, originalActivityReference, requestUrlBuilder, displayBucketsSelector,
                        viewabilityManager, logsDispatcher, layoutTraverserUtil,
                        errorManager, foundViews.size(), null);

                flowManagers.put(viewHash, flowManager);
                flowManager.load(null);
            }
        }
    }

    //endregion

    @SuppressWarnings("unused")
    public static void setLoggerMode(LoggerMode loggerMode) {
        // Static, so the logging mode can be set before or without init.
        LogsDispatcherImpl.setLoggerMode(loggerMode);
    }

    /**
     * Prefixes the string resource dv_sdk_version with "ver".
     */
    @SuppressWarnings("unused")
    public static String getVersion(Context context) {
        return "ver" + context.getString(R.string.dv_sdk_version);
    }

    /**
     * Left empty; only the started callback is used among the lifecycle callbacks.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    /**
     * Logs at error level under the tag DV, then records the started Activity weakly. If bootstrap
     * data exists and traversal is not scheduled, traversal starts with this activity. While
     * traversal is running, only currentActivity changes here.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        Log.e("DV", " onActivityStarted " + activity.getClass().getSimpleName());
        currentActivity = new WeakReference<>(activity);
        if (bootstrapData != null) {
            this.startTraversalThread();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    //region Video Public APIS
    public void adLoaded(DVCallback callback, View videoView, InputStream vastIS, String adId) {

        // The state is recorded before the existing-manager check, so a repeated adLoaded for an
        // adId that already has a flow manager sets its state back to loaded without building a
        // new manager. VAST parameters are parsed only in AdvertiserMode with a non-null stream.
        // Without them DV_TAG resolves to an empty string, the method returns with the state
        // recorded but no flow manager, and later calls for that adId fail the existence check.
        logsDispatcher.dispatchMessage("adLoaded call adid " + adId, LogLevel.VERBOSE);

        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adId)) {

            if (vastIS != null && bootstrapData.getMode() == ModeDefinition.AdvertiserMode) {
                Map<String, String> vastParamsMap = VastFileReader.GetVastUrlParams(vastIS);
                adVastMap.put(adId, vastParamsMap);
            }

            //Update state for adview
            adidToVideoStateMap.put(adId, FlowStateDefinition.adLoadedDef.ordinal());

            // Video flow managers share the flowManagers map with display views but are keyed by
            // the adId string's hashCode rather than a view's.
            int viewHash = adId.hashCode();

            if (assertExistingFlowManager(adId)) {
                return;
            }

            ScheduledThreadPoolExecutor viewabilityExecutor = new ScheduledThreadPoolExecutor(3);

            WeakReference<View> viewWeakReference = new WeakReference<>(videoView);

            //adLoaded - Check if Schema is DV
            String tag = getParamsForEvent(adId, "DV_TAG");

            if (tag == null || tag.isEmpty()) {

                logsDispatcher.dispatchMessage("DV tag was not found in VAST", LogLevel.VERBOSE);
                return;
            }

            VideoFlowManagerImpl flowManager = new VideoFlowManagerImpl(appContext, locationService, apiManager,
                    apiKey, bootstrapData, viewabilityExecutor, initializedMs, viewWeakReference, currentActivity,
                    requestUrlBuilder, videoBucketsSelector, viewabilityManager, logsDispatcher,
                    layoutTraverserUtil, errorManager,
                    1, adId);

            flowManagers.put(viewHash, flowManager);

            // The callback is registered with the request manager under the adId before load, so
            // responses triggered by load can reach it.
            requestManager.setDVCallback(adId, callback);

            String vastParams = this.getParamsForEvent(adId, "start");

            //Start Flow manager
            flowManager.load(vastParams);

        }
    }

    /**
     * Allowed only while the adId is in the loaded state. It moves the ad to started, builds a
     * video buckets manager and viewability thread bound to currentActivity, and hands them to the
     * existing flow manager before start. It passes 2000 where the display paths pass 1000.
     */
    public void adStarted(View videoView, String adid) {

        logsDispatcher.dispatchMessage("adStarted call", LogLevel.VERBOSE);

        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adid)
                && assertNonEmptyPlayerView(videoView) && assertExistingFlowManager(adid)
                && assertAdidToVideoStateMap(adid) && assertAdIdHasLoaded(adid)) {

            // State changes to started before the flow manager starts, so the pause, quartile,
            // complete and stop checks accept later calls even if start fails.
            adidToVideoStateMap.put(adid, FlowStateDefinition.adStartedDef.ordinal());

            FlowManager flowManager = flowManagers.get(adid.hashCode());
            WeakReference<View> viewRef = new WeakReference<>(videoView);
            ViewWrapper viewWrapper = new ViewWrapper(viewRef, false);
            BucketsManager bucketsManager = new VideoBucketsManagerImpl(currentActivity, bootstrapData, apiManager, videoBucketsSelector, logsDispatcher);
            ViewabilityThread viewabilityThread = new ViewabilityThread(bootstrapData,
                    currentActivity, viewWrapper, apiManager, bucketsManager, viewabilityManager,
                    audioManager, logsDispatcher, errorManager,
                    2000, adid);

            flowManager.setViewabilityThread(viewabilityThread);
            flowManager.setBucketsManager(bucketsManager);

            String vastParams = this.getParamsForEvent(adid, "start");

            flowManager.start(videoView, vastParams);
        }
    }

    /**
     * Requires the started state; it stops the flow manager and removes both the manager and the
     * state, so any later event for this adId fails the existence check until adLoaded runs again.
     */
    public void adStopped(String adid) {

        logsDispatcher.dispatchMessage("adStopped call", LogLevel.VERBOSE);

        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adid) &&
                assertExistingFlowManager(adid) && assertAdidToVideoStateMap(adid) &&
                assertAdIdHasStarted(adid)) {

            int viewedAdHash = adid.hashCode();
            FlowManager flowManager = flowManagers.get(viewedAdHash);

            flowManager.stop();
            flowManagers.remove(viewedAdHash);
            adidToVideoStateMap.remove(adid);
        }
    }

    //Send dynamic video event to my wrapper with dynamic params
    public void adVideoEvent(String eventName, Dictionary params, String adid) {

        // Checks only bootstrap, adId and manager existence, not the loaded or started state; the
        // params are passed unchanged with the adId hash as the key.
        logsDispatcher.dispatchMessage("adVideoEvent call", LogLevel.VERBOSE);

        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adid) && assertExistingFlowManager(adid)) {
            apiManager.executeVideoRequest(adid.hashCode(), params);
        }
    }

    /**
     * Accepted only while the state is loaded, so an impression reported after adStarted is
     * rejected with a debug log.
     */
    public void adImpression(String adid) {

        logsDispatcher.dispatchMessage("adImpression call", LogLevel.VERBOSE);

        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adid) && assertExistingFlowManager(adid)
                && assertAdidToVideoStateMap(adid) && assertAdIdHasLoaded(adid)) {

            FlowManager flowManager = flowManagers.get(adid.hashCode());
            flowManager.adImpression();
        }
    }

    /**
     * Needs no loaded or started state; forwards to the flow manager whenever one exists.
     */
    public void adLinearChange(String adid) {

        logsDispatcher.dispatchMessage("adLinearChange call", LogLevel.VERBOSE);

        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adid) && assertExistingFlowManager(adid)) {

            FlowManager flowManager = flowManagers.get(adid.hashCode());
            flowManager.linearChange();
        }
    }

    /**
     * Pause does not change the stored state, which stays started, so resume, quartile and
     * complete calls keep passing the started check.
     */
    public void adPaused(String adid) {

        logsDispatcher.dispatchMessage("adPaused call", LogLevel.VERBOSE);

        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adid)
                && assertExistingFlowManager(adid) && assertAdidToVideoStateMap(adid)
                && assertAdIdHasStarted(adid)) {

            String vastParams = this.getParamsForEvent(adid, "pause");

            FlowManager flowManager = flowManagers.get(adid.hashCode());
            flowManager.paused(vastParams);
        }
    }

    /**
     * Unlike the other calls, the adId is not checked for emptiness here; a null adId would reach
     * hashCode in the manager check. The flow manager's current buckets manager is reused when
     * present and a video one is created only if it is null. A fresh viewability thread bound to
     * the given view and currentActivity is installed before resumed is called.
     */
    public void adResumed(View videoView, String adid) {

        logsDispatcher.dispatchMessage("adResumed call", LogLevel.VERBOSE);

        if (assertNonEmptyBootstrap() && assertExistingFlowManager(adid)
                && assertAdidToVideoStateMap(adid) && assertAdIdHasStarted(adid)) {

            WeakReference<View> viewRef = new WeakReference<View>(videoView);
            ViewWrapper viewWrapper = new ViewWrapper(viewRef, false);

            int viewedAdHash = adid.hashCode();
            BucketsManager bucketsManager = flowManagers.get(viewedAdHash).getBucketsManager();

            if (bucketsManager == null) {
                bucketsManager = new VideoBucketsManagerImpl(currentActivity, bootstrapData, apiManager, videoBucketsSelector, logsDispatcher);
            }

            ViewabilityThread viewabilityThread = new ViewabilityThread(bootstrapData,
                    currentActivity, viewWrapper, apiManager, bucketsManager, viewabilityManager,
                    audioManager, logsDispatcher, errorManager,
                    2000, adid);


            flowManagers.get(viewedAdHash).setViewabilityThread(viewabilityThread);
            flowManagers.get(viewedAdHash).setBucketsManager(bucketsManager);
            flowManagers.get(viewedAdHash).resumed();
        }
    }

    /**
     * Needs only an existing flow manager; the mute VAST URL parameters, or an empty string, go to
     * the manager.
     */
    public void adMute(String adid) {

        logsDispatcher.dispatchMessage("adMute call", LogLevel.VERBOSE);

        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adid) && assertExistingFlowManager(adid)) {

            String vastParams = this.getParamsForEvent(adid, "mute");

            FlowManager flowManager = flowManagers.get(adid.hashCode());
            flowManager.mute(vastParams);
        }
    }

    public void adPlaying(String adid) {

        logsDispatcher.dispatchMessage("adPlaying call", LogLevel.VERBOSE);

        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adid) && assertExistingFlowManager(adid)) {

        }
    }

    /**
     * Each quartile call needs the started state and passes the VAST parameters stored under its
     * event key, here firstQuartile.
     */
    public void adVideoFirstQuartile(String adid) {

        logsDispatcher.dispatchMessage("adVideoFirstQuartile call", LogLevel.VERBOSE);

        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adid) && assertExistingFlowManager(adid)
                && assertAdidToVideoStateMap(adid) && assertAdIdHasStarted(adid)) {

            String vastParams = this.getParamsForEvent(adid, "firstQuartile");

            FlowManager flowManager = flowManagers.get(adid.hashCode());
            flowManager.firstQuartile(vastParams);
        }
    }

    /**
     * Same checks as the first quartile; the VAST parameters come from the midpoint key.
     */
    public void adVideoMidpoint(String adid) {

        logsDispatcher.dispatchMessage("adVideoMidpoint call", LogLevel.VERBOSE);

        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adid) && assertExistingFlowManager(adid)
                && assertAdidToVideoStateMap(adid) && assertAdIdHasStarted(adid)) {

            String vastParams = this.getParamsForEvent(adid, "midpoint");

            FlowManager flowManager = flowManagers.get(adid.hashCode());
            flowManager.midpoint(vastParams);
        }
    }

    /**
     * Same checks as the other quartiles; the VAST parameters come from the thirdQuartile key.
     */
    public void adVideoThirdQuartile(String adid) {

        logsDispatcher.dispatchMessage("adVideoThirdQuartile call", LogLevel.VERBOSE);

        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adid) && assertExistingFlowManager(adid)
                && assertAdidToVideoStateMap(adid) && assertAdIdHasStarted(adid)) {

            String vastParams = this.getParamsForEvent(adid, "thirdQuartile");

            FlowManager flowManager = flowManagers.get(adid.hashCode());
            flowManager.thirdQuartile(vastParams);
        }
    }

    /**
     * Reports completion and then calls adStopped. The state is still started at that point, so
     * adStopped's checks pass and the manager and state are removed.
     */
    public void adVideoComplete(String adid) {

        logsDispatcher.dispatchMessage("adVideoComplete call", LogLevel.VERBOSE);

        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adid) && assertExistingFlowManager(adid)
                && assertAdidToVideoStateMap(adid) && assertAdIdHasStarted(adid)) {

            String vastParams = this.getParamsForEvent(adid, "complete");

            FlowManager flowManager = flowManagers.get(adid.hashCode());
            flowManager.complete(vastParams);

            this.adStopped(adid);
        }
    }

    /**
     * Needs only an existing flow manager; no VAST parameters are attached.
     */
    public void adVolumeChange(String adid) {

        logsDispatcher.dispatchMessage("adVolumeChange call", LogLevel.VERBOSE);

        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adid) && assertExistingFlowManager(adid)) {

            FlowManager flowManager = flowManagers.get(adid.hashCode());
            flowManager.volumeChange();
        }
    }

    /**
     * Same checks as adVolumeChange; forwards a duration change with no parameters.
     */
    public void adDurationChange(String adid) {

        logsDispatcher.dispatchMessage("adDurationChange call", LogLevel.VERBOSE);

        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adid) && assertExistingFlowManager(adid)) {

            FlowManager flowManager = flowManagers.get(adid.hashCode());
            flowManager.durationChange();
        }
    }

    /**
     * Returns an empty string when the adId has no parsed VAST map or the map lacks the event key;
     * otherwise returns the stored value for that key.
     */
    private String getParamsForEvent(String adid, String eventType) {
        String result = "";

        if (adVastMap != null && adVastMap.containsKey(adid)) {
            Map<String, String> vastParamsMap = adVastMap.get(adid);
            if (vastParamsMap.containsKey(eventType)) {
                result = vastParamsMap.get(eventType);
            }
        }

        return result;
    }
    //endregion

    //region private assertions

    private boolean assertNonEmptyAdid(String adid) {
        // Null and empty adIds both fail and are logged at error level.
        boolean result = true;

        if (adid == null || adid.isEmpty()) {
            logsDispatcher.dispatchMessage("Empty AdId passed", LogLevel.ERROR);
            result = false;
        }

        return result;
    }

    /**
     * Gates every video call, because flow managers and buckets managers are built from
     * bootstrapData.
     */
    private boolean assertNonEmptyBootstrap() {
        boolean result = true;

        if (bootstrapData == null) {
            logsDispatcher.dispatchMessage("Ad actions called before SDK initialization finished", LogLevel.ERROR);
            result = false;
        }

        return result;
    }

    private boolean assertNonEmptyPlayerView(View videoView) {
        boolean result = true;

        if (videoView == null) {
            logsDispatcher.dispatchMessage("Empty player view passed", LogLevel.ERROR);
            result = false;
        }

        return result;
    }

    /**
     * Calls hashCode on the adId, so callers run assertNonEmptyAdid first to keep null out.
     */
    private boolean assertExistingFlowManager(String adid) {
        boolean result = true;

        int viewedAdHash = adid.hashCode();


        if (!flowManagers.containsKey(viewedAdHash)) {
            logsDispatcher.dispatchMessage("No video found for this AdId: " + adid, LogLevel.DEBUG);
            result = false;
        }

        return result;
    }

    /**
     * Placed before the loaded or started checks in each condition; short-circuit evaluation means
     * those checks only run when a state entry exists.
     */
    private boolean assertAdidToVideoStateMap(String adid) {
        boolean result = true;


        if (!adidToVideoStateMap.containsKey(adid)) {
            logsDispatcher.dispatchMessage("No state for this AdId: " + adid, LogLevel.DEBUG);
            result = false;
        }

        return result;
    }

    /**
     * Compares the stored ordinal converted back through FlowStateDefinition.fromInteger; any
     * state other than loaded, including started, fails.
     */
    private boolean assertAdIdHasLoaded(String adid) {
        boolean result = true;

        if (FlowStateDefinition.fromInteger(adidToVideoStateMap.get(adid)) != FlowStateDefinition.adLoadedDef) {
            logsDispatcher.dispatchMessage("Ad associated to AdId " + adid + " was not loaded yet", LogLevel.DEBUG);

            result = false;
        }

        return result;
    }

    /**
     * Passes only while the stored state is started, which adStarted sets and adLoaded overwrites
     * back to loaded.
     */
    private boolean assertAdIdHasStarted(String adid) {
        boolean result = true;

        if (FlowStateDefinition.fromInteger(adidToVideoStateMap.get(adid)) != FlowStateDefinition.adStartedDef) {
            logsDispatcher.dispatchMessage("Ad associated to AdId " + adid + " was not started yet", LogLevel.DEBUG);

            result = false;
        }

        return result;
    }

    //endregion
}
