package com.elnotec.sdk.regions.geofence;

import android.location.Location;

import com.elnotec.sdk.state.EngineState;

/**
 * Checks a location against a geofence: the location is inside when its distance to the center,
 * less its accuracy weighted by the accuracy factor (EngineState.midRadius), is within the radius.
 */
public final class LocationVerifier {

    public final GeofenceSignal region;
    public final Location location;
    public final double accuracyFactor;
    /** Set once an exit has been decided; null before. */
    public Boolean exitConfirmed;

    public LocationVerifier(GeofenceSignal region, Location location, EngineState engineState) {
        this.region = region;
        this.location = location;
        this.accuracyFactor = engineState.midRadius;
    }

    /** Whether locations can be verified: only while location is active. */
    public static boolean canVerify() {
        return EngineState.locationActive;
    }

    public boolean verify() {
        double distance = toLocation(region.latitude, region.longitude).distanceTo(location);
        return distance - location.getAccuracy() * accuracyFactor <= region.radius;
    }

    public static Location toLocation(double latitude, double longitude) {
        Location location = new Location("geofence");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
