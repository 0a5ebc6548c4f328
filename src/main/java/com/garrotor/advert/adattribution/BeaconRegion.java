package com.garrotor.advert.adattribution;

/**
 * A waypoint that is an iBeacon (guid/major/minor) rather than a geofence.
 */
public class BeaconRegion extends MonitoredRegion {
    final String guid;
    final int major;
    final int minor;
    final String rssi;

    public BeaconRegion(String id, String name, String guid, int major, int minor, String rssi, double latitude, double longitude, float radius, int segmentId, int priority) {
        super(id, name, latitude, longitude, radius, segmentId, priority);
        this.guid = guid;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
    }

    public String getGuid() {
        return guid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
