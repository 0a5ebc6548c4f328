package com.garrotor.advert.adattribution;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * A beacon region event (enter/exit of a region, or start/end of monitoring).
 */
public class RegionEvent extends GeofenceEvent {
    private final String name;

    public RegionEvent(EventType type, String uuid, String name) {
        super(type, new Date(), MonitoredType.BEACON, uuid);
        this.name = name;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return super.toJson().putOpt("name", name);
    }
}
