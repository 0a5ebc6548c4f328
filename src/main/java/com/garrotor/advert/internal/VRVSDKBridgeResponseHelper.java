/*
 * Static helpers that turn sizes, location, scroll geometry, volume and styling into JSON strings
 * for the bridge, several of them carrying a boolean success key. Failures while building are
 * turned into an error response via buildErrorResponse, whose shared buildResponse falls back to a
 * hand-assembled string if even that JSON cannot be built. Floats are formatted in a fixed locale
 * and parsed back to double so the JSON carries short decimal values.
 */
package com.garrotor.advert.internal;

import android.graphics.Point;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garrotor.advert.AdRequest;
import com.garrotor.advert.Size;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class VRVSDKBridgeResponseHelper {

    private static final String WIDTH_KEY = "width";
    private static final String HEIGHT_KEY = "height";
    private static final String X_KEY = "x";
    private static final String Y_KEY = "y";
    private static final String SUCCESS_KEY = "success";
    private static final String RESULT_KEY = "result";
    private static final String FRAME_KEY = "frame";

    /**
     * Returns an object with width and height, or null for a null size or a JSON failure.
     */
    @Nullable
    static String sizeToJson(@Nullable Size size) {
        if (size != null) {
            JSONObject sizeJson = new JSONObject();
            try {
                sizeJson.put(WIDTH_KEY, size.getWidth());
                sizeJson.put(HEIGHT_KEY, size.getHeight());
            } catch (JSONException e) {
                return null;
            }
            return sizeJson.toString();
        }
        return null;
    }

    public static String generateLocationInfo(AdRequest currentRequest) {
        // A missing request or location yields a response with success false and the error text No
        // location available.
        if (currentRequest == null || currentRequest.getLocation() == null) {

            return buildErrorResponse("No location available");
        } else {
            //{"success":true, "latitude":66, "longitude":53, "accuracy": 10.3}
            JSONObject locationJson = new JSONObject();
            try {
                Location location = currentRequest.getLocation();
                locationJson.put("success", true);
                locationJson.put("latitude", location.getLatitude());
                locationJson.put("longitude", location.getLongitude());
                // Formatting with %f in an English locale gives a dot decimal with six digits, so
                // a float accuracy of 10.3 becomes 10.300000 and then the double 10.3 rather than
                // the widened float value 10.300000190734863.
                String stringAccuracy = String.format(Locale.ENGLISH, "%f", location.getAccuracy());
                locationJson.put("accuracy", Double.parseDouble(stringAccuracy));
                locationJson.put("overridden", currentRequest.isLocationOverridden);

            } catch (JSONException | NullPointerException e) {
                // A null value met while reading the request also ends here, as an error response
                // carrying the exception message.
                return buildErrorResponse(e.getMessage());
            }
            return locationJson.toString();
        }
    }


    /**
     * Builds the scrollView frame, content size and offset, plus an adView frame whose presence
     * depends on isIncluded; a JSON failure returns an empty string.
     */
    static String buildScrollViewInfo(@NonNull Point scrollViewPosition,
                                      @NonNull Size scrollViewSize,
                                      @NonNull Size webViewContentSize,
                                      @NonNull Point scrollViewOffset,
                                      @Nullable Point adViewPosition,
                                      @Nullable Size adViewSize, boolean isIncluded) {
      /*{
        "scrollView":{
        "frame":{
        "x":0,
         "y":64,
          "width":320,
          "height":504
        },
        "contentSize":{
        "width":3000,
          "height":100
        },
        "offset":{
        "x":50,
          "y":50
        }
      },
      "adView":{
      "frame":{
      "x":30,
      "y":30,
      "width":166,
      "height":88
      }
      }
     }*/

        JSONObject result = new JSONObject();

        try {
            JSONObject scrollViewJSON = new JSONObject();
            JSONObject scrollViewFrameJSON = new JSONObject();

            scrollViewFrameJSON.put(X_KEY, scrollViewPosition.x);
            scrollViewFrameJSON.put(Y_KEY, scrollViewPosition.y);
            scrollViewFrameJSON.put(WIDTH_KEY, scrollViewSize.getWidth());
            scrollViewFrameJSON.put(HEIGHT_KEY, scrollViewSize.getHeight());
            scrollViewJSON.put(FRAME_KEY, scrollViewFrameJSON);

            JSONObject contentSizeJSON = new JSONObject();
            contentSizeJSON.put(WIDTH_KEY, webViewContentSize.getWidth());
            contentSizeJSON.put(HEIGHT_KEY, webViewContentSize.getHeight());
            scrollViewJSON.put("contentSize", contentSizeJSON);

            JSONObject contentOffsetJSON = new JSONObject();
            contentOffsetJSON.put(X_KEY, scrollViewOffset.x);
            contentOffsetJSON.put(Y_KEY, scrollViewOffset.y);
            scrollViewJSON.put("offset", contentOffsetJSON);

            scrollViewJSON.put("contentSize", contentSizeJSON);

            JSONObject adViewJSON = new JSONObject();

            JSONObject adViewFrameJSON = new JSONObject();

            // Included: the ad frame is always written, using zeros when either the position or
            // the size is missing.
            if (isIncluded) {
                if (adViewPosition != null && adViewSize != null) {
                    adViewFrameJSON.put(X_KEY, adViewPosition.x);
                    adViewFrameJSON.put(Y_KEY, adViewPosition.y);
                    adViewFrameJSON.put(WIDTH_KEY, adViewSize.getWidth());
                    adViewFrameJSON.put(HEIGHT_KEY, adViewSize.getHeight());
                } else {
                    adViewFrameJSON.put(X_KEY, 0);
                    adViewFrameJSON.put(Y_KEY, 0);
                    adViewFrameJSON.put(WIDTH_KEY, 0);
                    adViewFrameJSON.put(HEIGHT_KEY, 0);
                }

                adViewJSON.put(FRAME_KEY, adViewFrameJSON);
                result.put("adView", adViewJSON);
            } else {
                // Not included: an all-zero adView is written only when both position and size are
                // null; otherwise the adView key is left out.
                if (adViewPosition == null && adViewSize == null) {
                    adViewFrameJSON.put(X_KEY, 0);
                    adViewFrameJSON.put(Y_KEY, 0);
                    adViewFrameJSON.put(WIDTH_KEY, 0);
                    adViewFrameJSON.put(HEIGHT_KEY, 0);

                    adViewJSON.put(FRAME_KEY, adViewFrameJSON);
                    result.put("adView", adViewJSON);
                }
            }

            result.put("scrollView", scrollViewJSON);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        return result.toString();
    }

    static String buildDeviceAttributes(float volume) {
        JSONObject result = new JSONObject();
        try {

            result.put(SUCCESS_KEY, true);

            JSONObject deviceAttributes = new JSONObject();
            // Rounds to two decimals before parsing, e.g. 0.756 becomes 0.76; a NaN volume parses
            // but then makes put throw, which becomes an error response.
            String stringVolume = String.format(Locale.ENGLISH, "%.2f", volume);
            deviceAttributes.put("volume", Double.parseDouble(stringVolume));

            result.put("deviceAttributes", deviceAttributes);
        } catch (JSONException | NumberFormatException e) {
            return buildErrorResponse(e.getMessage());
        }
        return result.toString();
    }

    /**
     * Same rounding as buildDeviceAttributes, but the result holds only the volume key, with no
     * success flag.
     */
    static String buildVolumeJson(float volume) {
        JSONObject result = new JSONObject();
        try {
            String stringVolume = String.format(Locale.ENGLISH, "%.2f", volume);
            result.put("volume", Double.parseDouble(stringVolume));
        } catch (JSONException | NumberFormatException e) {
            return buildErrorResponse(e.getMessage());
        }
        return result.toString();
    }

    static String buildStylingResponse(JSONObject style) {
        JSONObject result = new JSONObject();
        try {
            result.put(SUCCESS_KEY, true);
            result.put("styling", style);
        } catch (JSONException | NumberFormatException e) {
            return buildErrorResponse(e.getMessage());
        }
        return result.toString();
    }


    /**
     * Produces only success true.
     */
    static String buildSuccessResponse() {
        return buildResponse(true, null, null);
    }

    /**
     * success is true and the given boolean goes under result.
     */
    static String buildBooleanResponse(boolean result) {
        return buildResponse(true, null, result);
    }

    /**
     * success is false; the string goes under error and the boolean under result.
     */
    static String buildStringResultResponse(@NonNull String result, boolean success) {
        return buildResponse(false, result, success);
    }

    static String buildErrorResponse(String error) {
        return buildResponse(false, error, null);
    }

    /**
     * The error and result keys are added only when their values are non-null.
     */
    private static String buildResponse(boolean successFlag, @Nullable String message, @Nullable Boolean result) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(SUCCESS_KEY, successFlag);

            if (message != null) {
                jsonObject.put("error", message);
            }

            if (result != null) {
                jsonObject.put(RESULT_KEY, result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Built by hand so callers still get a JSON-shaped string when JSONObject fails.
            return "{\"success\": false, \"error\":\"" + e.getMessage() + "\"}";
        }
        return jsonObject.toString();
    }
}
