package com.garrotor.advert;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.garrotor.advert.adattribution.AppStateBinder;
import com.garrotor.advert.adattribution.SupportServiceUtils;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.configuration.Configuration;
import com.garrotor.advert.configuration.ConfigurationRequest;

import java.lang.reflect.Method;

/**
 * The ad SDK's entry point. initialize() checks the integration, turns the SDK on or off, starts
 * the support service with the partner keyword, and tells it whether the app is in the
 * foreground.
 */
public final class VerveAdSDK {

    public interface InitializationListener {
        void onInitialized(VerveAdSDK verveAdSDK);
    }

    private static final String SETTINGS = "VerveAdSDK.Settings";
    private static final String KEY_INITIALIZED = "initialized";
    private static final String KEY_ON = "on";
    /** How long no activity has to be in front before the app counts as in the background. */
    private static final int BACKGROUND_DELAY_MS = 2000;

    private static VerveAdSDK instance;
    private static Configuration configuration;

    private final Application application;
    private final BackgroundListenerRegistry backgroundListeners = new BackgroundListenerRegistry();
    private int logLevel = Log.ERROR;
    private String partnerKeyword;
    private AppStateBinder appStateBinder;
    private boolean appInBackground = true;

    /** Kept here because the registry only holds its listeners weakly. */
    private final AppBackgroundListener serviceStateListener = new AppBackgroundListener() {
        @Override
        public void onAppBackgroundStateChanged(Activity activity) {
            appInBackground = activity == null;
            if (appStateBinder != null) {
                appStateBinder.setAppInBackground(appInBackground);
            }
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof AppStateBinder) {
                appStateBinder = (AppStateBinder) service;
                try {
                    Method setKeyword = AppStateBinder.class.getDeclaredMethod("setPartnerKeywordInternal", String.class, String.class, boolean.class);
                    setKeyword.setAccessible(true);
                    setKeyword.invoke(appStateBinder, partnerKeyword, VerveAdSDK.class.getCanonicalName(), true);
                } catch (Exception ex) {
                    AdSdkLogger.logWarning("VerveAdSDK - cannot pass the partner keyword: " + ex.getMessage());
                }
                appStateBinder.setAppInBackground(appInBackground);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            appStateBinder = null;
        }
    };

    private VerveAdSDK(Application application) {
        this.application = application;
        backgroundListeners.register(serviceStateListener, BACKGROUND_DELAY_MS, true);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                backgroundListeners.dispatchActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                backgroundListeners.scheduleBackgroundCheck();
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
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
        });
    }

    /**
     * @throws IllegalStateException when the SDK has not been initialized in this process
     */
    public static VerveAdSDK instance() {
        if (instance == null) {
            throw new IllegalStateException("VerveAdSDK is not initialized, call VerveAdSDK.initialize first.");
        }
        return instance;
    }

    private static SharedPreferences settings(Context context) {
        return context.getApplicationContext().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    /**
     * Whether the app has turned the SDK on (kept across restarts).
     */
    public static boolean isOn(Context context) {
        return settings(context).getBoolean(KEY_ON, false);
    }

    /**
     * Whether the app has initialized the SDK at some time (kept across restarts).
     */
    public static boolean isInitialized(Context context) {
        return settings(context).getBoolean(KEY_INITIALIZED, false);
    }

    /**
     * Initializes the SDK.
     *
     * @param state 1 turns the SDK on, any other value off
     * @throws IllegalArgumentException when an SDK it needs is missing or of another version
     */
    public static void initialize(Application application, String partnerKeyword, int state, InitializationListener listener) {
        SdkVersionChecker checker = new ElnotecLibraryChecker();
        SdkVersionChecker iasChecker = new IasLibraryChecker();
        checker.setNext(iasChecker);
        iasChecker.setNext(new GsonLibraryChecker());
        try {
            checker.verify(application);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }

        settings(application).edit().putBoolean(KEY_INITIALIZED, true).putBoolean(KEY_ON, state == 1).apply();
        if (instance == null) {
            instance = new VerveAdSDK(application);
        }
        instance.partnerKeyword = partnerKeyword;
        new VersionChecker().checkForUpdates(application);

        if (state == 1) {
            Intent bindIntent = new Intent(application, VerveSupportService.class).putExtra("VerveAdSDK", true);
            application.bindService(bindIntent, instance.serviceConnection, Context.BIND_AUTO_CREATE);
            SupportServiceUtils.startSupportService(application, VerveAdSDK.class.getCanonicalName());
        }
        if (listener != null) {
            listener.onInitialized(instance);
        }
    }

    public int getLogLevel() {
        return logLevel;
    }

    /**
     * Applies the log level the configuration server asks for.
     */
    public void setServerLogLevel(int level) {
        logLevel = level;
        AdSdkLogger.setLogLevel(level);
    }

    /**
     * Whether the SDK asks the user for the storage permission it uses for its device id.
     */
    public boolean handleStoragePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Whether the SDK asks the user for the location permission.
     */
    public boolean handleLocationPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The configuration in use: the last applied one, else the stored one, else the default (which
     * is not kept, so that a configuration stored later is found).
     */
    private static synchronized Configuration gopzzs(Context context) {
        if (configuration == null) {
            ConfigurationRequest request = new ConfigurationRequest(SupportServiceUtils.getPartnerKeyword(context));
            configuration = request.getStoredConfiguration(context);
            if (configuration == null) {
                return request.getDefaultConfiguration();
            }
        }
        return configuration;
    }

    /**
     * Puts a new configuration in use.
     */
    private static synchronized void sjoisd(Configuration newConfiguration) {
        configuration = newConfiguration;
    }
}
