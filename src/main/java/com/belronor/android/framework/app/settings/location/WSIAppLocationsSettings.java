package com.belronor.android.framework.app.settings.location;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's home location, kept on the device; the GPS location may stand as home.
 */
public class WSIAppLocationsSettings {
    private static final String PREFS = "WSIAppLocationsSettings";
    private final SharedPreferences prefs;

    public WSIAppLocationsSettings(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The home location, or null when there is none or the GPS location is home. */
    public WSILocation getHomeLocation() {
        if (!prefs.contains("home_short")) {
            return null;
        }
        return new WSILocation(Double.longBitsToDouble(prefs.getLong("home_lat", 0)), Double.longBitsToDouble(prefs.getLong("home_lon", 0)),
                prefs.getString("home_short", null), prefs.getString("home_short", null), false);
    }

    public void setHomeLocation(WSILocation location) {
        SharedPreferences.Editor editor = prefs.edit().clear();
        if (location != null && !location.isGPSLocation()) {
            editor.putLong("home_lat", Double.doubleToLongBits(location.getGeoPoint().latitude))
                    .putLong("home_lon", Double.doubleToLongBits(location.getGeoPoint().longitude))
                    .putString("home_short", location.getShortDescription());
        } else if (location != null) {
            editor.putBoolean("home_gps", true);
        }
        editor.apply();
    }

    public boolean isGPSLocationSetAsHome() {
        return prefs.getBoolean("home_gps", false);
    }
}
