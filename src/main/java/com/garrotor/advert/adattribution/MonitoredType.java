package com.garrotor.advert.adattribution;

/**
 * What kind of region an attribution event is about.
 */
public enum MonitoredType {
    BEACON, REGION, PLACE, WIFI, UNKNOWN
}
