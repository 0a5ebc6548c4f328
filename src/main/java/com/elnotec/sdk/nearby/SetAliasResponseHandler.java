/*
 * Reports the outcome of a request to set a new alias through a status callback. The requested
 * alias is held until the reply arrives and is copied into the manager only on success. A failure
 * leaves the manager's alias unchanged and reports both the requested and the current value.
 */
package com.elnotec.sdk.nearby;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.logging.Logger2;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public final class SetAliasResponseHandler extends JsonHttpResponseHandler {
    final ELNOTECStatusCallback callback;
    final RegistrationManager manager;
    /**
     * The alias the request asked for. It does not become the manager's value until onSuccess
     * runs.
     */
    final String alias;

    public SetAliasResponseHandler(RegistrationManager registrationManager, String alias, ELNOTECStatusCallback callback) {
        this.manager = registrationManager;
        this.alias = alias;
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
        // For example, asking for "shop-7" while holding "dev-1" gives "Failed to set alias:
        // shop-7. Current alias is: dev-1".
        StringBuilder sb3 = new StringBuilder("Failed to set alias: ");
        sb3.append(this.alias);
        sb3.append(". Current alias is: ");
        sb3.append(this.manager.alias);
        this.callback.onFailure(sb3.toString());
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, @Nullable String responseString, @Nullable Throwable throwable) {
        // Delegates with a null JSON object, so the string body is neither logged nor passed to
        // the callback.
        onFailure(statusCode, headers, throwable, (JSONObject) null);
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, @NonNull JSONObject response) {
        Logger2.info("Set alias success!");
        Logger2.info("Set alias response: " + response.toString());
        // The manager takes the alias sent in the request, not any value from the response body.
        this.manager.alias = this.alias;
        StringBuilder sb = new StringBuilder("Alias successfully set to: ");
        sb.append(this.manager.alias);
        this.callback.onSuccess(sb.toString());
    }
}
