package com.elnotec.sdk.cache;

import com.elnotec.sdk.beacons.RangedBeacon;
import com.elnotec.system.proximity.ProximityLevel;
import com.elnotec.system.util.Clock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A run of sightings of one beacon at one proximity: how many, from when to when.
 */
public final class ProximitySample implements LogValue {

    public int count = 1;
    public final long startTime;
    public long endTime;
    /** The proximity the beacon was seen at. */
    public final ProximityLevel source;
    private final int rssi;

    public ProximitySample(RangedBeacon beacon) {
        startTime = endTime = Clock.now();
        source = beacon.getProximity();
        rssi = beacon.rssi;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("proximity", source.name());
            json.put("count", count);
            json.put("start", startTime);
            json.put("end", endTime);
            json.put("rssi", rssi);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
