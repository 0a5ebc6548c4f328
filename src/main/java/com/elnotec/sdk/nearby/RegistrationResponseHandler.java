/*
 * Receives the reply to a registration request. A failure clears the manager's registered flag and
 * logs the headers, status, body and error. A success sets the flag, stores the returned alias and
 * applies the rest of the response through handleRegistrationResponse. It then asks NearbyManager
 * for nearby data if a location is already known.
 */
package com.elnotec.sdk.nearby;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.system.logging.Logger2;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public final class RegistrationResponseHandler extends JsonHttpResponseHandler {
    final RegistrationManager manager;

    public RegistrationResponseHandler(RegistrationManager registrationManager) {
        this.manager = registrationManager;
    }

    @Override
    public final void onFailure(int statusCode, @Nullable Header[] headers, @Nullable String responseString, @Nullable Throwable throwable) {
        String throwableMessage = "";
        // Any failure, whatever its status code, marks the device as not registered.
        this.manager.registered = false;
        if (headers != null) {
            Logger2.warn("Headers:");
            for (Header header : headers) {
                Logger2.warn(header.getName() + ", " + header.getValue());
            }
        }
        StringBuilder sb = new StringBuilder("Registration failure ");
        sb.append(statusCode);
        // The body gets a ": " prefix only when present, giving "Registration failure 500: {...}"
        // or just "Registration failure 500".
        if (responseString != null) {
            responseString = ": " + responseString;
        } else {
            responseString = "";
        }
        sb.append(responseString);
        Logger2.error(sb.toString());
        StringBuilder sb2 = new StringBuilder("Registration failure throwable ");
        if (throwable != null) {
            throwableMessage = ": " + throwable.getLocalizedMessage();
        }
        sb2.append(throwableMessage);
        Logger2.info(sb2.toString());
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        // Folds the JSON failure variant into the string one, so both paths log and clear
        // registered in the same way.
        onFailure(statusCode, headers, errorResponse != null ? errorResponse.toString() : null, throwable);
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, @NonNull JSONObject response) {
        LocationManager locationManager;
        RoxLocation loc;

        this.manager.registered = true;
        Logger2.info("Registration success!");
        Logger2.info("Registration response: " + response.toString());
        // optString with a null fallback stores null when "alias" is absent, and getAlias then
        // reports "UNKNOWN".
        manager.alias = response.optString("alias", null);
        RegistrationManager.handleRegistrationResponse(response);
        locationManager = LocationManager.getInstance();
        loc = locationManager.getRoxLocation();
        // The nearby call is made only after the response has been applied, and is skipped when no
        // location has been obtained yet.
        if (loc != null) {
            NearbyManager.getInstance().callNearbyLocation(loc);
        }

    }
}
