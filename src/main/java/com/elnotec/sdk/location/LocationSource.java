package com.elnotec.sdk.location;

import android.location.Location;
import android.support.annotation.Nullable;

/**
 * Where an event happened; zero everywhere when no location is known.
 */
public final class LocationSource {

    public double latitude;
    public double longitude;
    public float accuracy;

    public LocationSource(@Nullable Location location) {
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            accuracy = location.getAccuracy();
        }
    }
}
