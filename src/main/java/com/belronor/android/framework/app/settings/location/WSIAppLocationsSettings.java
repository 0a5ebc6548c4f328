package com.belronor.android.framework.app.settings.location;

import android.content.Context;
import android.content.SharedPreferences;

import com.belronor.android.framework.utils.ObjUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's places, kept on the device: the saved (stationary) places in their order, the
 * current place and the home place alerts follow (either may be the GPS location), and the other
 * places alerts are given for.
 */
public class WSIAppLocationsSettings {
    private static final String PREFS = "WSIAppLocationsSettings";
    private static final String STATIONARY = "stationary";
    private static final String ALERT_LOCATIONS = "alert_locations";
    private static final String HOME = "home";
    private static final String CURRENT = "current";

    private final SharedPreferences prefs;

    public WSIAppLocationsSettings(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONObject toJson(WSILocation location) throws JSONException {
        return new JSONObject().put("lat", location.getGeoPoint().latitude).put("lon", location.getGeoPoint().longitude)
                .put("short", location.getShortDescription()).put("long", location.getLongDescription(false));
    }

    private static WSILocation fromJson(JSONObject json) throws JSONException {
        return new WSILocation(json.getDouble("lat"), json.getDouble("lon"), json.getString("short"), json.getString("long"), false);
    }

    private List<WSILocation> readList(String key) {
        List<WSILocation> locations = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                locations.add(fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // a damaged list reads as empty
        }
        return locations;
    }

    private void writeList(String key, List<WSILocation> locations) {
        JSONArray array = new JSONArray();
        try {
            for (WSILocation location : locations) {
                array.put(toJson(location));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs.edit().putString(key, array.toString()).apply();
    }

    /** A place, or "gps" for the GPS location. */
    private WSILocation readPlace(String key) {
        String value = prefs.getString(key, null);
        try {
            return value == null || "gps".equals(value) ? null : fromJson(new JSONObject(value));
        } catch (JSONException e) {
            return null;
        }
    }

    private void writePlace(String key, WSILocation location) {
        try {
            prefs.edit().putString(key, location == null || location.isGPSLocation() ? "gps" : toJson(location).toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The home location, or null when there is none or the GPS location is home. */
    public WSILocation getHomeLocation() {
        return readPlace(HOME);
    }

    /** Makes the place home; null (or the GPS location) makes home follow the device. */
    public void setHomeLocation(WSILocation location) {
        writePlace(HOME, location);
    }

    public boolean isGPSLocationSetAsHome() {
        return "gps".equals(prefs.getString(HOME, null));
    }

    public boolean isHomeLocation(WSILocation location) {
        return location != null && ObjUtils.equals(location, getHomeLocation());
    }

    public WSILocation getCurrentLocation() {
        return readPlace(CURRENT);
    }

    public void setStationaryLocationAsCurrent(WSILocation location) {
        writePlace(CURRENT, location);
    }

    public void setGPSLocationAsCurrent() {
        writePlace(CURRENT, null);
    }

    public boolean isGPSLocationSetAsCurrent() {
        return "gps".equals(prefs.getString(CURRENT, null));
    }

    public List<WSILocation> getStationaryLocations() {
        return readList(STATIONARY);
    }

    /** Adds the place at the end, or renames it where it is already saved. */
    public void addStationaryLocation(WSILocation location) {
        List<WSILocation> locations = getStationaryLocations();
        int index = locations.indexOf(location);
        if (index >= 0) {
            locations.set(index, location);
        } else {
            locations.add(location);
        }
        writeList(STATIONARY, locations);
    }

    public void deleteStationaryLocation(WSILocation location) {
        List<WSILocation> locations = getStationaryLocations();
        locations.remove(location);
        writeList(STATIONARY, locations);
        if (ObjUtils.equals(location, getCurrentLocation())) {
            prefs.edit().remove(CURRENT).apply();
        }
    }

    /** Moves the saved place to the position. */
    public void fixLocationPosition(WSILocation location, int position) {
        List<WSILocation> locations = getStationaryLocations();
        if (locations.remove(location)) {
            locations.add(Math.max(0, Math.min(position, locations.size())), location);
            writeList(STATIONARY, locations);
        }
    }

    /** Alerts are also given for the place. */
    public void addOtherAlertLocation(WSILocation location) {
        List<WSILocation> locations = readList(ALERT_LOCATIONS);
        if (!locations.contains(location)) {
            locations.add(location);
            writeList(ALERT_LOCATIONS, locations);
        }
    }

    public List<WSILocation> getOtherAlertLocations() {
        return readList(ALERT_LOCATIONS);
    }
}
