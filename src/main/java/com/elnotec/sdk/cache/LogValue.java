package com.elnotec.sdk.cache;

import org.json.JSONObject;

/**
 * An entry of a log that is sent as JSON.
 */
public interface LogValue {
    JSONObject toJson();
}
