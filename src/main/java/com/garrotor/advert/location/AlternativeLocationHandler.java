package com.garrotor.advert.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Location requests through the framework's LocationManager, for devices without Play Services
 * or when the configuration forces it.
 */
class AlternativeLocationHandler extends LocationHandler implements LocationListener {
    private static final int RETRY_INTERVAL_MS = 2 * 60 * 1000;

    private LocationManager locationManager;

    AlternativeLocationHandler(LocationOptions options, boolean backgroundMode, LocationUpdateListener listener, Context context) {
        super(options, backgroundMode, listener, context);
    }

    @Override
    protected LocationHandlerType getHandlerType() {
        return LocationHandlerType.ALTERNATIVE;
    }

    @Override
    protected int getRetryIntervalMs() {
        return RETRY_INTERVAL_MS;
    }

    @Override
    protected void initialize() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    void prepare() {
    }

    @Override
    protected Location getLastKnownLocation() {
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (best == null || last.getTime() > best.getTime())) {
                best = last;
            }
        }
        return best;
    }

    /**
     * GPS for source 1 with the fine permission, the network provider otherwise; the other one
     * when the chosen one is off.
     */
    @Override
    protected void requestLocationUpdate() throws Exception {
        int source = backgroundMode ? options.backgroundSource : options.foregroundSource;
        String provider = source == LocationProxy.GPS_PROVIDER && hasFinePermission ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        if (!locationManager.isProviderEnabled(provider)) {
            provider = LocationManager.GPS_PROVIDER.equals(provider) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        }
        locationManager.requestLocationUpdates(provider, 0, 0, this, thread.getLooper());
        handleTimeout();
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationThread current = thread;
        if (current != null) {
            current.addLocation(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    protected void stopProvider() {
        locationManager.removeUpdates(this);
    }
}
