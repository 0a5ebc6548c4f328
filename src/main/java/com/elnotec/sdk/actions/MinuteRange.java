/*
 * A window of minutes since midnight, read from JSON, with a fired flag and an id.
 */
package com.elnotec.sdk.actions;

import org.json.JSONException;
import org.json.JSONObject;

public final class MinuteRange {
    public int maxMinutes;
    public int minMinutes;
    boolean fired;
    public String id;

    /**
     * Each cast unboxes an Object, so the JSON values must already be an Integer, a Boolean and a
     * String.
     */
    MinuteRange(JSONObject jsonObject) throws JSONException {
        maxMinutes = (int) jsonObject.get("max_minutes");
        minMinutes = (int) jsonObject.get("min_minutes");
        fired = (boolean) jsonObject.get("fired");
        id = (String) jsonObject.get("id");
    }

    /**
     * Both ends are excluded: with min 60 and max 120, 90 is in range but 60 and 120 are not.
     */
    final boolean isInRange(double minutesSinceMidnight) {
        return minutesSinceMidnight < maxMinutes && minutesSinceMidnight > minMinutes;
    }
}
