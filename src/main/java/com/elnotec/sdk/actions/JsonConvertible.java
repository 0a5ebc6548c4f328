/*
 * A type that can describe itself as a JSON object.
 */
package com.elnotec.sdk.actions;

import org.json.JSONObject;

public interface JsonConvertible {
    JSONObject toJson();
}
