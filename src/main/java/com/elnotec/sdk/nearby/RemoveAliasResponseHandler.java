/*
 * Reports the outcome of an alias removal request to a status callback. On success the manager
 * reloads its alias from the device id and reports the new value. On failure the alias is left as
 * it is, the error is logged, and the callback receives the current alias.
 */
package com.elnotec.sdk.nearby;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.logging.Logger2;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public final class RemoveAliasResponseHandler extends JsonHttpResponseHandler {
    final ELNOTECStatusCallback callback;
    final RegistrationManager manager;

    public RemoveAliasResponseHandler(RegistrationManager registrationManager, ELNOTECStatusCallback callback) {
        this.manager = registrationManager;
        this.callback = callback;
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, @Nullable Throwable throwable, @Nullable JSONObject errorResponse) {
        String throwableMessage = "";
        StringBuilder sb = new StringBuilder("Set alias failure ");
        sb.append(statusCode);
        sb.append(errorResponse != null ? ": " + errorResponse.toString() : "");
        Logger2.debug(sb.toString());
        StringBuilder sb2 = new StringBuilder("Set alias failure throwable: ");
        if (throwable != null) {
            throwableMessage = ": " + throwable.getLocalizedMessage();
        }
        sb2.append(throwableMessage);
        Logger2.warn(sb2.toString());
        // The failure message carries the alias the manager still holds, since this request has
        // not changed it.
        StringBuilder sb3 = new StringBuilder("Failed to remove alias. Current alias is: ");
        sb3.append(this.manager.alias);
        this.callback.onFailure(sb3.toString());
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, @Nullable String responseString, @Nullable Throwable throwable) {
        // The raw body is logged here because it is dropped when this delegates with a null JSON
        // object. The callback gets the same failure message either way.
        Logger2.debug("Remove alias failure response: " + responseString);
        onFailure(statusCode, headers, throwable, (JSONObject) null);
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, @NonNull JSONObject response) {
        Logger2.info("Remove alias success!");
        Logger2.info("Remove alias response: " + response.toString());
        // Removal resets the alias to the device id, or to "UNKNOWN" when the application id is
        // missing, and that value goes into the success message.
        this.manager.loadAlias();
        StringBuilder sb = new StringBuilder("Alias set to: ");
        sb.append(this.manager.alias);
        this.callback.onSuccess(sb.toString());
    }
}
