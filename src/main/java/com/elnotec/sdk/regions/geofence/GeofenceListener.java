package com.elnotec.sdk.regions.geofence;

/**
 * Told when a geofence is entered or left.
 */
public interface GeofenceListener {
    void onGeofenceEntered(GeofenceSignal geofence);

    void onGeofenceExited(GeofenceSignal geofence);
}
