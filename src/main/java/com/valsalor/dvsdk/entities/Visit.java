/*
 * Parses a visit response, keeping only the impression id stored under "impid".
 */
package com.valsalor.dvsdk.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Visit {


    private static final String IMPRESSION_ID_KEY = "impid";

    /**
     * Public and never set in this class; the constructor fills only impressionId.
     */
    public String tagInfo;
    private String impressionId;

    /**
     * @param jsonObject visit response JSON containing the impression id
     */
    public Visit(JSONObject jsonObject) {
        // Null input or a missing "impid" leaves impressionId null; the exception is only printed.
        if (jsonObject != null) {
            try {
                impressionId = jsonObject.getString(IMPRESSION_ID_KEY);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getImpressionId() {
        return impressionId;
    }
}
