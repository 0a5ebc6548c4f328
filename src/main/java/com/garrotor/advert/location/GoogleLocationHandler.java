package com.garrotor.advert.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Location requests through Play Services' fused location provider.
 */
class GoogleLocationHandler extends LocationHandler implements GoogleApiClient.ConnectionCallbacks, LocationListener {
    private static final int RETRY_INTERVAL_MS = 60 * 1000;

    private GoogleApiClient client;

    GoogleLocationHandler(LocationOptions options, boolean backgroundMode, LocationUpdateListener listener, Context context) {
        super(options, backgroundMode, listener, context);
    }

    @Override
    protected LocationHandlerType getHandlerType() {
        return LocationHandlerType.GOOGLE;
    }

    @Override
    protected int getRetryIntervalMs() {
        return RETRY_INTERVAL_MS;
    }

    @Override
    protected void initialize() {
        client = new GoogleApiClient.Builder(context).addApi(LocationServices.API).addConnectionCallbacks(this).build();
        client.connect();
    }

    @Override
    void prepare() {
        if (!client.isConnected() && !client.isConnecting()) {
            client.connect();
        }
    }

    @Override
    protected Location getLastKnownLocation() {
        return client.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(client) : null;
    }

    /**
     * Starts the updates, or connects first; the updates then start once connected.
     */
    @Override
    protected void requestLocationUpdate() throws Exception {
        if (client.isConnected()) {
            int source = backgroundMode ? options.backgroundSource : options.foregroundSource;
            LocationRequest request = LocationRequest.create()
                    .setPriority(source == LocationProxy.GPS_PROVIDER && hasFinePermission
                            ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setInterval(1000);
            LocationServices.FusedLocationApi.requestLocationUpdates(client, request, this);
            handleTimeout();
        } else {
            prepare();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (requesting && thread != null) {
            try {
                requestLocationUpdate();
            } catch (Exception ignored) {
                // the request's timeout still finishes it
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationThread current = thread;
        if (current != null) {
            current.addLocation(location);
        }
    }

    @Override
    protected void stopProvider() {
        if (client.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(client, this);
        }
    }
}
