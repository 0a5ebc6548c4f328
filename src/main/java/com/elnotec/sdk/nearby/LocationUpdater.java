/*
 * Reports the device's current location to the cloud's device-update endpoint, tagged with the
 * reason for the update. A call is dropped when location tracking is off or no location is given.
 * Otherwise it posts the location JSON and the application id, and on failure schedules itself
 * again with one fewer retry. Success only logs the response, so nothing here keeps state between
 * calls.
 */
package com.elnotec.sdk.nearby;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.system.logging.Logger2;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocationUpdater {
    public static LocationUpdater instance;

    /**
     * Each label is written into the location JSON as loc_reason.
     */
    public enum UpdateReason {
        FOREGROUND("opened"),
        REACTIVATED("reactivated"),
        DEFAULT("default"),
        REMOTEREQUEST("remote_requested"),
        INVOKED("invoked");

        String label;

        UpdateReason(String label) {
            this.label = label;
        }
    }

    public void postLocation(@Nullable final RoxLocation location,
                             @NonNull final UpdateReason reason,
                             final int retries) {
        if (!EngineState.locationActive) {
            Logger2.info("Not going to call nearby, location deactivated");
            return;
        }

        if (location == null) {
            Logger2.info("Not going to call nearby, location null");
            return;
        }

        JSONObject guts = new JSONObject();

        try {
            final JSONObject locationObj = location.toJson();
            locationObj.putOpt("loc_reason", reason.label.toLowerCase());

            guts.putOpt("location", locationObj);
            // putOpt leaves application_id out when it is null.
            guts.putOpt("application_id", EngineState.applicationId);

            ApiClient client = ApiClient.create();

            JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, @Nullable String responseString, @Nullable Throwable throwable) {
                    String resp = "";
                    String thresp = "";

                    if (responseString != null) { resp = ": " + responseString; }
                    if (throwable != null) { thresp = ": " + throwable.getLocalizedMessage(); }
                    Logger2.warn("Nearby failure " + statusCode + " : " + resp + " :");
                    Logger2.debug("Retries remaining: " + retries);
                    Logger2.error("Throwable message: " + thresp);

                    // Retries count down, and a call made with zero retries gets no further retry,
                    // so retries 3 means up to four requests. The delay 30 - retry*10 is in
                    // milliseconds: starting from 3, the waits are 10, then 20, then 30.
                    int retry = retries - 1;
                    if (retry >= 0) {
                        // new Handler() binds to the Looper of the thread running this callback,
                        // so the retry runs on that thread, which must have a Looper.
                        final Handler handler = new Handler();
                        final int finalRetry = retry;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The retry goes back through postLocation, so the location-active
                                // and null checks run again before resending.
                                postLocation(location, reason, finalRetry);
                            }
                        }, (30- (retry * 10)));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, @Nullable Throwable throwable, @Nullable JSONObject errorResponse) {
                    // The JSON form of failure is routed into the string form, so both share one
                    // logging and retry path.
                    onFailure(statusCode, headers, errorResponse != null ? errorResponse.toString() : null, throwable);
                }

                @Override
                public void onSuccess(int i, Header[] headers, @NonNull JSONObject jsonObject) {
                    Logger2.debug("Response: " + jsonObject.toString());
                }
            };

            StringEntity entity = new StringEntity(guts.toString());
            entity.setContentType("application/json");

            // buildUrl puts the device id into the path, which is why the body carries only the
            // application id.
            String path = ApiClient.buildUrl("<api_root>/devices/<device_id>/update");
            Logger2.debug("Location update path: " + path);
            Logger2.debug("Location update POST json: " + guts.toString());

            client.http.post(ELNOTECService.context, path, entity, "application/json",
                    responseHandler);
        } catch (JSONException e) {
            Logger2.error("Couldn't post requested nearby, json exception", e);
        } catch (UnsupportedEncodingException e) {
            Logger2.error("Coudn't post requested nearby, encoding exception", e);
        }
    }
}
