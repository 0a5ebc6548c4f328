/*
 * Parses JSON text into a map that keeps only the top-level entries whose values are themselves
 * JSON objects.
 */
package com.valsalor.dvsdk.utils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class HashMapUtils {
    public static HashMap<String, Object> convertToHashMap(String str) {
        HashMap<String, Object> myHashMap = new HashMap<String, Object>();
        try {
            // Malformed text, or text that is not a JSON object, throws here, so the empty map is
            // returned.
            JSONObject jObject = new JSONObject(str);
            Iterator<String> keys = jObject.keys();
            while (keys.hasNext()) {
                String keyString = keys.next();
                Object obj = jObject.get(keyString);
                // Other value types are dropped: {"a":{"x":1},"b":2} gives a map holding only "a",
                // with its JSONObject as the value.
                if (obj instanceof JSONObject) {
                    myHashMap.put(keyString, obj);
                }
            }
        } catch (JSONException e) {
            // Failures are printed, not rethrown, so callers always get a map and cannot tell a
            // parse error from input with no object values.
            e.printStackTrace();
        }
        return myHashMap;
    }
}
