/*
 * Holds one registered beacon parsed from server JSON: its id, name, monitoring setting, tags and
 * the iBeacon identity used to match radio readings. It acts as an action trigger through a
 * descriptor built from its id, and serializes a public view of itself that includes the proximity
 * of its current identifier.
 */
package com.elnotec.sdk.beacons;

import android.support.annotation.NonNull;

import com.elnotec.sdk.actions.JsonConvertible;
import com.elnotec.sdk.actions.Trigger;
import com.elnotec.sdk.actions.TriggerDescriptor;
import com.elnotec.sdk.regions.SignalOriginType;
import com.elnotec.system.logging.Logger2;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object representing a registered beacon
 */
public final class Beacon implements JsonConvertible, Trigger {

    @NonNull
    private Set<String> tags = new HashSet<>();
    public String id;
    private String name;
    private String monitoring;
    private TriggerDescriptor tag;
    private boolean isApp;
    /**
     * Replaced with a fresh reading each time the ranger matches this beacon, so the proximity in
     * toJson comes from the latest sighting.
     */
    public RangedBeacon identifier;

    public Beacon(@NonNull JSONObject data) throws JSONException {
        // Ids are stored upper-cased, so "ab12" and "AB12" become the same id.
        this.id = data.getString("id").toUpperCase();
        this.name = data.getString("name");
        this.monitoring = data.getString("monitoring");
        this.identifier = new RangedBeacon(data.getJSONObject("ibeacon"));
        // is_app defaults to true when absent; the other keys are required and throw JSONException
        // when missing.
        this.isApp = data.optBoolean("is_app", true);

        JSONObject meta = data.getJSONObject("meta");
        JSONArray arr = meta.getJSONArray("tags");
        for (int i = 0; i < arr.length(); i++) {
            this.tags.add(arr.getString(i));
        }

        this.tag = new TriggerDescriptor(this.id, "beacon");
    }

    @Override
    @NonNull
    public final JSONObject toJson() {
        // A JSONException partway through is logged and the partly filled object is still
        // returned, never null.
        JSONObject ret = new JSONObject();
        try {
            ret.put("id", this.id);
            ret.put("name", this.name);
            JSONArray tagArr = new JSONArray();
            for (String s : this.tags) {
                tagArr.put(s);
            }
            ret.put("tags", tagArr);
            ret.putOpt("origin_type", SignalOriginType.BEACON);
            ret.put("proximity", this.identifier.getProximity());
        } catch (JSONException e) {
            Logger2.info("JSON error construction public beacon object");
        }
        return ret;
    }

    @Override
    @NonNull
    public final JSONObject toJson2() throws JSONException {
        return this.toJson();
    }

    @Override
    public final TriggerDescriptor getDescriptor() {
        return this.tag;
    }

    @Override
    public final SignalOriginType getOrigin() {
        return SignalOriginType.BEACON;
    }
}
