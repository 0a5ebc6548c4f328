/*
 * Holds five JavaScript function names read from the nested object that BootstrapData takes from
 * its "jse" key. The constructor reads each one as a required string, and getters expose them
 * read-only.
 */
package com.valsalor.dvsdk.entities;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class BootstrapDataJsApiFunctions {
    private static final String GET_TAG_INFO_QUERY_KEY = "infq";
    private static final String GET_IMPRESSION_ID_KEY = "gimp";
    private static final String ADD_COMPANION_ID_KEY = "comp";
    private static final String GET_TAG_INFO_KEY = "inf";
    private static final String FIRE_SDK_RENDERED_KEY = "fipx";

    @SerializedName(GET_TAG_INFO_QUERY_KEY)
    private String getTagInfoQueryFunction;

    @SerializedName(GET_IMPRESSION_ID_KEY)
    private String getImpressionIdFunction;

    @SerializedName(ADD_COMPANION_ID_KEY)
    private String addCompanionIdFunction;

    @SerializedName(GET_TAG_INFO_KEY)
    private String getTagInfoFunction;

    @SerializedName(FIRE_SDK_RENDERED_KEY)
    private String fireSdkRenderedFunction;

    public BootstrapDataJsApiFunctions(JSONObject jsonObject) {
        if (jsonObject != null) {
            // All five reads share one try block. A missing key stops parsing there: names read
            // before it keep their values and the rest stay null. A null object leaves all five
            // null.
            try {
                getTagInfoQueryFunction = jsonObject.getString(GET_TAG_INFO_QUERY_KEY);
                getImpressionIdFunction = jsonObject.getString(GET_IMPRESSION_ID_KEY);
                addCompanionIdFunction = jsonObject.getString(ADD_COMPANION_ID_KEY);
                getTagInfoFunction = jsonObject.getString(GET_TAG_INFO_KEY);
                fireSdkRenderedFunction = jsonObject.getString(FIRE_SDK_RENDERED_KEY);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Despite the getter's name, it returns the function name read from "infq", not the key
     * itself.
     */
    public String getGetTagInfoQueryKey() {
        return getTagInfoQueryFunction;
    }

    public String getFireSdkRenderedFunction() {
        return fireSdkRenderedFunction;
    }

    public String getGetTagInfoFunction() {
        return getTagInfoFunction;
    }

    public String getAddCompanionIdFunction() {
        return addCompanionIdFunction;
    }

    public String getGetImpressionIdFunction() {
        return getImpressionIdFunction;
    }
}
