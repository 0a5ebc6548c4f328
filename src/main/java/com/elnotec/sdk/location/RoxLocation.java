package com.elnotec.sdk.location;

import android.location.Location;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location as the SDK sends it to its cloud.
 */
public class RoxLocation extends Location {

    public RoxLocation(Location location) {
        super(location);
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("lat", getLatitude());
        json.put("lon", getLongitude());
        json.put("accuracy", getAccuracy());
        json.put("ts", getTime());
        return json;
    }
}
