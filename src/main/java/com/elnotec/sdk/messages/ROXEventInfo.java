/*
 * Snapshots an event as the JSON text of its signal and action, plus the position and the time at
 * creation, which keeps every field a String or a primitive. The getters parse the stored JSON
 * into new ELNOTECSignal and ELNOTECAction objects on each call. They return null when parsing
 * fails. getEventLocation likewise builds a new Location each time.
 */
package com.elnotec.sdk.messages;

import android.location.Location;
import android.support.annotation.Nullable;

import com.elnotec.sdk.actions.JsonConvertible;
import com.elnotec.sdk.location.LocationSource;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records the signal, the action, the location and the time of an event.
 */
public class ROXEventInfo implements Serializable {
    /**
     * Holds the result of toJson() taken once in the constructor; later changes to the source
     * signal do not show here.
     */
    private String signalJson;
    private String actionJson;
    private double longitude;
    private double latitude;
    private float accuracy;
    private long timestamp;

    /**
     * The coordinates and accuracy are copied from the LocationSource at construction. The
     * timestamp is wall-clock milliseconds at that moment.
     */
    public ROXEventInfo(JsonConvertible signal, JsonConvertible action, LocationSource locationSource) {
        this.signalJson = signal.toJson().toString();
        this.actionJson = action.toJson().toString();
        this.longitude = locationSource.longitude;
        this.latitude = locationSource.latitude;
        this.accuracy = locationSource.accuracy;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Returns a new object on each call; a JSONException is printed and yields null rather than
     * propagating.
     */
    public @Nullable ELNOTECSignal getELNOTECSignal() {
        ELNOTECSignal result = null;
        try {
            JSONObject signalObject = new JSONObject(signalJson);
            result = new ELNOTECSignal(signalObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public @Nullable ELNOTECAction getELNOTECAction() {
        ELNOTECAction result = null;
        try {
            JSONObject actionObject = new JSONObject(actionJson);
            result = new ELNOTECAction(actionObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Builds a new Location on each call under the provider name "ELNOTEC"; only latitude,
     * longitude and accuracy are set.
     */
    public Location getEventLocation() {
        Location result = new Location("ELNOTEC");
        result.setLatitude(latitude);
        result.setLongitude(longitude);
        result.setAccuracy(accuracy);
        return result;
    }
}
