package com.belronor.android.framework.app.settings.location;

import android.content.Context;
import android.location.LocationManager;

/**
 * Location helpers.
 */
public final class LocationUtils {
    private LocationUtils() {
    }

    /**
     * Whether the user has given the place its own name (pinpointed it), so that it needs no
     * nickname step.
     */
    public static boolean isLocationPinpointed(Context context, WSILocation location) {
        return location != null && !location.getShortDescription().equals(location.getLongDescription(false));
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
