package com.elnotec.sdk.messages;

import com.elnotec.sdk.regions.SignalOriginType;

import org.json.JSONObject;

import java.util.Locale;

/**
 * The signal of an event, read from its JSON: id, name and origin type.
 */
public class ELNOTECSignal {

    private final String id;
    private final String name;
    private final String typeDescription;

    public ELNOTECSignal(JSONObject json) {
        id = json.optString("id", null);
        name = json.optString("name", null);
        typeDescription = json.optString("origin_type", "").toLowerCase(Locale.US);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The origin type as the logs name it: "beacon", "geofence", "wifi", "place" or "gps". */
    public String getTypeDescription() {
        return typeDescription;
    }

    public SignalOriginType getType() {
        return typeDescription.isEmpty() ? null : SignalOriginType.valueOf(typeDescription.toUpperCase(Locale.US));
    }
}
