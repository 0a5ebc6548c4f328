package com.elnotec.sdk;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.elnotec.sdk.actions.TriggerDescriptor;
import com.elnotec.sdk.cache.LogUploader;
import com.elnotec.sdk.external.ROXConsts;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.messages.ROXEventInfo;
import com.elnotec.sdk.messages.ELNOTECAction;
import com.elnotec.sdk.messages.ELNOTECSignal;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.system.ble.LocationHelper;
import com.elnotec.system.logging.Logger2;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.classes.OptionsReader;
import com.elnotec.system.exceptions.GooglePlayServicesMissingException;
import com.elnotec.system.exceptions.IncorrectContextException;
import com.elnotec.system.exceptions.MissingApplicationIdException;
import com.elnotec.system.exceptions.ELNOTECEngineNotRunningException;

import java.util.HashMap;

/**
 * Be sure to call {@link #registerNotificationActivity(FragmentActivity)} in {@link Activity#onResume()} and {@link #unregisterNotificationActivity()} in
 * {@link Activity#onPause()} to prevent memory leaks
 */
public class ELNOTECEngine  {

    /**
     * Non-null only between onServiceConnected and stop or disconnect; every "running" check
     * relies on this.
     */
    @Nullable
    private static ELNOTECService service;
    private static GoogleApiAvailability playServicesAvailability = GoogleApiAvailability.getInstance();

    private static Context appContext;
    private static ELNOTECEngineListener engineListener;
    // Sometimes we call registerNotificationActivity while the engine is still setting up, if we call it during this period
    // record it and then call it after onELNOTECEngineStarted
    @Nullable
    private static FragmentActivity notificationActivity;

    /**
     * Meant to be called from an Application Subclass.
     * <p>
     * <b>DO NOT CALL THIS METHOD FROM AN ACTIVITY OR FRAGMENT AS THAT WILL CAUSE LEAKS</b>
     *
     * @param application    an instance of an application subclass
     * @param applicationId  the application id
     * @param engineOptions  engine options
     * @param engineListener this will be notified when the engine is ready for calls to the engine
     */

    public static void startEngineWithOptions(Context application, String applicationId, HashMap<String, Object> engineOptions,
                                              ELNOTECEngineListener engineListener) throws MissingApplicationIdException, IncorrectContextException,
            GooglePlayServicesMissingException {
        // Read before any other call so that the mute setting applies to every log line below. The
        // option defaults to false.
        Logger2.muteLogging = (Boolean) new OptionsReader(engineOptions).get(ROXConsts.ENGINE_OPTIONS_MUTE_LOGGING, false);

        // Only an Application context is accepted, because the service binding and appContext
        // outlive activities.
        if (!(application instanceof Application)) {
            throw new IncorrectContextException();
        }

        Logger2.debug("ELNOTECEngine start called, if you're seeing this, we're in debug mode");
        servicesAvailable(application);
        ELNOTECEngine.engineListener = engineListener;

        // The same intent both starts the service, so it survives unbinding, and binds it. The
        // options and application id travel as extras.
        Intent intent = new Intent(application, ELNOTECService.class);
        intent.putExtra("options_extra", engineOptions);
        intent.putExtra("application_id_extra", applicationId);

        application.startService(intent);
        appContext = application;

        // Binding is asynchronous: service stays null until onServiceConnected runs, so calls made
        // right after this see the engine as not running.
        boolean bound = application.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        Logger2.debug("SERVICE DID BIND: " + bound);
    }

    public static String getSDKVersion() {
        return "2.0.42";
    }

    public static boolean isELNOTECEngineRunning() {
        boolean isRunning = service != null;
        Logger2.verbose("ELNOTEC running: " + isRunning);
        return isRunning;
    }

    public static void activateLocation() {
        if (service != null) {
            Logger2.verbose("Location activate called");
            EngineState.locationActive = true;

            // Location updates start even when LocationHelper is unavailable; only the helper
            // activation depends on it.
            LocationManager.getInstance().startUpdatingLocation();

            if (LocationHelper.isAvailable(service)) {
                try {
                    LocationHelper.getInstance().startScan();
                } catch (Exception e) {
                    Logger2.exception("activateLocation", e);
                }
            }
        } else {
            Logger2.verbose("Activate location called, but ELNOTEC Service does not exist");
        }

    }

    public static void deactivateLocation() {
        if (service != null) {
            ELNOTECService.deactivateLocation();
        } else {
            Logger2.verbose("Activate location called, but ELNOTEC Service does not exist");
        }
    }

    public static boolean isLocationActivated() {
        boolean locationActivated = EngineState.locationActive;
        Logger2.verbose("Location is activated: " + locationActivated);
        return locationActivated;
    }

    /**
     * Sets the alias defining the current device
     *
     * @param alias the alias
     */
    public static void setAlias(String alias, ELNOTECStatusCallback callback) throws ELNOTECEngineNotRunningException {
        checkEngineRunning();
        ELNOTECService.setAlias(alias, callback);
    }

    public static void removeAlias(ELNOTECStatusCallback callback) throws ELNOTECEngineNotRunningException {
        checkEngineRunning();
        ELNOTECService.removeAlias(callback);
    }

    /**
     * Must be called when the engine should receive notifications, typically in {@link Activity#onResume()}
     *
     * @param notificationActivity the activity to register
     */
    public static void registerNotificationActivity(FragmentActivity notificationActivity) {
        // Before the service is connected, the activity is parked and applied when
        // onServiceConnected runs.
        try {
            checkEngineRunning();
            ELNOTECService.setNotificationActivity(notificationActivity);
        } catch (ELNOTECEngineNotRunningException ignored) {
            ELNOTECEngine.notificationActivity = notificationActivity;
        }
    }

    public static void unregisterNotificationActivity() {
        try {
            checkEngineRunning();
            ELNOTECService.setNotificationActivity(null);
        } catch (ELNOTECEngineNotRunningException ignored) {
            notificationActivity = null;
        }
    }

    /**
     * Returns the alias currently loaded into the engine.
     *
     * @return Current engine alias
     * @throws ELNOTECEngineNotRunningException Engine wasn't started.
     */
    public static String getAlias() throws ELNOTECEngineNotRunningException {
        checkEngineRunning();
        // checkEngineRunning already throws when service is null, so the null branch is only
        // reached if service changes between the two checks.
        return service != null ? ELNOTECService.getAlias() : null;
    }

    /**
     * Add metadata to a visit, include a key and an object
     *
     * @param key    id of metadata
     * @param object metadata value
     */
    public static void addVisitMetadata(String key, Object object) throws ELNOTECEngineNotRunningException {
        // Unlike setAlias, this silently does nothing while the engine is not running.
        if (service != null) {
            ELNOTECService.addVisitMetadata(key, object);
        }
    }

    /**
     * Add metadata to a visit, include a hashmap of objects
     *
     * @param metadata Map with all values
     */
    public static void addVisitMetadataHashmap(HashMap<String, Object> metadata) throws ELNOTECEngineNotRunningException {
        if (service != null) {
            ELNOTECService.addVisitMetadataHashmap(metadata);
        }
    }

    /**
     * Adds metadata to registration, only while the engine is running
     *
     * @param key    id of metadata
     * @param object metadata value
     */
    public static void addRegistrationMetadata(String key, Object object) throws ELNOTECEngineNotRunningException {
        if (service != null) {
            ELNOTECService.addRegistrationMetadata(key, object);
        }
    }

    public static void updateEngineOptions(HashMap<String, Object> engineOptions) {
        if (service != null) {
            try {
                ELNOTECService.updateEngineOptions(engineOptions);
            } catch (MissingApplicationIdException e) {
                Logger2.exception("You've tried to update engine options but the ELNOTECEngine is not running, please use startEngine", e);
            }
        }
    }

    // Reports the result of an action for the given event info
    public static boolean registerActionResultWithEventInfo(String actionString, ROXEventInfo eventInfo) {

        // Returns false only when the event has no action; otherwise the result is reported and
        // true is returned.
        boolean wasRegistered = true;
        ELNOTECAction action = eventInfo.getELNOTECAction();

        if (action == null) {
            wasRegistered = false;
        } else {
            ELNOTECSignal signal = eventInfo.getELNOTECSignal();
            // The signal is read without a null check, so an action must come with a signal.
            TriggerDescriptor signalDescriptor = new TriggerDescriptor(signal.getId(), signal.getTypeDescription());
            String actionID = action.getId();
            String correlationID = action.getCorrelationId();
            LogUploader.getInstance().getCurrentLog().logEvent(actionString, actionID, correlationID, signalDescriptor, true);
        }
        return wasRegistered;
    }

    /**
     * Shutdown order: the service state is cleared, then the binding is released, then the service
     * is stopped, then the listener is told. appContext is set by startEngineWithOptions; until
     * then there is no binding to release.
     */
    public static void stop() {
        Logger2.debug("FULL STOP OF ELNOTEC");
        ELNOTECService.shutdown();

        // Unbind the service connection
        if (appContext != null) {
            try {
                appContext.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                Logger2.exception("stop: service connection was not bound", e);
            }
        }

        // Stop the running service and drop our reference to it
        if(service != null) {
            service.stopSelf();
        }
        // Cleared here as well because stopping the service does not trigger
        // onServiceDisconnected.
        service = null;

        // Inform ELNOTECEngineListener we have stopped
        if(engineListener != null) {
            engineListener.onELNOTECEngineStopped();
        }
    }

    private static void checkEngineRunning() throws ELNOTECEngineNotRunningException {
        if (service == null)
            throw new ELNOTECEngineNotRunningException();
    }

    public static void servicesAvailable(Context context) throws GooglePlayServicesMissingException {
        // Any result other than SUCCESS, including one that can be resolved by updating, aborts
        // the start.
        int gpsError = playServicesAvailability.isGooglePlayServicesAvailable(context);
        if (gpsError != ConnectionResult.SUCCESS) {
            Logger2.error("Error connecting to google play services:" + gpsError);
            throw new GooglePlayServicesMissingException();
        }
    }

    /* Defines callbacks for service binding, passed to bindService() */
    @NonNull
    private static ServiceConnection serviceConnection = new ServiceConnection() {

        // Publishes the service instance to both the engine and ELNOTECService.instance before
        // notifying the listener, so the listener can call into the engine right away.
        @Override
        public final void onServiceConnected(ComponentName className, @NonNull IBinder service) {
            // Cast the IBinder and get the ELNOTECService instance
            if (service instanceof ELNOTECService.LocalBinder) {
                ELNOTECEngine.service = ELNOTECService.instance = ((ELNOTECService.LocalBinder) service).getService();
                Logger2.verbose("ELNOTEC Service Connected");

                Logger2.verbose("ELNOTEC Service Connection, calling ELNOTECEngineListener.onELNOTECEngineStarted()");

                if (engineListener != null)
                    engineListener.onELNOTECEngineStarted();

                // Applies an activity registered before the connection existed, then drops the
                // reference so it is not held longer.
                if (notificationActivity != null) {
                    ELNOTECService.setNotificationActivity(notificationActivity);
                    notificationActivity = null;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            ELNOTECEngine.service = null;
            Logger2.verbose("ELNOTEC Service Disconnected");


            if (engineListener != null)
                engineListener.onELNOTECEngineStopped();
        }
    };
}
