package com.garrotor.advert.adattribution;

import com.google.android.gms.location.Geofence;

/**
 * A waypoint from the location server: a circular region that is monitored as a geofence.
 */
public class MonitoredRegion {
    final String id;
    final String name;
    final double latitude;
    final double longitude;
    final float radius;
    final int segmentId;
    final int priority;

    public MonitoredRegion(String id, String name, double latitude, double longitude, float radius, int segmentId, int priority) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.segmentId = segmentId;
        this.priority = priority;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MonitoredRegion that = (MonitoredRegion) o;
        return Double.compare(latitude, that.latitude) == 0 && Double.compare(longitude, that.longitude) == 0
                && Float.compare(radius, that.radius) == 0 && (id != null ? id.equals(that.id) : that.id == null);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return id + " " + name + " (" + latitude + ", " + longitude + ", " + radius + " m)";
    }
}
