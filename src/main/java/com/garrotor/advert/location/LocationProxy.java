/*
 * Drives the SDK's location state. It picks a LocationHandler, the Google one when Play Services
 * is available and the alternative is not forced, and builds its options from a LocationConfig and
 * the battery level. Handlers report through onLocationUpdated, which corrects the fix's time,
 * stores it, and posts a copy from Utils.getFuzzedLocation to each registered LocationListener on
 * its own Looper. A battery receiver rebuilds the options when the level crosses the low-battery
 * threshold. Static helpers save, load and clear the last fix and the dwell anchor under separate
 * key prefixes. init creates the handler; clear unregisters the receiver and stops it.
 */
package com.garrotor.advert.location;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.configuration.LocationConfig;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.internal.WakeLockManager;
import com.garrotor.advert.payload.BatteryPayloadHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides location information to use by the SDK.
 */
public final class LocationProxy implements LocationUpdateListener {

    public static final int GPS_PROVIDER = 1;
    public static final int NETWORK_PROVIDER = 0;
    public static final int PASSIVE_PROVIDER = 3;

    /**
     * Suffixes of the stored keys; buildKey prefixes each with KEY_PREFIX or DWELL_KEY_PREFIX, so
     * the last fix and the dwell anchor live side by side in one preferences file.
     */
    private static final String TIME_KEY = "locTime";
    private static final String ACCURACY_KEY = "locAccuracy";
    private static final String LONGITUDE_KEY = "locLong";
    private static final String LATITUDE_KEY = "locLat";
    private static final String PROVIDER_KEY = "LocProvider";
    private static final String SPEED_KEY = "locSpeed";
    private static final String ALTITUDE_KEY = "locAltitude";
    private static final String BEARING_KEY = "locBearing";

    private static final String KEY_PREFIX = "LocationProxy_";
    private static final String DWELL_KEY_PREFIX = "LocationProxy_Dwell_";

    private final Context context;

    /**
     * Maps each listener to the Looper of the thread that registered it; registering from a thread
     * without a Looper stores null.
     */
    private HashMap<LocationListener, Looper> listeners = new HashMap<>();

    private boolean backgroundMode = true;

    /**
     * These defaults are all overwritten by applyConfig in the constructor.
     */
    private int foregroundIntervalMs = 300000;
    private int backgroundIntervalMs = 300000;
    private int lowBatteryForegroundIntervalMs = 1800000;
    private int lowBatteryBackgroundIntervalMs = 1800000;
    private float lowBatteryThreshold;
    private int durationMs = 5000;
    private int foregroundDurationMs = 5000;
    private int backgroundDurationMs = 5000;
    private int foregroundSource = 1;
    private int backgroundSource = 1;
    private int dwellThresholdM = 50;
    private int fibonacciLimit = 10;

    /**
     * Compared directly with lowBatteryThreshold; the receiver stores level divided by scale here.
     */
    private float batteryLevel;

    private final BatteryReceiver batteryReceiver;

    public LocationProxy(Context context, LocationConfig config, float lowBatteryThreshold) {
        this.context = context;

        // Read once, so a later change in Play Services availability does not switch the handler
        // type.
        googlePlayAvailable = isGooglePlayAvailable(context);

        applyConfig(config, lowBatteryThreshold);

        batteryLevel = BatteryPayloadHandler.getBatteryLevelFloat(context);

        batteryReceiver = new BatteryReceiver();
        // Stays registered until clear() unregisters it.
        context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Config values are narrowed with (int) casts, so values beyond the int range do not keep
     * their value.
     */
    private void applyConfig(LocationConfig config, float lowBatteryThreshold) {
        foregroundIntervalMs = (int) config.getForegroundMs();
        backgroundIntervalMs = (int) config.getBackgroundMs();
        lowBatteryForegroundIntervalMs = (int) config.getForegroundLowBattMs();
        lowBatteryBackgroundIntervalMs = (int) config.getBackgroundLowBattMs();
        this.lowBatteryThreshold = lowBatteryThreshold;

        durationMs = (int) config.getDurationMs();
        foregroundDurationMs = (int) config.getForegroundDurationMs();
        backgroundDurationMs = (int) config.getBackgroundDurationMs();

        foregroundSource = config.getForegroundSource();
        backgroundSource = config.getBackgroundSource();

        dwellThresholdM = config.getDwellThresholdM();
        fibonacciLimit = config.getFibonacciLimit();
    }

    /**
     * Any exception from the availability check counts as unavailable, which leads createHandler
     * to the alternative handler.
     */
    private boolean isGooglePlayAvailable(Context context) {
        boolean available = false;

        try {
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            int googlePlayServicesAvailable = googleApiAvailability.isGooglePlayServicesAvailable(context);

            if (googlePlayServicesAvailable == ConnectionResult.SUCCESS) {
                available = true;
            }
        } catch (Exception e) {
            Logger.logWarning("GooglePlayServices not available" + e.getMessage());
        }

        return available;
    }

    /**
     * Mirrors config.isForceAlternative(), updated only in reInit; starts false.
     */
    private boolean alternativeForced;

    private final boolean googlePlayAvailable;

    /**
     * volatile so a read from another thread sees the latest handler; the battery receiver copies
     * it to a local before use.
     */
    private volatile LocationHandler locationHandler;

    /**
     * Initializes this location proxy.
     *
     * @param background true if the application is started in background mode
     */
    public void init(boolean background) {
        backgroundMode = background;
        // Calling init again stops the previous handler inside createHandler before replacing it.
        locationHandler = createHandler();
    }

    private LocationHandler createHandler() {

        if (locationHandler != null)
            locationHandler.stop();

        LocationHandler.LocationOptions options = buildOptions();

        return googlePlayAvailable && !alternativeForced ? new GoogleLocationHandler(options, backgroundMode, this, context) : new AlternativeLocationHandler(options, backgroundMode, this, context);
    }

    private LocationHandler.LocationOptions buildOptions() {
        LocationHandler.LocationOptions options = new LocationHandler.LocationOptions();

        // Intervals are resolved for the current battery level when the options are built; later
        // battery changes reach a handler only through a new options object passed to
        // applyOptions.
        options.foregroundIntervalMs = getCurrentIntervalMs();
        options.backgroundIntervalMs = getCurrentBackgroundIntervalMs();
        options.durationMs = durationMs;
        options.foregroundDurationMs = foregroundDurationMs;
        options.backgroundDurationMs = backgroundDurationMs;
        options.foregroundSource = foregroundSource;
        options.backgroundSource = backgroundSource;
        options.dwellThresholdM = dwellThresholdM;
        options.fibonacciLimit = fibonacciLimit;

        return options;
    }

    /**
     * Gets called when a new location update occurs. It`s a mandatory method call by the implementation of {@link LocationUpdateListener}, so we are informed.
     *
     * @param location     the new location, or the last (approximate) location from the system's cache
     * @param lastLocation true if Location is last known location
     * @param handlerType  the type of the handler that delivered the location
     */
    @Override
    public synchronized void onLocationUpdated(Location location, boolean lastLocation, LocationHandler.LocationHandlerType handlerType) {

        // Only live fixes get time correction; a last-known location keeps its stored time.
        if (!lastLocation)
            location = correctLocationTime(location);

        // The saved fix is the uncorrected-for-privacy one; listeners only receive the result of
        // Utils.getFuzzedLocation.
        saveLastLocation(context, location);

        Location updated = Utils.getFuzzedLocation(location);

        for (Map.Entry<LocationListener, Looper> entry : listeners.entrySet()) {
            final LocationListener listener = entry.getKey();
            final Looper l = entry.getValue();

            if (listener != null) {
                // A new Handler on the registered Looper delivers each call on that listener's own
                // thread rather than the caller's.
                Handler h = new Handler(l);
                h.post(new Runnable() {
                    public void run() {
                        listener.onLocationUpdated(updated);
                    }
                });
            }
        }
    }

    @SuppressLint("NewApi")
    static Location correctLocationTime(Location loc) {
        if (loc != null && Build.VERSION.SDK_INT >= 17) {

            // Age comes from the elapsed-realtime clock, which wall-clock changes do not affect;
            // dividing nanoseconds by 1000000 gives milliseconds. Example: a fix 2500000000 ns old
            // gets currentTimeMillis() minus 2500. On API levels below 17 the location is returned
            // unchanged.
            long locationAgeMs = (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1000000;

            // the time of the location is recomputed from its age on the elapsed-realtime clock
            long correctedTime = System.currentTimeMillis() - locationAgeMs;
            AdSdkLogger.logDebug("LocationProxy - time correction for " + loc.getProvider() + " location: " + loc.getTime() + " -> " + correctedTime + " (~" + (loc.getTime() - correctedTime) + "ms)");
            loc.setTime(correctedTime);
        }

        return loc;
    }

    private void clearHandler() {
        AdSdkLogger.logDebug("LocationProxy - clearLocationHandler");
        if (locationHandler != null) {
            locationHandler.stop();
            locationHandler = null;
        }
    }


    /// Keys
    private static String buildKey(String key, boolean dwell) {
        // Example: buildKey(LATITUDE_KEY, true) yields LocationProxy_Dwell_locLat, and with false
        // LocationProxy_locLat.
        StringBuilder builder = new StringBuilder();
        String pref = KEY_PREFIX;
        if (dwell)
            pref = DWELL_KEY_PREFIX;
        builder.append(pref);
        builder.append(key);
        return builder.toString();
    }

    private static void saveLocation(Context context, Location location, boolean dwell) {
        // Fixes without accuracy are not stored, so whatever was saved before stays in place.
        if (location == null || !location.hasAccuracy())
            return;

        SharedPreferences p = context.getSharedPreferences("verveapiloc", Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = p.edit();

        // SharedPreferences has no double type, so coordinates go in as decimal strings and
        // altitude as raw double bits; both read back exactly in loadLocation.
        ed.putString(buildKey(PROVIDER_KEY, dwell), String.valueOf(location.getProvider()));
        ed.putString(buildKey(LATITUDE_KEY, dwell), String.valueOf(location.getLatitude()));
        ed.putString(buildKey(LONGITUDE_KEY, dwell), String.valueOf(location.getLongitude()));
        ed.putFloat(buildKey(ACCURACY_KEY, dwell), location.getAccuracy());
        ed.putLong(buildKey(TIME_KEY, dwell), location.getTime());
        ed.putFloat(buildKey(SPEED_KEY, dwell), location.getSpeed());
        ed.putFloat(buildKey(BEARING_KEY, dwell), location.getBearing());
        ed.putLong(buildKey(ALTITUDE_KEY, dwell), Double.doubleToLongBits(location.getAltitude()));

        ed.apply();
    }

    private void saveLastLocation(Context context, Location location) {
        saveLocation(context, location, false);
    }

    static void saveDwellLocation(Context context, Location location) {
        saveLocation(context, location, true);
    }

    /**
     * Removes every dwell key, so loadDwellLocation returns null afterwards and the next finish
     * stores a new anchor.
     */
    static void clearDwellLocation(Context context) {

        SharedPreferences p = context.getSharedPreferences("verveapiloc", Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = p.edit();

        ed.remove(buildKey(PROVIDER_KEY, true));
        ed.remove(buildKey(LATITUDE_KEY, true));
        ed.remove(buildKey(LONGITUDE_KEY, true));
        ed.remove(buildKey(ACCURACY_KEY, true));
        ed.remove(buildKey(TIME_KEY, true));
        ed.remove(buildKey(SPEED_KEY, true));
        ed.remove(buildKey(BEARING_KEY, true));
        ed.remove(buildKey(ALTITUDE_KEY, true));

        ed.apply();
    }

    private synchronized static Location loadLocation(Context context, boolean dwell) {
        SharedPreferences p = context.getSharedPreferences("verveapiloc", Context.MODE_PRIVATE);

        // The latitude key alone decides whether a stored location exists; any other missing field
        // reads as 0.
        if (p.contains(buildKey(LATITUDE_KEY, dwell))) {
            String provider = p.getString(buildKey(PROVIDER_KEY, dwell), "Storage");

            // A loaded fix's provider always contains Storage: gps becomes "gps Storage", and a
            // missing provider becomes "Storage".
            if (!provider.contains("Storage"))
                provider += " Storage";

            Location location = new Location(provider);

            location.setLatitude(Double.parseDouble(p.getString(buildKey(LATITUDE_KEY, dwell), "0")));
            location.setLongitude(Double.parseDouble(p.getString(buildKey(LONGITUDE_KEY, dwell), "0")));
            location.setAccuracy(p.getFloat(buildKey(ACCURACY_KEY, dwell), 0));
            location.setTime(p.getLong(buildKey(TIME_KEY, dwell), 0));
            location.setSpeed(p.getFloat(buildKey(SPEED_KEY, dwell), 0));
            location.setBearing(p.getFloat(buildKey(BEARING_KEY, dwell), 0));
            location.setAltitude(Double.longBitsToDouble(p.getLong(buildKey(ALTITUDE_KEY, dwell), 0)));
            // Only the last-location path applies Utils.getFuzzedLocation here, and only when
            // getLocationAccuracyLimit() is above -1; dwell anchors load unchanged for distance
            // checks in finish.
            if (!dwell && VerveSupportService.getLocationAccuracyLimit() > -1)
                location = Utils.getFuzzedLocation(location);
            return location;
        }
        return null;
    }

    private synchronized static Location loadLastLocation(Context context) {
        return loadLocation(context, false);
    }

    synchronized static Location loadDwellLocation(Context context) {
        return loadLocation(context, true);
    }

    /**
     * Informs this proxy component that the background status of the application has changed.
     *
     * @param background true if the application is moving to the background, false if to the foreground
     */
    public void setBackgroundMode(boolean background) {

        // Repeated calls with the same mode do nothing, so the handler only reacts to a real
        // change.
        if (this.backgroundMode != background) {
            AdSdkLogger.logDebug("LocationProxy - startLocationUpdate");

            this.backgroundMode = background;

            if (locationHandler != null) {
                locationHandler.setBackgroundMode(background);
            }
        }

    }

    /**
     * Gets the current location as a raw android Location object, from the last update.
     *
     * @param context the application context
     * @return a Location object with the last received location information.
     */
    public static Location getLocation(Context context) {
        return loadLastLocation(context);
    }

    /**
     * Requests an immediate location update
     */
    public void onLocationRequestCommand(int wakeLockId) {
        if (locationHandler != null) {

            if (Utils.isLocationsEnabled(context)) {
                // The provider's cached fix is saved only if its corrected time is newer than the
                // stored one, before a fresh request starts.
                Location loc = correctLocationTime(locationHandler.getLastKnownLocation());

                if (loc != null) {
                    //check if this location is newer
                    Location newsetLastKown = loadLastLocation(context);
                    if (newsetLastKown == null || loc.getTime() > newsetLastKown.getTime()) {
                        saveLastLocation(context, loc);
                    }
                }

                WakeLockManager.instance().addNewLockedTask(wakeLockId);
                locationHandler.startRequest(wakeLockId);
            } else {
                // With locations disabled nothing is requested; the next attempt is scheduled one
                // active interval away.
                locationHandler.reschedule();
            }
        }

        // Runs on every path, including when no handler exists or locations are disabled.
        WakeLockManager.instance().releaseLock(wakeLockId);
    }

    public void clear() {
        listeners.clear();
        // A second call to clear makes unregisterReceiver throw IllegalArgumentException.
        context.unregisterReceiver(batteryReceiver);
        clearHandler();
    }

    public void reInit(LocationConfig config, float lowBatteryThreshold) {
        AdSdkLogger.logDebug("LocationProxy - reinit");
        applyConfig(config, lowBatteryThreshold);

        boolean recreated = false;

        // A handler is rebuilt only when the force-alternative flag changes and the current type
        // does not match it. Otherwise the existing handler gets fresh options, and waits a full
        // interval if a location is already stored or requests at once if none is.
        if (this.alternativeForced != config.isForceAlternative()) {
            this.alternativeForced = config.isForceAlternative();
            if (locationHandler == null) {
                locationHandler = createHandler();
                recreated = true;
            } else {
                // Example: the flag turns true while a GOOGLE handler runs, so an
                // AlternativeLocationHandler replaces it; a handler already ALTERNATIVE because
                // Play Services is unavailable is kept.
                if (alternativeForced && locationHandler.getHandlerType() != LocationHandler.LocationHandlerType.ALTERNATIVE || !alternativeForced && locationHandler.getHandlerType() != LocationHandler.LocationHandlerType.GOOGLE) {
                    locationHandler = createHandler();
                    recreated = true;
                }
            }
        }

        if (!recreated) {
            locationHandler.applyOptions(buildOptions(), getLocation(context) != null);
        }
    }

    private int getCurrentIntervalMs() {
        // Strictly above the threshold uses the normal interval; at or below it the low-battery
        // one, matching the <= in isBelowThreshold.
        return batteryLevel > lowBatteryThreshold ? foregroundIntervalMs : lowBatteryForegroundIntervalMs;
    }

    private int getCurrentBackgroundIntervalMs() {
        return batteryLevel > lowBatteryThreshold ? backgroundIntervalMs : lowBatteryBackgroundIntervalMs;
    }

    private boolean isBelowThreshold(float level) {
        return level <= lowBatteryThreshold;
    }

    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // Example: level 45 on scale 100 gives 0.45; if both extras are missing, -1 / -1 gives
            // 1.0.
            float levelPct = (float) level / (float) scale;

            AdSdkLogger.logDebug("Battery Level Changed: " + levelPct);

            if (batteryLevel != levelPct) {

                boolean scheduleCheck = isBelowThreshold(batteryLevel);
                boolean current = isBelowThreshold(levelPct);

                batteryLevel = levelPct;

                // Options are rebuilt only when the level crosses the threshold, for example 0.21
                // to 0.19 with threshold 0.2; changes that stay on one side leave the schedule
                // alone.
                if (scheduleCheck != current) {

                    AdSdkLogger.logDebug("Battery Mode Changed reschedule. Threshold mode: " + current);

                    // Read once into a local so a concurrent clearHandler cannot null it between
                    // the check and the call.
                    LocationHandler handler = locationHandler;
                    if (handler != null)
                        handler.applyOptions(buildOptions(), getLocation(context) != null);
                }

            }
        }
    }

    /**
     * Adds a {@link LocationListener} to be informed when a new location is received. The listener receives it on the
     * Looper of the calling thread.
     *
     * @param listener the implementation of {@link LocationListener} to inform when a new location is received
     */
    public void addLocationListener(LocationListener listener) {
        // A listener already present keeps its first Looper; adding it again from another thread
        // does not move it.
        if (!listeners.containsKey(listener)) {
            listeners.put(listener, Looper.myLooper());
        }
    }

    /**
     * Removes a {@link LocationListener} if present.
     *
     * @param listener the listener to remove
     */
    public void removeLocationListener(LocationListener listener) {
        // Posts already queued on the listener's Looper still run after removal.
        listeners.remove(listener);
    }
}
