// Stand-in for Google Play Services' geofence status codes (see GeofencingApi).
package com.google.android.gms.location;

public final class GeofenceStatusCodes {
    public static final int SUCCESS = 0;
    public static final int GEOFENCE_NOT_AVAILABLE = 1000;

    private GeofenceStatusCodes() {
    }
}
