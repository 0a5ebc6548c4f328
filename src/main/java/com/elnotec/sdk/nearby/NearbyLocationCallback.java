package com.elnotec.sdk.nearby;

import android.location.Location;

import com.elnotec.sdk.location.LocationCallback;
import com.elnotec.sdk.location.RoxLocation;

/**
 * Sends every location change on to the distance-gated nearby check. Because it never asks to be
 * removed, it stays registered.
 */
public final class NearbyLocationCallback implements LocationCallback {

    final NearbyManager nearbyManager;

    public NearbyLocationCallback(NearbyManager manager) {
        this.nearbyManager = manager;
    }

    @Override
    public String getLabel() {
        return "Nearby update check";
    }

    @Override
    public void onLocation(Location location) {
        RoxLocation roxLocation = new RoxLocation(location);
        this.nearbyManager.callNearbyLocation(roxLocation);
    }

    @Override
    public boolean shouldRemove() {
        return false;
    }
}
