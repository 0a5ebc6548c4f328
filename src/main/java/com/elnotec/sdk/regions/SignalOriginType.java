package com.elnotec.sdk.regions;

/**
 * Where a signal comes from.
 */
public enum SignalOriginType {
    BEACON,
    GEOFENCE,
    WIFI,
    PLACE,
    GPS
}
