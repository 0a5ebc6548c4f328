/*
 * Holds the id and type of whatever caused an action to fire and turns them into the JSON that
 * webhook payloads and log entries use.
 */
package com.elnotec.sdk.actions;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public final class TriggerDescriptor {
    public String triggerId;
    public String triggerType;

    public TriggerDescriptor(String triggerId, String triggerType) {
        this.triggerId = triggerId;
        this.triggerType = triggerType;
    }

    @NonNull
    public final JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.putOpt("trigger_type", triggerType);
        object.putOpt("trigger_id", triggerId);
        return object;
    }
}
