package com.elnotec.sdk.actions;

import com.elnotec.sdk.regions.SignalOriginType;

import org.json.JSONException;
import org.json.JSONObject;

public interface Trigger {
    /**
     * Describes what caused the action to fire.
     *
     * @return the trigger's id and type
     */
    TriggerDescriptor getDescriptor();

    /**
     * Full trigger JSON used in the webhook-posted broadcast, unlike the descriptor.
     */
    JSONObject toJson2() throws JSONException;

    SignalOriginType getOrigin();
}
