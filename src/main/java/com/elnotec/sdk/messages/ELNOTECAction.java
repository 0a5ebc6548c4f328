/*
 * Turns one action JSON object into typed fields that the getters read back. The constructor maps
 * the "event" string to an ActionTriggerEvent and the "action" string to an
 * ActionPresentationType, matching case-insensitively and falling back to NONE. It copies the text
 * fields with optString, so a missing key gives "". Tags and valid times stay as raw JSON arrays
 * and are read only when their getters run. Construction is package-private, and ROXEventInfo
 * rebuilds actions this way from stored JSON.
 */
package com.elnotec.sdk.messages;

import com.elnotec.sdk.actions.ActionTriggerEvent;
import com.elnotec.system.logging.Logger2;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ELNOTECAction {
    private ActionPresentationType presentationType;
    private ActionTriggerEvent triggerEvent;
    private String id;
    private String name;
    private String message;
    private String correlationId;
    private String url;
    /**
     * Holds -1 when the JSON has no "frequency" key.
     */
    private long frequencyMin;
    private JSONArray tags;
    private JSONArray validTimes;

    public ActionPresentationType getPresentationType() {
        return presentationType;
    }

    public ActionTriggerEvent getTriggerEvent() {
        return triggerEvent;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Builds a fresh set on each call, so duplicate tags collapse into one and changes to the
     * result do not touch the action; with no "tags" array it returns an empty set.
     */
    public Set<String> getTags() {
        Set<String> result = new HashSet<>();
        if (tags != null) {
            for (int i=0; i < tags.length(); i++) {
                result.add(tags.optString(i));
            }
        }
        return result;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public String getUrl() {
        return url;
    }

    public long getFrequencyMin() {
        return frequencyMin;
    }

    /**
     * Reads only the first valid_times entry. It returns 0 when there is no array, when the array
     * is empty (getJSONObject(0) throws) or when "start" is missing.
     */
    public long getActiveStartDate() {
        long startDate = 0;
        if (validTimes != null) {
            try {
                JSONObject startTime = validTimes.getJSONObject(0);
                startDate = startTime.getLong("start");
            } catch (JSONException e){
                Logger2.debug("JSON ERROR: " + e);
            }
        }
        return startDate;
    }

    /**
     * Reads the same first entry as getActiveStartDate. Long.MAX_VALUE is the result when no end
     * can be read, so such an action has no expiry.
     */
    public long getExpiresDate() {
        long endDate = Long.MAX_VALUE;
        if (validTimes != null) {
            try {
                JSONObject endTime = validTimes.getJSONObject(0);
                endDate = endTime.getLong("end");
            } catch (JSONException e){
                Logger2.debug("JSON ERROR: " + e);
            }
        }
        return endDate;
    }

    /* package */ ELNOTECAction(JSONObject actionJSON) {
        String type = actionJSON.optString("action");
        String eventTrigger = actionJSON.optString("event");
        // "far", "near" and "immediate" all collapse to PROXIMITY, so the distance band is not
        // kept on the action.
        if (eventTrigger.equalsIgnoreCase("far") || eventTrigger.equalsIgnoreCase("near") || eventTrigger.equalsIgnoreCase("immediate")) {
            triggerEvent = ActionTriggerEvent.PROXIMITY;
        } else if (eventTrigger.equalsIgnoreCase("entry") || eventTrigger.equalsIgnoreCase("verified")) {
            triggerEvent = ActionTriggerEvent.ENTRY;
        } else if (eventTrigger.equalsIgnoreCase("exit")) {
            triggerEvent = ActionTriggerEvent.EXIT;
        } else {
            triggerEvent = ActionTriggerEvent.NONE;
        }

        if (type.equalsIgnoreCase("notification")) {
            presentationType = ActionPresentationType.NOTIFICATION;
        } else if (type.equalsIgnoreCase("request")) {
            presentationType = ActionPresentationType.REQUEST;
        } else if (type.equalsIgnoreCase("webview")) {
            presentationType = ActionPresentationType.WEBVIEW;
        } else if (type.equalsIgnoreCase("webhook")) {
            presentationType = ActionPresentationType.WEBHOOK_POSTED;
        } else if (type.equalsIgnoreCase("place")) {
            presentationType = ActionPresentationType.PLACE_VERIFIED;
        } else {
            presentationType = ActionPresentationType.NONE;
        }

        id = actionJSON.optString("id");
        correlationId = actionJSON.optString("correlation_id");
        name = actionJSON.optString("name");
        message = actionJSON.optString("message");

        frequencyMin = actionJSON.optLong("frequency", -1);

        tags = actionJSON.optJSONArray("tags");

        url = actionJSON.optString("url");

        validTimes = actionJSON.optJSONArray("valid_times");
    }
}
