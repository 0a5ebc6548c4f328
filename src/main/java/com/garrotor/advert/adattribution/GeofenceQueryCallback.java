package com.garrotor.advert.adattribution;

import java.util.List;

/**
 * Receives the regions read from the database.
 */
interface GeofenceQueryCallback {
    void deliverRegions(List<MonitoredRegion> regions);
}
