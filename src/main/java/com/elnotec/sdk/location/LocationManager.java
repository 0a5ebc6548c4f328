package com.elnotec.sdk.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.regions.geofence.GeofenceSignal;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.system.events.RegionStateListener;
import com.elnotec.system.logging.Logger2;
import com.elnotec.system.regions.RangingController;
import com.elnotec.system.regions.SignalSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's location, through the framework's location manager: keeps the latest fix, hands
 * each update to the registered callbacks and checks the monitored geofences against it.
 */
public final class LocationManager implements LocationListener {

    /** Fast enough for place verification, which needs several fixes within 30 seconds. */
    private static final long UPDATE_INTERVAL_MS = 5 * 1000;

    @Nullable
    private static LocationManager instance;

    @Nullable
    private RoxLocation location;
    private boolean updating;
    private final List<LocationCallback> callbacks = new ArrayList<>();
    private final Map<String, GeofenceSignal> geofences = new LinkedHashMap<>();

    @NonNull
    public static LocationManager getInstance() {
        if (instance == null) {
            instance = new LocationManager();
        }
        return instance;
    }

    /** The latest fix, or the framework's last known one; null before any. */
    @Nullable
    public RoxLocation getRoxLocation() {
        if (location == null && hasPermission()) {
            android.location.LocationManager framework = framework();
            for (String provider : framework.getProviders(true)) {
                Location last = framework.getLastKnownLocation(provider);
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = new RoxLocation(last);
                }
            }
        }
        return location;
    }

    /** Requests updates from every enabled provider, once, while location is active. */
    public void startUpdatingLocation() {
        if (updating || !EngineState.locationActive || !hasPermission()) {
            return;
        }
        android.location.LocationManager framework = framework();
        for (String provider : framework.getProviders(true)) {
            framework.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0, this, Looper.getMainLooper());
        }
        updating = true;
        Logger2.debug("LM - location updates started");
    }

    public void stopUpdatingLocation() {
        if (updating) {
            framework().removeUpdates(this);
            updating = false;
        }
    }

    /** Hands every update to the callback until it asks to be removed. */
    public void updateLocationForRunnable(LocationCallback callback) {
        Logger2.debug("LM - adding location callback " + callback.getLabel());
        callbacks.add(callback);
        startUpdatingLocation();
    }

    public void addGeofence(GeofenceSignal geofence) {
        geofences.put(geofence.id, geofence);
        startUpdatingLocation();
    }

    public void removeGeofence(GeofenceSignal geofence) {
        geofences.remove(geofence.id);
    }

    @Override
    public void onLocationChanged(@NonNull Location update) {
        location = new RoxLocation(update);
        for (LocationCallback callback : new ArrayList<>(callbacks)) {
            callback.onLocation(update);
            if (callback.shouldRemove()) {
                callbacks.remove(callback);
            }
        }
        checkGeofences(update);
    }

    /**
     * A geofence is entered when the fix falls inside its radius and the entry verifies, and left
     * when it falls outside and the exit verifies.
     */
    private void checkGeofences(Location update) {
        for (GeofenceSignal geofence : new ArrayList<>(geofences.values())) {
            float[] distance = new float[1];
            Location.distanceBetween(geofence.latitude, geofence.longitude, update.getLatitude(), update.getLongitude(), distance);
            boolean inside = distance[0] <= geofence.radius;
            List<RegionStateListener> listeners = new ArrayList<>(RangingController.getInstance().listeners);
            if (inside && geofence.state != SignalSource.RegionState.INSIDE && geofence.verifyEntry(update)) {
                for (RegionStateListener listener : listeners) {
                    listener.onInsideGeoRegion(geofence.key);
                }
            } else if (!inside && geofence.state == SignalSource.RegionState.INSIDE && geofence.verifyExit(update)) {
                for (RegionStateListener listener : listeners) {
                    listener.onOutsideGeoRegion(geofence.key);
                }
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
    }

    private static android.location.LocationManager framework() {
        return (android.location.LocationManager) ELNOTECService.appContext.getSystemService(Context.LOCATION_SERVICE);
    }

    private static boolean hasPermission() {
        return ELNOTECService.appContext != null && ELNOTECService.appContext.checkCallingOrSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
