/*
 * Runs as a sticky background service that, once the SDK is on, reads the limited-ad-tracking
 * (LAT) state and then builds the location proxy, the payload manager, the attribution handler and
 * the optional swirl and elnotec handlers. After building them it fetches remote configuration and
 * schedules the next fetch. Commands arrive as intents through onStartCommand and are accepted
 * only when their "sign" extra names an allowed sender. Each accepted command is routed to the
 * component that owns its action. Shared fields (latEnabled, locationsEnabled, appInBackground,
 * partnerKeyword, noStoredConfig) decide whether the attribution handler exists, and each change
 * path re-evaluates them: a LAT change, a permission result, a provider change or a new
 * configuration. setAppInBackground switches sessions, deferred delivery and the periodic LAT
 * refresh when the app moves between foreground and background.
 */
package com.garrotor.advert.adattribution;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.elnotec.sdk.ELNOTECEngine;
import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.AdView;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.VerveHandler;
import com.garrotor.advert.configuration.Configuration;
import com.garrotor.advert.configuration.ConfigurationRequest;
import com.garrotor.advert.configuration.ConfigurationResult;
import com.garrotor.advert.configuration.ElnotecConfig;
import com.garrotor.advert.configuration.SwirlConfig;
import com.garrotor.advert.internal.DeviceIdUtils;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.internal.WakeLockManager;
import com.garrotor.advert.location.LocationListener;
import com.garrotor.advert.location.LocationProxy;
import com.garrotor.advert.payload.LatInfo;
import com.garrotor.advert.payload.PayloadManager;
import com.garrotor.advert.permissions.Permission;
import com.garrotor.advert.permissions.PermissionHelper;
import com.garrotor.advert.elnotec.ElnotecHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Includes components related to the advertiser attribution:
 * geofence and beacon monitoring, payload collection and delivery,
 * Swirl and Elnotec.
 */
public final class VerveSupportService extends Service {

    /**
     * handleIntent matches these against the intent action. Any action it does not name
     * explicitly, such as the three geofence actions, falls through to
     * adAttributionManager.handleAction.
     */
    public static final String ACTION_START_SUPPORT_SERVICE = "start_support_service";
    public static final String ACTION_GEOFENCE_SORT_REQUEST = "geofence_sort_request";
    public static final String ACTION_GEOFENCE_QUERY_REQUEST = "geofence_query_request";
    public static final String ACTION_GEOFENCE_DISPATCH_EVENTS_REQUEST = "geofence_dispatch_events_request";
    public static final String ACTION_START_COLLECT = "start_collect";
    public static final String ACTION_START_DELIVER = "start_deliver";
    public static final String ACTION_REQUEST_CONFIGURATION = "request_configuration";
    public static final String ACTION_REINIT_ADV_ATTRIBUTION = "reinit_adv_attribution";
    public static final String ACTION_START_LOCATION_REQUEST = "start_location_request";
    public static final String ACTION_START_SWIRL = "start_swirl";
    public static final String ACTION_STOP_SERVICE = "stop_service";

    public static final String PARTNER_KEYWORD = "verve_sdk_partner_keyword";
    /**
     * Extra key read by handleIntent for ACTION_START_COLLECT; its value is passed to
     * payloadManager.startCollect.
     */
    public static final String COLLECT_NAME = "collect_name";
    /**
     * The permission receiver matches this code, and a granted result makes it load or create the
     * advertising id.
     */
    public static final int REQUEST_STORAGE_PERMISSIONS_DEVICEUTILS_CODE = 60001;
    public static final int REQUEST_STORAGE_PERMISSIONS_MRAID_CODE = 60002;
    public static final int REQUEST_STORAGE_PERMISSIONS_SHARE_CODE = 60003;

    static final String GEOFENCE_MONITORING_KEY = "verve_sdk_geofence_monitoring";
    static final String IBEACON_MONITORING_KEY = "verve_sdk_ibeacon_monitoring";
    /**
     * Used as a resource name in startSupportComponents to fill resourceAccuracyLimit, with -1
     * when the resource is absent.
     */
    static final String LOCATION_ACCURACY_LIMIT_KEY = "verve_sdk_location_accuracy_limit";

    // refresh every 30 minutes
    private static final int BACKGROUND_REFRESH_DELAY_MS = 30 * 60 * 1000;

    // deliver data after going to background with a delay
    private static final int DELIVER_DELAY_MS = 30 * 1000;

    // location permission
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 60000;

    // location permission request debounce - once per second
    private static final int PERMISSION_REQUEST_DEBOUNCE_MS = 1000;

    /**
     * Filled in onCreate with five class names, and setPartnerKeywordInternal may append app
     * senders. handleIntent ignores any intent whose "sign" extra is not in this list, including
     * stop requests.
     */
    private ArrayList<String> allowedSenders = new ArrayList<String>();
    /**
     * Static so that isRunning can read it without an instance. It becomes true only on an
     * ACTION_START_SUPPORT_SERVICE from an allowed sender, and startSupportComponents and
     * onDestroy reset it. While it is false, every other action is ignored.
     */
    private static boolean started = false;

    private LocationProxy locationProxy;
    private PayloadManager payloadManager;
    private String partnerKeyword;
    private AdvAttributionHandler adAttributionManager;
    private ProvidersChangedReceiver providersChangedReceiver;
    private BroadcastReceiver permissionReceiver;
    private VerveHandler providersChangedHandler;
    /**
     * Handle returned by ScheduleHelper.scheduleEvent, passed back into the next scheduleEvent
     * call.
     */
    private PendingIntent configRequestIntent;
    /**
     * Guards refreshLatInfo so that at most one LatChecker check started from that path is
     * outstanding.
     */
    private boolean latCheckInProgress;
    private SwirlScheduler swirlHandler;
    private ElnotecHandler elnotecHandler;

    /**
     * Non-null only while a request is in flight. The callback, cancelConfigurationRequest and
     * onDestroy set it back to null.
     */
    private ConfigurationRequest configurationRequest;
  
    /**
     * String form of the last LAT info applied. onLatInfoChanged compares against it to skip
     * repeated identical results.
     */
    private String lastLatInfo;
    /**
     * Last LAT state applied through handleLatState. The attribution handler is only kept while
     * this is false and location access exists.
     */
    private boolean latEnabled;
    /**
     * Set by a debug binding or by setPartnerKeywordInternal. Combined with noStoredConfig, it
     * makes attribution read AdvAttributionSettings instead of the configuration flags.
     */
    private boolean partnerFromApp;
    /**
     * Cleared when a configuration succeeds or a stored one is found; set only in
     * reinitAdAttribution when none is stored.
     */
    private boolean noStoredConfig;
    /**
     * Set only through a debug binding and never cleared in this class. While set,
     * requestConfiguration makes no network call.
     */
    private boolean debugMode;

    /**
     * Set when a deliver command arrives while the app is in the foreground; flushPendingDelivery
     * runs the delivery later.
     */
    private boolean deliverPending;
    /**
     * Starts true, so components created before any binder call are built in background mode.
     */
    private boolean appInBackground = true;
    /**
     * Seconds-since-epoch string while in the foreground and "0" in the background. It stays null
     * until the first foreground/background transition.
     */
    private String sessionId;
    private LatRefreshHandler backgroundRefreshHandler;

    /**
     * Timestamp of the last permission result; together with permissionRequestPending it throttles
     * location permission prompts.
     */
    private long lastPermissionRequestTime;
    private boolean permissionRequestPending;

    /**
     * Cached device location switch, refreshed in onCreate, on permission results and after
     * provider changes settle.
     */
    private boolean locationsEnabled;

    /**
     * Read from the "Admin" preferences at startup; each new ConfigurationRequest is built with
     * it.
     */
    private String diagnosticsEndpoint;

    /**
     * -1 means unset; both limits are combined in getLocationAccuracyLimit.
     */
    private static int configAccuracyLimit = -1;
    private static int resourceAccuracyLimit = -1;

    public static boolean isRunning() {
        return started;
    }

    /**
     * The configuration limit wins over the resource limit, and -1 is returned when neither is
     * set. For example, config -1 and resource 50 gives 50, config 0 and resource 50 gives 0, and
     * both -1 gives -1.
     */
    public static int getLocationAccuracyLimit() {
        int result = -1;
        if (configAccuracyLimit >= 0 || resourceAccuracyLimit >= 0) {
            if (configAccuracyLimit > -1) {
                // take config value
                result = configAccuracyLimit;
            } else if (resourceAccuracyLimit > -1) {
                // take res value
                result = resourceAccuracyLimit;
            }
        }
        return result;
    }

    /**
     * Picks the binder from the bind intent's extras, and any other bind receives null. A debug
     * binding also sets partnerFromApp and debugMode, and both stay set for the life of the
     * service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        AppStateBinder binder = null;

        if (intent.getBooleanExtra("VerveAdSDK", false)) {
            binder = new AppStateBinder(this);
        } else if (intent.getBooleanExtra("debugmode", false)) {
            partnerFromApp = true;
            debugMode = true;
            binder = new VerveSupportServiceBinder(this);
        }

        return binder;
    }

    /**
     * Forwards to runQuery with lock id 0, and does nothing before the handler exists or while LAT
     * or missing access keeps it null.
     */
    void pauseAttribution() {

        if (adAttributionManager != null) {
            adAttributionManager.runQuery(0);
        }
    }

    /**
     * Forwards to runDispatchTask with lock id 0 under the same null rule as pauseAttribution.
     */
    void resumeAttribution() {
        if (adAttributionManager != null) {
            adAttributionManager.runDispatchTask(0);
        }
    }

    /**
     * Internal service methods
     */

    @Override
    public void onCreate() {
        super.onCreate();
        AdSdkLogger
                .logDebug("VerveSupportService: onCreate");
        // The sender list is filled here because onCreate runs before the first onStartCommand, so
        // the first intent is already checked against it.
        allowedSenders.add(ScheduleHelper.class.getCanonicalName());
        allowedSenders.add(VerveSupportReceiver.class.getCanonicalName());
        allowedSenders.add(AdView.class.getCanonicalName());
        allowedSenders.add(VerveAdSDK.class.getCanonicalName());
        allowedSenders.add(WakeLockManager.class.getCanonicalName());

        locationsEnabled = Utils.isLocationsEnabled(this);

        // If instance() throws, the catch branch runs auto-initialization, but only when
        // isInitialized reports true. The stored partner keyword and on/off state are used, and
        // the components start in the listener. Otherwise nothing starts until a later intent.
        try {
            VerveAdSDK.instance();
            startSupportComponents();
        } catch (Exception ex) {
            if (VerveAdSDK.isInitialized(this)) {
                Log.d("VerveAdSDK", "VerveSupportService - performing auto initialization...");
                String partnerKeyword = SupportServiceUtils.getPartnerKeyword(this);
                VerveAdSDK.initialize(getApplication(), partnerKeyword, VerveAdSDK.isOn(this) ? 1 : 0,
                        new VerveAdSDK.InitializationListener() {
                            @Override
                            public void onInitialized(VerveAdSDK verveAdSDK) {
                                startSupportComponents();
                            }
                        });
            }
        }
    }

    /**
     * Stops the service when the SDK is off. Otherwise it registers the permission receiver,
     * reloads the endpoint and accuracy resource, reads the partner keyword, and waits for an
     * asynchronous LAT check before building components.
     */
    private void startSupportComponents() {

        if (VerveAdSDK.isOn(this)) {

            if (SupportServiceUtils.isGooglePlayUpdateRequired(this)) {
                // show toast on main thread
                new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(VerveSupportService.this, "Please update your google play services!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            registerPermissionReceiver();

            diagnosticsEndpoint = getDiagnosticsConfigEndpoint();

            // Cleared so that the next ACTION_START_SUPPORT_SERVICE intent marks the service as
            // started again.
            started = false;

            //reload resource value
            resourceAccuracyLimit = Utils.getResInteger(this, LOCATION_ACCURACY_LIMIT_KEY, -1);

            partnerKeyword = SupportServiceUtils.getPartnerKeyword(this);
            AdSdkLogger.logDebug("VerveSupportService - Partner keyword: " + partnerKeyword);

            // Components are created only when LAT info arrives, and the configuration fetch
            // follows that. Until then locationProxy, payloadManager and the other handlers are
            // null, which the null checks across this class allow for.
            new LatChecker().check(this, new LatChecker.LatCheckerListener() {
                @Override
                public void onLatInfoReceived(LatInfo latInfo) {
                    lastLatInfo = latInfo.toString();
                    initComponents(latInfo);
                    refreshConfiguration();
                }
            });
        } else {
            stopSelf();
        }
    }

    /**
     * Both the device location switch and an app location permission are required; either one
     * missing disables attribution.
     */
    private boolean hasLocationAccess() {
        return locationsEnabled
                && PermissionHelper.hasLocationPermission(this);
    }

    /**
     * Only on API 23 and above, where runtime permissions apply. The null check keeps repeated
     * calls from registering a second receiver on the local broadcast.
     */
    private void registerPermissionReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionReceiver == null) {
                permissionReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The default of 0 matches none of the handled request codes, so a
                        // broadcast without a code does nothing beyond the log line.
                        final int requestCode = intent.getIntExtra("RequestPermissionActivity.BroadCast.RequestCode", 0);
                        boolean result = intent.getBooleanExtra("RequestPermissionActivity.BroadCast.Result", false);
                        boolean isLocationPermission = (requestCode == LOCATION_PERMISSION_REQUEST_CODE);
                        Logger.logInfo("VerveSupportService - " + (isLocationPermission? "location permission request " : "storage permission request ") + (result? "granted." : "denied."));
                        if (isLocationPermission) {
                            locationsEnabled = Utils.isLocationsEnabled(context);
                            LatInfo latInfo = LatChecker.readLatInfo(context);

                            if (result) {
                                Configuration configuration = loadConfiguration(context);

                                if (locationProxy != null) {
                                    locationProxy.reInit(configuration.getLocationConfig(), configuration.getBatteryConfig().getLowThresholdPercentage());
                                }

                                // Elnotec needs fine location. A running engine only has location
                                // activated, while a stopped one is started fresh with the stored
                                // device id.
                                if (elnotecHandler != null && PermissionHelper.hasFINEPermission(context)) {
                                    if (ELNOTECEngine.isELNOTECEngineRunning()) {
                                        elnotecHandler.activateLocation();
                                    } else {
                                        startElnotec(configuration.getElnotecConfig(), latInfo != null ? latInfo.deviceId : null);

                                    }
                                }
                            }

                            // Runs on both grant and denial, so the attribution handler is created
                            // or destroyed to match the new access.
                            updateAdAttribution(latInfo, hasLocationAccess());
                            // The debounce timestamp is taken when the result arrives, not when
                            // the prompt is shown; clearing the pending flag lets
                            // setAppInBackground prompt again.
                            lastPermissionRequestTime = System.currentTimeMillis();
                            permissionRequestPending = false;
                        } else if (requestCode == REQUEST_STORAGE_PERMISSIONS_DEVICEUTILS_CODE && result) {
                            DeviceIdUtils deviceIdUtils = new DeviceIdUtils();

                            // Creates or loads the advertising id in the "verveapi" preferences
                            // once storage access is granted.
                            deviceIdUtils.loadOrCreateVerveAdvertisingId(context, context.getSharedPreferences("verveapi", 0), true);
                        }
                    }
                };
                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(permissionReceiver, new IntentFilter("RequestPermissionActivity.Broadcast"));
            }
        }

    }

    /**
     * Calls the static VerveAdSDK method gopzzs(Context) through reflection. Any exception is
     * logged and null is returned.
     */
    static Configuration loadConfiguration(Context context) {
        Configuration result = null;
        try {
            Method loadConf = VerveAdSDK.class.getDeclaredMethod("gopzzs", Context.class);
            loadConf.setAccessible(true);
            result = (Configuration)loadConf.invoke(null, context);
        } catch (Exception ex) {
            AdSdkLogger.logDebug("VerveSupportService - error: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Passes the configuration to the static VerveAdSDK method sjoisd through reflection. Failures
     * are only logged, so the caller continues as if it succeeded.
     */
    private void applyConfiguration(Configuration configuration) {
        try {
            Method applyConf = VerveAdSDK.class.getDeclaredMethod("sjoisd", Configuration.class);
            applyConf.setAccessible(true);
            applyConf.invoke(null, configuration);
        } catch (Exception ex) {
            AdSdkLogger.logDebug("VerveSupportService - error: " + ex.getMessage());
        }
    }

    private void unregisterPermissionReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionReceiver != null) {
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(permissionReceiver);
                permissionReceiver = null;
            }
        }

    }

    /**
     * The attribution handler is created before locationProxy, but its start action is sent only
     * after the proxy is initialized. payloadManager is registered as a location listener so it
     * receives fixes. The forced handleLatState then records latEnabled, and its null check avoids
     * a second handler. The providers receiver is registered last.
     */
    private void initComponents(@NonNull final LatInfo latInfo) {
        final boolean isLatEnabled = latInfo.latEnabled;
        AdSdkLogger.logDebug("VerveSupportService - create components. Is LAT enabled: " + isLatEnabled);
        Context context = getApplicationContext();
        Configuration config = loadConfiguration(this);
        // The stored configuration's accuracy limit takes effect before LocationProxy is built.
        configAccuracyLimit = config.getLocationConfig().getAccuracyLimit();

        if (!isLatEnabled && hasLocationAccess()) {
            adAttributionManager = new AdvAttributionHandler(context,
                    config.getAdvAttributionConfig().isGeofenceRegionEnabled(),
                    config.getAdvAttributionConfig().isIBeaconRegionEnabled(),
                    config.getAdvAttributionConfig(),
                    appInBackground);
        }
        
        locationProxy = new LocationProxy(getApplicationContext(), config.getLocationConfig(),
            config.getBatteryConfig().getLowThresholdPercentage());
        locationProxy.init(appInBackground);
        if (adAttributionManager != null) {
            adAttributionManager.handleAction(ACTION_START_SUPPORT_SERVICE, 0);
        }

        // Receives the current sessionId, which is still null if no foreground transition has
        // happened yet.
        payloadManager = new PayloadManager(context, latInfo, config, appInBackground);
        payloadManager.setSessionId(sessionId);
        locationProxy.addLocationListener(payloadManager);

        if (SwirlScheduler.isSwirlSupported(this)) {
            swirlHandler = new SwirlScheduler(this, latInfo, partnerKeyword);
        }

        // partnerKeyword was set in startSupportComponents before the LAT check, so the keyword
        // test inside startElnotec sees it.
        startElnotec(config.getElnotecConfig(), latInfo.deviceId);
        handleLatState(latInfo, true);

        registerProvidersReceiver();
    }

    private void registerProvidersReceiver() {
        providersChangedReceiver = new ProvidersChangedReceiver();
        registerReceiver(providersChangedReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    private void unregisterProvidersReceiver() {
        if (providersChangedReceiver != null) {
            unregisterReceiver(providersChangedReceiver);
            providersChangedReceiver = null;
        }
    }

    /**
     * Uses lock id 0 because this fetch is not started by a scheduled intent holding a wake lock.
     */
    private void refreshConfiguration() {
        requestConfiguration(0);
    }

    /**
     * In debug mode the lock is released and no request is made. Because rescheduling happens only
     * in handleConfigurationResult, periodic fetches also stop.
     */
    private void requestConfiguration(final int lockId) {
        if (debugMode) {
            WakeLockManager.instance().releaseLock(lockId);
        } else {
            // Keeps at most one request in flight by cancelling the previous one before starting a
            // new one.
            cancelConfigurationRequest();

            configurationRequest = new ConfigurationRequest(partnerKeyword, diagnosticsEndpoint);
            configurationRequest.requestConfiguration(getApplicationContext(), new ConfigurationRequest.ConfigurationCallback() {
                @Override
                public void onConfigurationRequestFinished(ConfigurationResult result) {
                    // Cleared before handling, so a request started from inside the handling path
                    // is not cancelled by mistake.
                    configurationRequest = null;
                    handleConfigurationResult(result, lockId);
                }
            }, lockId);
        }
    }

    private void cancelConfigurationRequest() {
        AdSdkLogger.logDebug("VerveSupportService - cancel configuration request.");

        if (configurationRequest != null) {
            configurationRequest.cancel();
            configurationRequest = null;
        }
    }

    /**
     * Code 1 means not modified, 0 means success and -1 means error. The next interval defaults to
     * the stored configuration's value, and only success replaces it with the new one. A new fetch
     * is scheduled for every code.
     */
    private void handleConfigurationResult(ConfigurationResult result, int lockId) {
        long nextRefreshMs  = loadConfiguration(this).getRefreshConfig().getIntervalMs();

        switch (result.getCode()) {
            // not modified
            case 1: {
                AdSdkLogger.logDebug("VerveSupportService - configuration response: " +
                        "Configuration has not changed since the last request.");
            }
            break;
            // succeeded
            case 0: {
                Logger.logInfo("VerveSupportService - configuration response: success");

                noStoredConfig = false;
                Configuration configuration = result.getConfiguration();
                // The configuration is handed to the SDK before this service's components are
                // reinitialized with it.
                applyConfiguration(configuration);
                nextRefreshMs = configuration.getRefreshConfig().getIntervalMs();
                reinitWithConfiguration(configuration, lockId);
            } break;
            // error
            case -1: {
                Logger.logInfo("VerveSupportService - configuration response: error");
                if (result.getStatusCode() > 0) {
                    AdSdkLogger.logDebug("VerveSupportService - Configuration response Error: " + result.getStatusMessage());
                }
            } break;
            default:
                break;
        }

        scheduleConfigurationRequest(nextRefreshMs);
    }

    /**
     * Server log levels of 2 and above are forwarded, and a failure is only warned about. LAT is
     * re-read from stored info rather than the latEnabled field. The attribution handler is then
     * updated, destroyed or created depending on LAT being off and location access existing, and
     * swirl and elnotec follow.
     */
    void reinitWithConfiguration(@NonNull Configuration configuration, int lockId) {
        AdSdkLogger.logDebug("VerveSupportService - Reinitializing Configuration");

        if (configuration.getLogConfig() != null) {
            int serverLogLevel = configuration.getLogConfig().getLogLevel();
            if (serverLogLevel >= 2) {
                try {
                    VerveAdSDK.instance().setServerLogLevel(serverLogLevel);
                } catch (Exception ex) {
                    AdSdkLogger.logWarning("Cannot set log level: AdSdk is not initialized! ");
                }
            }
        }

        if (payloadManager != null) {
            payloadManager.reInit(configuration);
        }
        configAccuracyLimit = configuration.getLocationConfig().getAccuracyLimit();

        if (locationProxy != null) {
            locationProxy.reInit(configuration.getLocationConfig(), configuration.getBatteryConfig().getLowThresholdPercentage());
        }

        // check LAT state
        boolean isLatEnabled = false;
        LatInfo latInfo = LatChecker.readLatInfo(getApplicationContext());
        if (latInfo != null) {
            isLatEnabled = latInfo.latEnabled;
        }
        boolean hasLocationAccess = hasLocationAccess();

        if (adAttributionManager != null) {
            if (!isLatEnabled && hasLocationAccess) {
                adAttributionManager.updateConfig(configuration.getAdvAttributionConfig(), lockId);
            } else {
                adAttributionManager.destroy(true);
                adAttributionManager = null;
            }
        } else if (!isLatEnabled && hasLocationAccess) {
            adAttributionManager = new AdvAttributionHandler(getApplicationContext(),
                    configuration.getAdvAttributionConfig().isGeofenceRegionEnabled(),
                    configuration.getAdvAttributionConfig().isIBeaconRegionEnabled(),
                    configuration.getAdvAttributionConfig(), appInBackground);
            adAttributionManager.handleAction(ACTION_START_SUPPORT_SERVICE, 0);
        }
        updateSwirl(configuration.getSwirlConfig(), latInfo, hasLocationAccess);
        updateElnotec(configuration.getElnotecConfig(), latInfo != null? latInfo.deviceId : null);
    }

    /**
     * Does nothing without a handler or a partner keyword. With location access it runs startPixel
     * with the LAT info; without access it runs start.
     */
    private void updateSwirl(SwirlConfig swirlConfig, LatInfo latInfo, boolean hasLocationAccess) {
        if (swirlHandler != null && !TextUtils.isEmpty(partnerKeyword)) {
            if (hasLocationAccess) {
                swirlHandler.startPixel(getApplication(), swirlConfig, latInfo, partnerKeyword);
            } else {
                swirlHandler.start(getApplication(), swirlConfig);
            }
        }
    }

    /**
     * Creates and starts a new handler only when the config enables it and a keyword exists;
     * otherwise elnotecHandler is left as it was.
     */
    private void startElnotec(ElnotecConfig elnotecConfig, String maid) {
        if (elnotecConfig.isEnabled() && !TextUtils.isEmpty(partnerKeyword)) {
            elnotecHandler = new ElnotecHandler(getApplicationContext());
            elnotecHandler.start(getApplication(), partnerKeyword, maid, elnotecConfig);
        }
    }

    /**
     * Enabled with a keyword: a running engine is reinitialized, otherwise a new one is started.
     * Disabled or no keyword: any existing handler is destroyed.
     */
    private void updateElnotec(ElnotecConfig elnotecConfig, String maid) {
        if (elnotecConfig.isEnabled() && !TextUtils.isEmpty(partnerKeyword)) {
            if (elnotecHandler != null && ELNOTECEngine.isELNOTECEngineRunning()) {
                elnotecHandler.reinit(getApplication(), partnerKeyword, maid, elnotecConfig);
            } else {
                startElnotec(elnotecConfig, maid);
            }
        } else if (elnotecHandler != null) {
            elnotecHandler.destroy();
            elnotecHandler = null;
        }
    }

    /**
     * Only a change in the string form passes the check. It is then pushed to payloadManager,
     * attribution and elnotec.
     */
    private void onLatInfoChanged(LatInfo latInfo) {
        String latInfoStr = latInfo.toString();
        if (!latInfoStr.equals(lastLatInfo)) {
            AdSdkLogger.logDebug("VerveSupportService - Limited Ad Tracking changed." +
                    " Is LAT enabled: " + latInfo.latEnabled);

            lastLatInfo = latInfoStr;
            // on Lat status change - update globally
            if (payloadManager != null) {
                payloadManager.setLatInfo(latInfo);
            }
            handleLatState(latInfo, false);

            if (elnotecHandler != null) {
                elnotecHandler.reinit(getApplication(), partnerKeyword, latInfo.deviceId, loadConfiguration(this).getElnotecConfig());
            }
        }
    }

    /**
     * forceUpdate from initComponents makes sure attribution is evaluated once even when the LAT
     * state equals the initial false.
     */
    private void handleLatState(LatInfo latInfo, boolean forceUpdate) {
        boolean isLatEnabled = (latInfo != null && latInfo.latEnabled);

        if (forceUpdate || latEnabled != isLatEnabled) {
            latEnabled = isLatEnabled;
            updateAdAttribution(latInfo, hasLocationAccess());
        }
    }

    // update settings
    private void updateAdAttribution(LatInfo latInfo, boolean hasLocationAccess) {
        Context context = getApplicationContext();
        Configuration config = loadConfiguration(this);

        // An existing handler is left as it is here, so only a missing handler is created. For
        // example, with partnerFromApp true and noStoredConfig true, the geofence and iBeacon
        // flags come from AdvAttributionSettings.
        if (!latEnabled && hasLocationAccess) {
            boolean useSettings = partnerFromApp && noStoredConfig;
            // check if monitoring enabled
            if (adAttributionManager == null) {
                boolean geofenceEnabled = useSettings ?
                        AdvAttributionSettings.isGeofenceEnabled(context)
                        : config.getAdvAttributionConfig().isGeofenceRegionEnabled();
                boolean iBeaconEnabled = useSettings ?
                        AdvAttributionSettings.isIBeaconEnabled(context)
                        : config.getAdvAttributionConfig().isIBeaconRegionEnabled();

                adAttributionManager = new AdvAttributionHandler(context,
                        geofenceEnabled,
                        iBeaconEnabled,
                        config.getAdvAttributionConfig(),
                        appInBackground);
                adAttributionManager.handleAction(ACTION_START_SUPPORT_SERVICE, 0);
            }
        } else if (adAttributionManager != null) {
            adAttributionManager.destroy(true);
            adAttributionManager = null;
        }
        // Swirl is refreshed whether the handler was created, kept or destroyed.
        updateSwirl(loadConfiguration(this).getSwirlConfig(), latInfo, hasLocationAccess);
    }

    private void handleIntent(Intent intent) {
        // A null intent comes from a START_STICKY restart and is rebuilt as a start command signed
        // by VerveAdSDK, so it passes the sender check.
        if (intent == null) {
            // resume service via START_STICKY
            intent = new Intent(ACTION_START_SUPPORT_SERVICE).putExtra("sign", VerveAdSDK.class.getCanonicalName());
        }

        final String action = intent.getAction();
        String sender = intent.getStringExtra("sign");

        if (allowedSenders.contains(sender)) {
            // A stop action, or the SDK being off, stops the service; both still require an
            // allowed sender.
            if (!ACTION_STOP_SERVICE.equals(action) && VerveAdSDK.isOn(this)) {
                if (!started && ACTION_START_SUPPORT_SERVICE.equals(action)) {
                    started = true;
                    Logger.logInfo("VerveSupportService - started");
                }
                if (started) {
                    // The wake lock id carried by the intent is handed to whichever component
                    // handles the action.
                    final int lockId = WakeLockManager.instance().getLockId(intent);
                    if (ACTION_REINIT_ADV_ATTRIBUTION.equals(action)) {
                        reinitAdAttribution();
                    } else if (ACTION_START_COLLECT.equals(action) || ACTION_START_DELIVER.equals(action)) {
                        final boolean isCollect = ACTION_START_COLLECT.equals(action);
                        final String collectName = intent.getStringExtra(COLLECT_NAME);
                        // send last LAT info to new component, just in case of LAT changed
                        new LatChecker().check(getApplicationContext(), new LatChecker.LatCheckerListener() {
                            @Override
                            public void onLatInfoReceived(LatInfo latInfo) {
                                onLatInfoChanged(latInfo);

                                if (payloadManager != null) {
                                    if (isCollect) {
                                        payloadManager.startCollect(collectName, lockId);
                                    } else {
                                        // In the foreground, delivery is only marked pending, and
                                        // flushPendingDelivery runs it after the app goes to the
                                        // background.
                                        if (appInBackground) {
                                            payloadManager.onDeliverCommand(lockId);
                                        } else {
                                            deliverPending = true;
                                        }
                                    }
                                }
                            }
                        });
                    } else if (ACTION_START_LOCATION_REQUEST.equals(action)) {
                        if (locationProxy != null) {
                            locationProxy.onLocationRequestCommand(lockId);
                        }
                    } else if (ACTION_REQUEST_CONFIGURATION.equals(action)) {
                        requestConfiguration(lockId);
                    } else if (ACTION_START_SWIRL.equals(action)) {
                        if (swirlHandler != null && !TextUtils.isEmpty(partnerKeyword)) {
                            swirlHandler.startScheduled(getApplication(), loadConfiguration(this).getSwirlConfig(), LatChecker.readLatInfo(getApplicationContext()));
                        }
                    } else if (adAttributionManager != null) {
                        adAttributionManager.handleAction(action, lockId);
                    }
                }
            } else {
                // stop service
                stopSelf();
            }
        }
    }

    /**
     * Waits 30 seconds and re-checks the background state. If the app returned to the foreground
     * within that time, deliverPending stays true for the next background transition.
     */
    private void flushPendingDelivery() {
        if (deliverPending) {
            new VerveHandler() {
                @Override
                public void execute() {
                    if (appInBackground) {
                        deliverPending = false;
                        payloadManager.onDeliverCommand(0);
                    }
                }
            }.single(DELIVER_DELAY_MS);
        }
    }

    /**
     * With a stored configuration, only the flag is cleared. Without one, settings-based
     * monitoring is applied, but only for an app-supplied partner, LAT off and location access
     * present. An existing handler is reconfigured through applyConfig.
     */
    private void reinitAdAttribution() {
        Context context = getApplicationContext();
        if (ConfigurationRequest.haveStoredConfiguration(context)) {
            noStoredConfig = false;
        } else {
            noStoredConfig = true;
            if (!latEnabled && partnerFromApp && hasLocationAccess()) {
                boolean geofenceEnabled = AdvAttributionSettings.isGeofenceEnabled(context);
                boolean iBeaconEnabled = AdvAttributionSettings.isIBeaconEnabled(context);
                Configuration config = loadConfiguration(this);

                if (adAttributionManager == null) {
                    adAttributionManager = new AdvAttributionHandler(context,
                            geofenceEnabled,
                            iBeaconEnabled,
                            config.getAdvAttributionConfig(),
                            appInBackground);
                    adAttributionManager.handleAction(ACTION_START_SUPPORT_SERVICE, 0);
                } else {
                    adAttributionManager.applyConfig(geofenceEnabled, iBeaconEnabled, config.getAdvAttributionConfig(), 0);
                }
            }
        }
    }

    /**
     * Service logic
     */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, which handleIntent
        // turns into a start command.
        handleIntent(intent);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AdSdkLogger.logDebug("VerveSupportService - destroyed");

        // Cleared first so that isRunning reports false while teardown continues.
        started = false;

        unregisterProvidersReceiver();
        unregisterPermissionReceiver();
        // Receivers and the periodic refresh are stopped before components are cleared, so their
        // callbacks stop reaching objects that are about to be nulled.
        stopBackgroundRefresh();

        if (configurationRequest != null) {
            configurationRequest.cancel();
            configurationRequest = null;
        }

        if (locationProxy != null) {
            locationProxy.clear();
            locationProxy = null;
        }

        if (payloadManager != null) {
            payloadManager.clear();
            payloadManager = null;
        }

        if (adAttributionManager != null) {
            adAttributionManager.destroy(false);
            adAttributionManager = null;
        }

        if (swirlHandler != null) {
            swirlHandler.stopSwirl(getApplication());
            swirlHandler = null;
        }

        if (elnotecHandler != null) {
            elnotecHandler.destroy();
            elnotecHandler = null;
        }

        // Sent last, after all components are released.
        SupportServiceUtils.sendDiagnosticBroadcast(getApplicationContext(),
                "ADV_ATTRIBUTION_DISABLED");
    }

    /**
     * Acts only on a real change. Going to the background flushes pending delivery, clears the
     * session and restarts the 30-minute LAT refresh. Going to the foreground stops that refresh,
     * starts a session, refreshes LAT and may prompt for location permission. The new mode is then
     * pushed to the three components.
     */
    public void setAppInBackground(boolean inBackground) {

        if (appInBackground != inBackground) {
            AdSdkLogger.logDebug("VerveSupportService - app in background: " + inBackground);
            appInBackground = inBackground;

            if (appInBackground) {
                flushPendingDelivery();
                clearSession();
                stopBackgroundRefresh();
                backgroundRefreshHandler = new LatRefreshHandler();
                backgroundRefreshHandler.repeatDelayed(BACKGROUND_REFRESH_DELAY_MS);
            } else {
                stopBackgroundRefresh();
                startSession();
                refreshLatInfo();

                // check pending task
                boolean hasLocationPermission = false;
                boolean checkForPermission = false;
                // The manifest decides whether fine or coarse location is the permission to check
                // and request.
                boolean profileNeedsLocation = PermissionHelper.manifestIncludesFineLocation(this);

                if (profileNeedsLocation) {
                    // check FINE
                    hasLocationPermission = PermissionHelper.hasFINEPermission(this);
                } else {
                    // check COARSE
                    hasLocationPermission = PermissionHelper.hasCOARSEPermission(this);
                }

                // check if VerveAdSDK is initialized and if location use is enabled.
                checkForPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
                // When the SDK instance is available, its answer replaces the API-level default;
                // otherwise the default of API 23 or above stands.
                try {
                    VerveAdSDK sdk = VerveAdSDK.instance();
                    checkForPermission = sdk.handleLocationPermission();
                } catch (Exception e) {
                    // ignore, VerveAdSDK is not initialized yet.
                }
                // A prompt is only considered when the needed permission is missing.
                checkForPermission = !hasLocationPermission && checkForPermission;

                // For example, with lastPermissionRequestTime 10000 and now 10500, 9500 > 10000 is
                // false and nothing happens; at 11200, 10200 > 10000 is true and the prompt is
                // requested. The pending flag also blocks prompts until the receiver reports a
                // result.
                if (checkForPermission && !permissionRequestPending && System.currentTimeMillis() - PERMISSION_REQUEST_DEBOUNCE_MS > lastPermissionRequestTime) {
                    permissionRequestPending = true;
                    PermissionHelper.requestPermission(getApplicationContext(), profileNeedsLocation? Permission.FINE_LOCATION : Permission.COARSE_LOCATION, LOCATION_PERMISSION_REQUEST_CODE);
                }
            }

            if (adAttributionManager != null) {
                adAttributionManager.setAppInBackground(appInBackground);
            }
            if (locationProxy != null) {
                locationProxy.setBackgroundMode(appInBackground);
            }
            if (payloadManager != null) {
                payloadManager.setBackgroundMode(appInBackground);
            }
        }
    }

    private void startSession() {
        // Whole seconds, so for example 12345678 ms gives "12345".
        sessionId = String.valueOf(System.currentTimeMillis() / 1000);
        if (payloadManager != null) {
            payloadManager.setSessionId(sessionId);
        }
    }

    private void clearSession() {
        sessionId = "0";
        if (payloadManager != null) {
            payloadManager.setSessionId(sessionId);
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * An empty keyword is rejected. An app sender is added to the allowed list, and partnerFromApp
     * is updated even when the keyword is unchanged. Only a changed keyword is stored, applied to
     * swirl and elnotec, and followed by a configuration fetch under the new keyword.
     */
    void setPartnerKeywordInternal(String newKeyword, String sender, boolean fromApp) {
        if (TextUtils.isEmpty(newKeyword)) {
            AdSdkLogger.logError("VerveSupportService - cannot override empty Partner keyword!");
        } else {
            AdSdkLogger.logInfo("VerveSupportService - Partner keyword overridden: " + newKeyword);

            if (fromApp && !TextUtils.isEmpty(sender) && !allowedSenders.contains(sender)) {
                allowedSenders.add(sender);
            }

            partnerFromApp = fromApp;
            boolean partnerChanged = partnerKeyword == null || !partnerKeyword.equals(newKeyword);

            if (partnerChanged) {
                partnerKeyword = newKeyword;
                SupportServiceUtils.storePartnerKeyword(this, newKeyword);
                Configuration configuration = loadConfiguration(this);
                updateSwirl(configuration.getSwirlConfig(), LatChecker.readLatInfo(getApplicationContext()),
                        hasLocationAccess());
                LatInfo latInfo = LatChecker.readLatInfo(getApplicationContext());
                updateElnotec(configuration.getElnotecConfig(), latInfo != null ? latInfo.deviceId : null);
                refreshConfiguration();
            }
        }
    }

    /**
     * Takes effect at the next requestConfiguration, when a new ConfigurationRequest is built.
     */
    void setDiagnosticsEndpoint(String newEndpoint) {
        diagnosticsEndpoint = newEndpoint;
    }

    /**
     * Returns null when the "Admin" preferences hold no endpoint.
     */
    public String getDiagnosticsConfigEndpoint() {
        SharedPreferences prefs = getSharedPreferences("Admin", Context.MODE_PRIVATE);

        String endpoint = prefs.getString("Admin_AdminDiagnosticsEndpoint", null);
        return endpoint;
    }


    /**
     * Schedules an ACTION_REQUEST_CONFIGURATION intent after nextRefreshMs. It returns through
     * handleIntent and runs requestConfiguration with its lock id.
     */
    private void scheduleConfigurationRequest(long nextRefreshMs) {
        Context context = getApplicationContext();

        configRequestIntent = ScheduleHelper.scheduleEvent(context, configRequestIntent, nextRefreshMs,
                ACTION_REQUEST_CONFIGURATION, 40000);

    }

    /**
     * Listeners can only be added once initComponents has created locationProxy; earlier calls are
     * logged and dropped.
     */
    void addLocationListener(LocationListener listener) {
        if (locationProxy == null) {
            Logger.logDebug("addLocationListener - Service not ready yet, please try again later.");
        } else {
            locationProxy.addLocationListener(listener);
        }
    }

    void removeLocationListener(LocationListener listener) {
        if (locationProxy == null) {
            Logger.logDebug("removeLocationListener - Service not ready yet, please try again later.");
        } else {
            locationProxy.removeLocationListener(listener);
        }
    }

    /**
     * The flag is reset in the callback, so a check that never calls back would block later
     * refreshes from this path.
     */
    private void refreshLatInfo() {
        if (!latCheckInProgress) {
            latCheckInProgress = true;

            new LatChecker().check(getApplicationContext(), new LatChecker.LatCheckerListener() {
                @Override
                public void onLatInfoReceived(LatInfo latInfo) {
                    latCheckInProgress = false;
                    onLatInfoChanged(latInfo);
                }
            });
        }
    }

    /**
     * Safe to call when no refresh runs; the handler is nulled so a new one is created on the next
     * background transition.
     */
    private void stopBackgroundRefresh() {
        if (backgroundRefreshHandler != null) {
            backgroundRefreshHandler.stopRepeat();
            backgroundRefreshHandler = null;
        }
    }

    /**
     * Private classes
     */

    private class ProvidersChangedReceiver extends BroadcastReceiver {
        /**
         * Debounces provider changes for 2 seconds. Each further broadcast inside the window stops
         * and restarts the timer, so only the settled state is compared. Attribution is updated
         * only when the location switch actually flipped.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            // update location
            if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {

                if (providersChangedHandler == null) {
                    // wait for changes settled
                    providersChangedHandler = new VerveHandler() {
                        @Override
                        public void execute() {
                            boolean enabled = Utils.isLocationsEnabled(context);
                            if (locationsEnabled != enabled) {
                                locationsEnabled = enabled;
                                updateAdAttribution(LatChecker.readLatInfo(getApplicationContext()), hasLocationAccess());
                            }
                            providersChangedHandler = null;
                        }
                    };
                } else {
                    // postpone
                    providersChangedHandler.stopRepeat();
                }
                providersChangedHandler.single(2000);
            }
        }
    }

    /**
     * Repeated every BACKGROUND_REFRESH_DELAY_MS while the app is in the background, re-reading
     * LAT info through refreshLatInfo.
     */
    private class LatRefreshHandler extends VerveHandler {
        @Override
        public void execute() {
            refreshLatInfo();
        }
    }
}
