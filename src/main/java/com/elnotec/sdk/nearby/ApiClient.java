/*
 * Builds the HTTP client the SDK uses to reach its cloud, and sends JSON posts to it. Each
 * instance owns one AsyncHttpClient whose TLS layer trusts only the bundled keystore, and other
 * classes send through its public http field using URLs from appUrl, apiUrl or buildUrl. The host
 * is read from default preferences on every call, so a stored override takes effect on the next
 * request. Both post methods add the engine's device and application ids to the caller's JSON
 * object before sending it, so that object is changed in place.
 */
package com.elnotec.sdk.nearby;

import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnotec.R;
import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.system.logging.Logger2;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {

    @SuppressWarnings("SpellCheckingInspection")
    private final String productionUrl = "https://app.beaconcloud.example";
    @SuppressWarnings("SpellCheckingInspection")
    private final String stagingUrl = "https://staging.beaconcloud.example";
    /**
     * This field and the URL fields are unused by the methods here, which use appUrl and apiUrl
     * instead.
     */
    private final String apiPath = "/api/v3";

    private final String appUrl = productionUrl;

    public AsyncHttpClient http;

    /**
     * Each call builds a new client and reloads the keystore; the classes below create one per
     * request.
     */
    public static ApiClient create() {
        return new ApiClient();
    }

    protected ApiClient() {
        http = new AsyncHttpClient();
        // If the keystore can't be loaded, createSslSocketFactory throws AssertionError, so
        // construction fails instead of returning a client with default trust.
        http.setSSLSocketFactory(createSslSocketFactory());
    }

    // POST methods
    public void postLogs(
            @NonNull JSONObject params,
            final AsyncHttpResponseHandler handler
    )
            throws JSONException, UnsupportedEncodingException {
        // put replaces any ids the caller already set, and the body is serialized only after these
        // are added.
        params.put("device_id", EngineState.deviceId);
        params.put("application_id", EngineState.applicationId);

        StringEntity postParams = new StringEntity(params.toString());
        postParams.setContentType("application/json");

        // Logs go to the API host, not the app host that buildUrl uses.
        String path = apiUrl() + "/api/v4/beacons/logs";
        Logger2.debug("Logs path: " + path);
        Logger2.debug("Logs POST json: " + params.toString(4));

        // Each line of the indented JSON becomes its own verbose log entry.
        String resp = params.toString(4);
        String[] split = resp.split("\n");
        for (String str : split) {
            Logger2.verbose(str);
        }

        // The response goes straight to the caller's handler, with no retry here, unlike
        // postWebhook.
        http.post(null, path, postParams, "application/json", handler);
    }

    public void postWebhook(@NonNull final URL path,
                            @NonNull final JSONObject params,
                            final int retries,
                            @NonNull final JsonHttpResponseHandler handler)
            throws JSONException, UnsupportedEncodingException {

        params.put("device_id", EngineState.deviceId);
        params.put("application_id", EngineState.applicationId);
        // putOpt leaves alias out of the body when the registration manager returns null.
        params.putOpt("alias", RegistrationManager.getInstance().getAlias());

        StringEntity entity = new StringEntity(params.toString());
        entity.setContentType("application/json");

        Logger2.debug("Webhook path: " + path.toString());
        Logger2.debug("Webhook POST json: " + params.toString(4));

        // The wrapper only forwards success; its failure path counts retries down. With retries 3,
        // a failing webhook is sent three times in all before the caller's onFailure runs.
        http.post(null, path.toString(), entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                handler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, @Nullable JSONObject errorResponse) {
                // If this is called with retries 1 or less, the failure is reported right away.
                // Retries are sent immediately, with no delay.
                int retry = retries - 1;
                Logger2.warn("Webhook post failure"+statusCode+" : " + (errorResponse != null
                        ? errorResponse.toString() : "errorResponse is null"));
                if (retry <= 0) {
                    handler.onFailure(statusCode, headers, throwable, errorResponse);
                } else {
                    try {
                        // The caller's handler is passed on, so the last try's failure reaches it.
                        postWebhook(path, params, retry, handler);
                    } catch (Exception ex) {
                        // If the retry can't even be built, the current failure is passed on, so
                        // the caller still hears back once.
                        Logger2.error("Failed to retry posting webhook", ex);
                        handler.onFailure(statusCode, headers, throwable, errorResponse);
                    }
                }
            }
        });

    }

    // Helpers
    public static String buildUrl(@NonNull String postPath) {
        // Null ids become empty strings before encoding, so the placeholders are always replaced.
        // Example: "<api_root>/devices/<device_id>/update" with device id "a b" gives appUrl() +
        // "/api/v3/devices/a+b/update". On an encoding error the caller gets null instead of a
        // URL.
        String encodedDeviceId = "";
        String encodedApplicationId = "";

        encodedDeviceId = (EngineState.deviceId != null ? EngineState.deviceId : "");
        encodedApplicationId = (EngineState.applicationId != null ? EngineState.applicationId : "");


        try {
            encodedDeviceId = URLEncoder.encode(encodedDeviceId, "UTF-8");
            encodedApplicationId = URLEncoder.encode(encodedApplicationId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger2.error("Can't use UTF-8!", e);
            return null;
        }

        final String url = postPath
                .replace("<device_id>", encodedDeviceId)
                .replace("<application_id>", encodedApplicationId)
                .replace("<api_root>", "/api/v3");

        return appUrl() + url;
    }

    /**
     * The cloud's hosts. The default-preferences key ELNOTEC_CLOUD_URL, where set, stands for
     * both.
     */
    public static String appUrl() {
        return cloudUrl("https://app.beaconcloud.example");
    }

    public static String apiUrl() {
        return cloudUrl("https://api.beaconcloud.example");
    }

    private static String cloudUrl(String host) {
        // Preferences are read on every call, so ELNOTECService.context must be set before any URL
        // is built.
        return PreferenceManager.getDefaultSharedPreferences(ELNOTECService.context).getString("ELNOTEC_CLOUD_URL", host);
    }

    // Trusts only the certificates in the bundled keystore
    @NonNull
    private static SSLSocketFactory createSslSocketFactory() {
        try {
            KeyStore trusted = KeyStore.getInstance("BKS");
            InputStream in = ELNOTECService.context.getResources().openRawResource(R.raw.roxstore);
            try {
                trusted.load(in, "muffins".toCharArray());
            } finally {
                // The stream is closed even when load throws.
                in.close();
            }

            SSLSocketFactory sslFactory = new SSLSocketFactory(trusted);
            // The strict verifier also requires the host name to match the certificate, with a
            // wildcard covering only one label.
            sslFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            return sslFactory;
        } catch (Exception ex) {
            // Any failure becomes AssertionError, an Error, so it passes through callers that only
            // catch Exception.
            throw new AssertionError(ex);
        }
    }
}
