package com.garrotor.advert.adattribution;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * An event of the Elnotec proximity engine (beacon, geofence, place or wifi signal).
 */
public class ElnotecEvent extends GeofenceEvent {
    private final String name;

    public ElnotecEvent(EventType type, String id, String name, Location location, MonitoredType monitoredType) {
        super(type, new Date(), monitoredType, id, location != null ? location.getLatitude() : null, location != null ? location.getLongitude() : null);
        this.name = name;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return super.toJson().put("source", "elnotec").putOpt("name", name);
    }
}
