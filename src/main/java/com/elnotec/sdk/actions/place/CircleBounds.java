/*
 * Converts a circular geofence from JSON into a center Location and a radius, then scores how much
 * of a location fix's accuracy circle falls inside it. overlapFraction handles the disjoint,
 * fully-inside and fully-containing cases first and otherwise computes the circle-intersection
 * area. The result is always divided by the accuracy circle's area.
 */
package com.elnotec.sdk.actions.place;

import android.location.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to verify an action from geofence.
 */
public final class CircleBounds extends Bounds {
    private Location center;
    private double radius;
    private double area;

    public CircleBounds(JSONObject coords, String id) throws JSONException {
        // Coordinates are read in [longitude, latitude] order, so index 1 is the latitude.
        JSONArray latLong = coords.getJSONArray("coordinates");
        double lat = latLong.getDouble(1);
        double longi = latLong.getDouble(0);

        this.radius = coords.getDouble("radius");

        this.center = new Location(id);
        this.center.setLatitude(lat);
        this.center.setLongitude(longi);

        // Precomputed once; e.g. a radius of 50 gives about 7854, used when the whole geofence
        // sits inside the accuracy circle.
        this.area = Math.PI * Math.pow(radius, 2);
    }

    @Override
    protected final double overlapFraction(Location location) {
        //Fraction of the location accuracy circle that overlaps the geofence circle.

        //no overlap
        boolean noOverlap = radius + location.getAccuracy() < location.distanceTo(center);
        if(noOverlap) return 0.0;

        double pointCircleArea = Math.PI * Math.pow(location.getAccuracy(), 2);

        //point circle is inside geofence circle
        boolean notOnBorder = (double) location.getAccuracy() + location.distanceTo(center) < radius;
        // E.g. radius 100, accuracy 20, distance 50: 20 + 50 < 100, so the whole accuracy circle
        // counts and the result is 1.0.
        if(notOnBorder) return 1.0;

        //geofence circle is inside point circle
        boolean inside = radius + location.distanceTo(center) < location.getAccuracy();
        if(inside) return area / pointCircleArea;

        //intersection
        double r = location.getAccuracy();
        double R = radius;
        double d = location.distanceTo(center);
        // A zero distance would divide by zero in the angle formulas below.
        if(d == 0) d = 0.000001;
        // Swaps the radii so that r is always the smaller one and R the larger.
        if(R < r) {
            r = radius;
            R = location.getAccuracy();
        }

        // Half-angles of each circle's chord; the lens area is the two sector terms minus the
        // triangle term under the square root.
        double alpha = Math.acos((d * d + r * r - R * R) / (2 * d * r));
        double beta = Math.acos((d * d + R * R - r * r) / (2 * d * R));
        double
                overlap = (r * r * alpha + R * R * beta - 0.5 * (Math.sqrt((R + (r + d)) * ((-d + r + R) * (d + r - R) * (d - r + R)))));

        return overlap / pointCircleArea;
    }
}
