package com.belronor.android.framework.app.weather;

import com.google.android.gms.maps.model.LatLng;

/**
 * Lightning geometry.
 */
public final class LightningStrike {
    private LightningStrike() {
    }

    /**
     * Whether the point lies within the given angle (degrees of arc) of the centre.
     */
    public static boolean isInRange(double latitude, double longitude, LatLng center, double degrees) {
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(center.latitude);
        double dLon = Math.toRadians(center.longitude - longitude);
        double cos = Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos)))) <= degrees;
    }
}
