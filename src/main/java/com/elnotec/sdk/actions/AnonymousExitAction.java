/*
 * Builds a fixed JSON record for an exit event with action "none", without any parsed action
 * behind it. A JSONException is logged, and whatever was put so far is returned.
 */
package com.elnotec.sdk.actions;

import com.elnotec.system.logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public final class AnonymousExitAction implements JsonConvertible {
    public AnonymousExitAction() {
    }

    @Override
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("event", "exit");
            json.putOpt("action", "none");
        } catch (JSONException e) {
            Logger2.info("Cannot make anonymous exit action");
        }
        return json;
    }
}
