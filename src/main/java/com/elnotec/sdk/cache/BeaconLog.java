package com.elnotec.sdk.cache;

import android.support.annotation.NonNull;

import com.elnotec.sdk.actions.TriggerDescriptor;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.system.logging.Logger2;
import com.elnotec.system.util.Clock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The log being collected: the proximity samples and last location of each ranged beacon (by
 * key), and the events. It is due for upload LOG_PERIOD_MS after it was started.
 */
public final class BeaconLog {

    public static final long LOG_PERIOD_MS = 5 * 60 * 1000;

    @NonNull
    public final Map<String, List<ProximitySample>> beacons = new HashMap<>();
    @NonNull
    public final Map<String, RoxLocation> locations = new HashMap<>();
    @NonNull
    final List<JSONObject> events = new ArrayList<>();
    private final long startTime = Clock.now();

    public boolean isExpired() {
        return Clock.now() - startTime > LOG_PERIOD_MS;
    }

    /** Whether there is anything to upload. */
    public boolean isReady() {
        return !beacons.isEmpty() || !events.isEmpty();
    }

    /** Records what became of an action fired by a trigger. */
    public void logEvent(String event, String actionId, String correlationId, TriggerDescriptor trigger, boolean appAction) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "action");
            json.put("event", event);
            json.putOpt("action_id", actionId);
            json.putOpt("correlation_id", correlationId);
            json.putOpt("trigger", trigger != null ? trigger.toJson() : null);
            json.put("is_app", appAction);
            logRecord(json);
        } catch (JSONException e) {
            Logger2.error("Couldn't log action event", e);
        }
    }

    void logRecord(JSONObject record) throws JSONException {
        record.put("ts", Clock.now());
        events.add(record);
    }

    public static ProximitySample lastSample(List<ProximitySample> samples) {
        return samples.get(samples.size() - 1);
    }

    @NonNull
    JSONObject toJson() throws JSONException {
        JSONArray ranged = new JSONArray();
        for (Map.Entry<String, List<ProximitySample>> entry : beacons.entrySet()) {
            JSONArray samples = new JSONArray();
            for (ProximitySample sample : entry.getValue()) {
                samples.put(sample.toJson());
            }
            JSONObject beacon = new JSONObject().put("key", entry.getKey()).put("samples", samples);
            RoxLocation location = locations.get(entry.getKey());
            if (location != null) {
                beacon.put("location", location.toJson());
            }
            ranged.put(beacon);
        }
        return new JSONObject().put("start", startTime).put("end", Clock.now())
                .put("beacons", ranged).put("events", new JSONArray(events));
    }
}
