package com.garrotor.advert.location;

import android.location.Location;

/**
 * Receives the (fuzzed) locations of the location proxy.
 */
public interface LocationListener {
    void onLocationUpdated(Location location);
}
