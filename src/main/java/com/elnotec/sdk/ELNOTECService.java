package com.elnotec.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.activities.ROXWebviewActivity;
import com.elnotec.sdk.beacons.BeaconRanger;
import com.elnotec.sdk.cache.LogUploader;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.nearby.ApiClient;
import com.elnotec.sdk.nearby.NearbyLocationCallback;
import com.elnotec.sdk.nearby.NearbyManager;
import com.elnotec.sdk.nearby.RegistrationManager;
import com.elnotec.sdk.nearby.RegistrationResponseHandler;
import com.elnotec.sdk.nearby.SetAliasResponseHandler;
import com.elnotec.sdk.nearby.RemoveAliasResponseHandler;
import com.elnotec.sdk.regions.BeaconRegions;
import com.elnotec.sdk.regions.beacon.RegionSettings;
import com.elnotec.sdk.regions.geofence.RegionTracker;
import com.elnotec.sdk.startup.GcmRegistration;
import com.elnotec.sdk.startup.GcmRegistrationTask;
import com.elnotec.sdk.state.DeviceInfo;
import com.elnotec.sdk.state.DeviceState;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.system.GCMReceiver;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.exceptions.MissingApplicationIdException;
import com.elnotec.system.logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The engine's service. Started with the application id and the options as extras, it keeps the
 * id, registers the device with the cloud and for push messages, and starts location, region and
 * wifi monitoring; the engine binds to it for its calls.
 */
public class ELNOTECService extends Service {

    public static Context appContext;
    public static Context context;
    @Nullable
    public static ELNOTECService instance;
    public static boolean isStarted = false;
    public static boolean enabled = false;

    private static final Map<String, Object> visitMetadata = new HashMap<>();
    private static final Map<String, Object> registrationMetadata = new HashMap<>();

    public class LocalBinder extends Binder {
        public ELNOTECService getService() {
            return ELNOTECService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        context = appContext;
        instance = this;
        for (Intent pending : GCMReceiver.pendingIntents) {
            handleGcmIntent(pending);
        }
        GCMReceiver.pendingIntents.clear();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String applicationId = intent.getStringExtra("application_id_extra");
            if (applicationId != null) {
                PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                        .putString("ELNOTEC_APPLICATION_ID", applicationId).commit();
            }
            @SuppressWarnings("unchecked")
            HashMap<String, Object> options = (HashMap<String, Object>) intent.getSerializableExtra("options_extra");
            EngineState.loadOptions(options);
        } else {
            EngineState.loadStoredOptions();
        }
        if (!isStarted) {
            try {
                start();
            } catch (MissingApplicationIdException e) {
                Logger2.error("No application id, the engine can't start", e);
                stopSelf();
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void start() throws MissingApplicationIdException {
        EngineState.getInstance();
        isStarted = true;
        enabled = true;
        BeaconRegions.getInstance();
        RegionSettings.getInstance();
        RegionTracker.getInstance();
        BeaconRanger.getInstance();
        ActionManager.getInstance();
        if (GcmRegistration.hasGcmPermission(appContext) && GcmRegistration.getRegistrationId(appContext) == null) {
            new GcmRegistrationTask(appContext).execute();
        }
        register();
        if (EngineState.locationActive) {
            LocationManager.getInstance().startUpdatingLocation();
        }
        LocationManager.getInstance().updateLocationForRunnable(new NearbyLocationCallback(NearbyManager.getInstance()));
    }

    /** Registers the device: its info and state, push id, alias and the registration metadata. */
    private static void register() {
        try {
            JSONObject body = new JSONObject();
            body.put("device_id", EngineState.deviceId);
            body.put("application_id", EngineState.applicationId);
            body.put("device_info", DeviceInfo.toJson());
            body.put("device_state", DeviceState.getDeviceState());
            body.put("app_state", DeviceState.getAppState());
            body.putOpt("push_id", GcmRegistration.getRegistrationId(appContext));
            body.put("metadata", new JSONObject(registrationMetadata));
            RegistrationManager manager = RegistrationManager.getInstance();
            post("<api_root>/devices/<device_id>/register", body, new RegistrationResponseHandler(manager));
        } catch (JSONException e) {
            Logger2.error("Couldn't build the registration", e);
        }
    }

    private static void post(String path, JSONObject body, com.loopj.android.http.JsonHttpResponseHandler handler) {
        try {
            cz.msebera.android.httpclient.entity.StringEntity entity = new cz.msebera.android.httpclient.entity.StringEntity(body.toString());
            entity.setContentType("application/json");
            ApiClient.create().http.post(null, ApiClient.buildUrl(path), entity, "application/json", handler);
        } catch (Exception e) {
            Logger2.error("Couldn't post to " + path, e);
        }
    }

    public static void setAlias(String alias, ELNOTECStatusCallback callback) {
        try {
            JSONObject body = new JSONObject().put("alias", alias);
            post("<api_root>/devices/<device_id>/alias", body, new SetAliasResponseHandler(RegistrationManager.getInstance(), alias, callback));
        } catch (JSONException e) {
            callback.onFailure(e.getMessage());
        }
    }

    public static void removeAlias(ELNOTECStatusCallback callback) {
        post("<api_root>/devices/<device_id>/alias", new JSONObject(), new RemoveAliasResponseHandler(RegistrationManager.getInstance(), callback));
    }

    public static String getAlias() {
        return RegistrationManager.getInstance().getAlias();
    }

    public static void setNotificationActivity(FragmentActivity activity) {
        EngineState.setActivity(activity);
    }

    public static void addVisitMetadata(String key, Object value) {
        visitMetadata.put(key, value);
    }

    public static void addVisitMetadataHashmap(HashMap<String, Object> metadata) {
        visitMetadata.putAll(metadata);
    }

    public static void addRegistrationMetadata(String key, Object value) {
        registrationMetadata.put(key, value);
    }

    /** The visit metadata gathered so far, sent with the logs. */
    public static Map<String, Object> getVisitMetadata() {
        return visitMetadata;
    }

    public static void updateEngineOptions(HashMap<String, Object> options) throws MissingApplicationIdException {
        EngineState.getInstance();
        EngineState.loadOptions(options);
        if (EngineState.locationActive) {
            LocationManager.getInstance().startUpdatingLocation();
        } else {
            LocationManager.getInstance().stopUpdatingLocation();
        }
    }

    public static void deactivateLocation() {
        EngineState.locationActive = false;
        LocationManager.getInstance().stopUpdatingLocation();
    }

    /** Uploads what the log holds and stops monitoring. */
    public static void shutdown() {
        if (!isStarted) {
            return;
        }
        LogUploader.getInstance().flushLogs();
        RegionTracker.stopMonitoring();
        LocationManager.getInstance().stopUpdatingLocation();
        isStarted = false;
        enabled = false;
    }

    @Nullable
    public static ELNOTECService getInstance() {
        return instance;
    }

    /** A push message: its message_data is shown in the web view. */
    public static void handleGcmIntent(Intent intent) {
        String messageData = intent.getStringExtra("message_data");
        if (messageData == null) {
            Logger2.debug("Push message without message data, ignoring");
            return;
        }
        Context from = EngineState.activity != null ? EngineState.activity : appContext;
        Intent show = new Intent(from, ROXWebviewActivity.class);
        show.putExtra("message_data", messageData);
        if (EngineState.activity == null) {
            show.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        from.startActivity(show);
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }
}
