package com.garrotor.advert.adattribution;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * A Swirl beacon event with the signal strength it was seen at.
 */
public class SwirlGeofenceEvent extends GeofenceEvent {
    private final String rssi;

    public SwirlGeofenceEvent(EventType type, String id, String rssi) {
        super(type, new Date(), MonitoredType.BEACON, id);
        this.rssi = rssi;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return super.toJson().put("source", "swirl").putOpt("rssi", rssi);
    }
}
