/*
 * Holds the settings parsed from a bootstrap JSON response: polling intervals, a retry count, a
 * session id and end time, feature bits, an error-report limit, a mode, two string lists and a
 * nested group of JavaScript function names. The constructor does the parsing with org.json,
 * reading required keys through get* calls and optional ones through opt* calls. It hands the
 * nested "jse" object to BootstrapDataJsApiFunctions. After construction the values are read
 * through getters.
 */
package com.valsalor.dvsdk.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BootstrapData {
    private static final String JS_INTERVAL_KEY = "hi";
    private static final String JS_INTERVAL_RETRY_COUNT_KEY = "hir";
    private static final String VIEWABILITY_INTERVAL_KEY = "vi";
    private static final String TRAVERSAL_INTERVAL_KEY = "ti";
    private static final String SESSION_ID_KEY = "sessid";
    private static final String JS_RESPONSE_KEY = "js";
    private static final String TPS_DNS_NAME_KEY = "a";
    private static final String AD_CLASSES_KEY = "p";
    private static final String CONTENT_DESCRIPTION_KEY = "cd";
    private static final String JS_FUNCTION_NAMES_KEY = "jse";
    private static final String FEATURE_BITS_KEY = "fb";
    private static final String MAX_ERROR_REPORTING = "err";
    private static final String LOCATION_MINIMUM_REFRESH_MINUTES = "lmrm";
    public static final String FEATURE_BIT_ERROR_REPORTING = "errfb";
    private static final String MODE_DESCRIPTION_KEY = "mod";
    private static final String SESSION_END_TIME_KEY = "set";

    public long getSessionEndTime() {
        return sessionEndTime;
    }

    /**
     * The only setter; every other field is fixed once the constructor returns.
     */
    public void setSessionEndTime(long sessionEndTime) {
        this.sessionEndTime = sessionEndTime;
    }

    @SerializedName(SESSION_END_TIME_KEY)
    private long sessionEndTime;

    @SerializedName(JS_RESPONSE_KEY)
    private String jsResponse;

    @SerializedName(TPS_DNS_NAME_KEY)
    private String tpsDnsName;

    @SerializedName(SESSION_ID_KEY)
    private String sessionId;

    @SerializedName(TRAVERSAL_INTERVAL_KEY)
    private long traversalInterval;

    @SerializedName(VIEWABILITY_INTERVAL_KEY)
    private long viewabilityInterval;

    @SerializedName(JS_INTERVAL_KEY)
    private long jsInterval;

    @SerializedName(JS_INTERVAL_RETRY_COUNT_KEY)
    private int jsRetryCount;

    @SerializedName(LOCATION_MINIMUM_REFRESH_MINUTES)
    private int locationMinimumRefreshTime;

    @SerializedName(FEATURE_BITS_KEY)
    private ArrayList<String> featureBits;

    @SerializedName(MAX_ERROR_REPORTING)
    private int maxErrorReporting;

    @SerializedName(MODE_DESCRIPTION_KEY)
    private ModeDefinition modeValue;

    @SerializedName(AD_CLASSES_KEY)
    private ArrayList<String> adClasses;

    @SerializedName(CONTENT_DESCRIPTION_KEY)
    private ArrayList<String> contentDescriptions;

    @SerializedName(JS_FUNCTION_NAMES_KEY)
    private BootstrapDataJsApiFunctions bootstrapDataJsApiFunctions;

    /**
     * A null jsonObject skips everything, leaving every field at its default and both lists null.
     */
    public BootstrapData(JSONObject jsonObject) {
        if (jsonObject != null) {
            // Created before the try so these two lists stay non-null even when parsing stops
            // early.
            adClasses = new ArrayList<>();
            contentDescriptions = new ArrayList<>();

            // All reads share this one try block. A get* call throws on a missing or mistyped key,
            // so the first failure skips every later key, which keeps 0, null or an empty list.
            try {
                jsResponse = jsonObject.getString(JS_RESPONSE_KEY);
                tpsDnsName = jsonObject.getString(TPS_DNS_NAME_KEY);
                sessionId = jsonObject.getString(SESSION_ID_KEY);
                traversalInterval = jsonObject.getLong(TRAVERSAL_INTERVAL_KEY);
                viewabilityInterval = jsonObject.getLong(VIEWABILITY_INTERVAL_KEY);
                jsInterval = jsonObject.getLong(JS_INTERVAL_KEY);
                jsRetryCount = jsonObject.getInt(JS_INTERVAL_RETRY_COUNT_KEY);
                // Optional: optInt gives 0 when the key is absent or not numeric, with no
                // exception.
                locationMinimumRefreshTime = jsonObject.optInt(LOCATION_MINIMUM_REFRESH_MINUTES);

                // getJSONArray throws when "fb" is missing, which also skips every key read after
                // this one.
                JSONArray featureBitsJsonArray = jsonObject.getJSONArray(FEATURE_BITS_KEY);
                if (featureBitsJsonArray != null && featureBitsJsonArray.length() > 0) {
                    featureBits = new ArrayList<>();
                    for (int i = 0; i < featureBitsJsonArray.length(); i++) {
                        featureBits.add(featureBitsJsonArray.getString(i));
                    }
                }

                maxErrorReporting = jsonObject.getInt(MAX_ERROR_REPORTING);
                // fromString returns null for text matching no mode, so getMode can return null
                // even after a full parse; a missing "mod" key throws instead.
                modeValue = ModeDefinition.fromString(jsonObject.getString(MODE_DESCRIPTION_KEY));
                // Optional: optLong gives 0 when "set" is absent.
                sessionEndTime = jsonObject.optLong(SESSION_END_TIME_KEY);

                // Required, unlike "cd"; an empty array leaves adClasses empty rather than null.
                JSONArray adClassesJsonArray = jsonObject.getJSONArray(AD_CLASSES_KEY);
                for (int i = 0; i < adClassesJsonArray.length(); i++) {
                    adClasses.add(adClassesJsonArray.getString(i));
                }

                // Only a missing "jse" throws here. Errors inside the nested object are caught by
                // BootstrapDataJsApiFunctions itself.
                JSONObject bootstrapDataJsApiFunctionsObject = jsonObject.getJSONObject(JS_FUNCTION_NAMES_KEY);
                bootstrapDataJsApiFunctions = new BootstrapDataJsApiFunctions(bootstrapDataJsApiFunctionsObject);

                // optJSONArray returns null when "cd" is absent, leaving contentDescriptions
                // empty.
                JSONArray contentDescriptionsJsonArray = jsonObject.optJSONArray(CONTENT_DESCRIPTION_KEY);
                if (contentDescriptionsJsonArray != null) {
                    for (int i = 0; i < contentDescriptionsJsonArray.length(); i++) {
                        contentDescriptions.add(contentDescriptionsJsonArray.getString(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public ModeDefinition getMode() {
        return modeValue;
    }

    public ArrayList<String> getContentDescriptions() {
        return contentDescriptions;
    }

    public ArrayList<String> getFeatureBits() {
        return featureBits;
    }

    public int getJsRetryCount() {
        return jsRetryCount;
    }

    public long getJsInterval() {
        return jsInterval;
    }

    public long getViewabilityInterval() {
        return viewabilityInterval;
    }

    public long getTraversalInterval() {
        return traversalInterval;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getTpsDnsName() {
        return tpsDnsName;
    }

    public String getJsResponse() {
        return jsResponse;
    }

    public ArrayList<String> getAdClasses() {
        return adClasses;
    }

    public int getLocationMinimumRefreshTime() {
        return locationMinimumRefreshTime;
    }

    public BootstrapDataJsApiFunctions getBootstrapDataJsApiFunctions() {
        return bootstrapDataJsApiFunctions;
    }

    public int getMaxErrorReporting() {
        return maxErrorReporting;
    }

    /**
     * Matches with String.equals, so case and exact spelling matter.
     */
    public boolean containsFeatureBit(String featureBit) {
        // featureBits stays null when the "fb" array is empty or missing
        return featureBits != null && featureBits.contains(featureBit);
    }
}
