package com.garrotor.advert.location;

import android.location.Location;

/**
 * Receives the locations found by a location handler.
 */
interface LocationUpdateListener {
    void onLocationUpdated(Location location, boolean lastLocation, LocationHandler.LocationHandlerType handlerType);
}
