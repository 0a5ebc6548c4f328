/*
 * Fetches the SDK configuration over HTTP on an AsyncTask, keeps the last accepted response as raw
 * JSON text in private SharedPreferences, and builds a fallback configuration from an encrypted
 * blob embedded in the class. requestConfiguration starts a ConfigurationFetchTask, which builds
 * the query URL, parses the body with parseResponse, stores the text only when it differs from
 * what is already saved, and passes a ConfigurationResult to the callback on the main thread.
 * parseResponse is used by the network path, the stored-configuration path and the
 * default-configuration path, so all three read the same JSON shape, in which a status code of 0
 * means success. The inProgress flag and the callback field are shared between the outer object
 * and the task, so a second request on the same instance is refused until the result is delivered
 * or cancel is called.
 */
package com.garrotor.advert.configuration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.adattribution.LatChecker;
import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.internal.WakeLockManager;
import com.garrotor.advert.payload.LatInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes request to the configuration endpoint
 */
public final class ConfigurationRequest {

    /**
     * Preferences file and key that hold the last accepted configuration JSON;
     * haveStoredConfiguration, readStoredConfigStr and saveConfigStr all use this pair.
     */
    private static final String SETTINGS_PREFS = "ConfigurationRequest.Settings";
    private static final String SETTINGS_KEY = "ConfigurationRequest.Settings.Key";

    private static final String DEFAULT_ENDPOINT = "https://sdkconfig.adsdk.example/config";
    private static final String MISSING_STATUS_MESSAGE = "Unknown status, status missing in response!";


    private final String partnerKeyword;
    /**
     * Replaced by the two-argument constructor only when it is given a non-empty endpoint.
     */
    private String endpoint = DEFAULT_ENDPOINT;
    /**
     * Set when a task starts and cleared in deliverResult or cancel; it is read and written
     * without synchronization, and onPostExecute clears it on the main thread.
     */
    private boolean inProgress;
    /**
     * Receives the next result; cancel nulls it so that a result arriving later is dropped.
     */
    private ConfigurationCallback callback;

    /**
     * Holds the last id passed to requestConfiguration; each ConfigurationFetchTask copies it when
     * constructed, so a later call cannot change which lock an earlier task releases.
     */
    private int wakeLockId;
    /**
     * Holds the JSON text that getDefaultConfiguration parses; it starts as the decrypted embedded
     * configuration and is replaced by the fail-safe text if that text cannot be parsed.
     */
    private String configStr;

    public interface ConfigurationCallback {
        /**
         * Configuration request state callback, gets called when the request has finished (successfully or not)
         *
         * @param result Operation result
         */
        void onConfigurationRequestFinished(ConfigurationResult result);
    }


    public ConfigurationRequest(String partnerKeyword) {
        this.partnerKeyword = partnerKeyword;
        // Decryption runs in the constructor, so every instance does the resource read and cipher
        // work even if getDefaultConfiguration is never called.
        configStr = decryptDefaultConfig();
    }

    public ConfigurationRequest(String partnerKeyword, String endpoint) {
        this(partnerKeyword);

        // A null or empty endpoint keeps the default set by the field initializer.
        if (!TextUtils.isEmpty(endpoint)) {
            this.endpoint = endpoint;
        }
    }


    /**
     * Creates url for the configuration request
     *
     * @param context Context
     * @return URL for the configuration request
     */
    String buildRequestUrl(Context context) {

        // The device id comes from the info stored by LatChecker; when that info is null, the
        // deviceID parameter is sent empty.
        LatInfo latInfo = LatChecker.readLatInfo(context);
        final String url = endpoint;

        //append query parameters
        final Uri.Builder uri = new Uri.Builder();

        // A Uri.Builder with no scheme, authority or path renders only the query, e.g.
        // "?partnerKeyword=abc&version=3.3.4&bundleID=...&platform=android&deviceID=...", with
        // each value percent-encoded, and that text is appended directly to the endpoint.
        uri.appendQueryParameter("partnerKeyword", partnerKeyword != null ? partnerKeyword : "")
                .appendQueryParameter("version", "3.3.4")
                .appendQueryParameter("bundleID", context.getPackageName())
                .appendQueryParameter("platform", "android")
                .appendQueryParameter("deviceID", latInfo != null ? latInfo.deviceId : "");
        return url + uri.build().toString();
    }


    /**
     * Performs the configuration request
     *
     * @param context Context
     * @param cb Callback for the operation result
     * @param wakeLockId Id of the wake lock used for the request
     */
    public void requestConfiguration(Context context, ConfigurationCallback cb, int wakeLockId) {
        // An empty keyword means no request is made, but the method still records the wake-lock id
        // and releases that lock below.
        boolean configurationRequestNotValid = TextUtils.isEmpty(partnerKeyword);
        if (configurationRequestNotValid) {
            Logger.logWarning("ConfigurationRequest - cannot request configuration, Partner keyword is empty!");
        }

        this.wakeLockId = wakeLockId;

        // A call made while a fetch is running only logs; the earlier callback stays registered
        // and the new cb is never invoked.
        if (!inProgress && !configurationRequestNotValid) {
            inProgress = true;
            callback = cb;

            try {
                // executeOnExecutor runs onPreExecute on this thread before it returns, so the
                // task has registered its lock before the release at the end of this method.
                ConfigurationFetchTask task = new ConfigurationFetchTask(context);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch(RejectedExecutionException exc) {
                Logger.logError("Cannot Execute task: " + exc.getMessage());

                ConfigurationResult fakeResult = new ConfigurationResult();
                fakeResult.setCode(-1);
                fakeResult.setError(exc.getMessage());

                cb.onConfigurationRequestFinished(fakeResult);
            }
        } else {
            AdSdkLogger.logDebug("ConfigurationRequest - Registration is already in progress !!!");
        }
        // Runs on every path, including an empty keyword and a fetch already in progress; a
        // running task holds its own copy of the id and releases it in deliverResult.
        WakeLockManager.instance().releaseLock(wakeLockId);
    }


    /**
     * Returns stored configuration from SharedPreferences
     *
     * @param ctx Context
     * @return The configuration from the preferences
     */
    public Configuration getStoredConfiguration(Context ctx) {
        return readStoredConfiguration(ctx);
    }


    /**
     * Decrypt config blob
     */
    String decryptDefaultConfig() {
        // Stays null if Base64 decoding fails, which makes doFinal below throw and leads to the
        // fail-safe text.
        byte[] configBlob = null;
        String configStr;
        // The resource text is part of the key material, so a different tmp_fragment text gives a
        // different key and the blob will not decrypt to the same configuration.
        String template = readTemplateResource();
        try {
            configBlob = android.util.Base64.decode("EePPUS+08Nvw4A3LwDqogTM12c9GJl2ZHkLflBGR1XHfAisVkduSrkKeRKJokYxiCxYWSdwB2s3RRkwFLT/zg46rnpvssd5KmEgqRn1v6YdnrvUFcjDIvozMNG4rUSVu3sRanXm3IJaps1b1UjJVi7tJnojeYH3ee5nInBTmY9KeceU+s/O9yI0uPDzPlvIbmTw4vRsxBoBEkaW9zea4gWu7zg0IQ4Ttp8wYgo/XraVgalJ81E2GndJ5UsRj5TjUj31wlz1eX1Qg5JFkSbgZp+H1w0qOdb36JCBiqr/DSDps672OnVFEADlDySj8x+QPtDf6pPtAMsBvMrwkH+zaKYNy4O7MVWMgslU2H1SU86Xje0tFLeke8gib+PfwLEdQP3mjeQ3jsOOQCeJPUiFnS/Jsf8+zuOnJ2wAxeV/c4wYQG/z1u1s50yeh6yHBpZrvhlSpzPP10hhzcK7PO9ve9iI6olL2wu2ZT57pzG/n878ihMSLpqR18mOxF0PeaWGMx+10c4BzurwGtzbS3Gm/slGSx7zoU6uRgP0aVg8qMeTGvXB1peRdMNbXjqNVpT+CGQ3Ca5CWA2JKlGGoxiq+V0xoBE4dXUNnvEF93OlyDMxKnoVPQWtWObfo3QLuVzmw8xzYJviQj/yW/1EA61fIVn5JQkrRvvgI3IZSKIYwv8ItDkMAR/VhwiBkby1pkaCLofXyc1KFoXAB0sSlGRx1NdMjESDsO/rZOsrnnkJzZ+Pq8qXtKJ3Z1jb1NiD4hyjUtwQmCWVQSy4+85W453knLKBhHlgt07KRFRZBvLQwF3GrlrSmI0gC85Lppv956zRHvjTqUsScfARM1qCPfyPz0kYKLGjybyD6kjwBrjGYHWcGO+AgYaVxxX4UrZCj8Zf5SZ1S83+GHRxhUo+u55xAzfXc3WnTer/B7Qj7CxbDOpzt/8Uga8sIQjJkBZ7GZIW91HYACMfaJc2QLR2RzSZt3frwIGTOQLRxcdt33VaOx3IXQXF0e4wLfR2RJPuc+CmwR6ot+Q3jjd8LgfNMp0kQPX4HolUoTrdea4r+xXClYQ9wfHt/AvJ/vu/0s3i/sj7P+4kWAPmZ9Hrv5wcMBJLoTJiTQ9EF3X89DFWdVBjnCFwCTbt0t4mD8XDi4kVkOa+b88wWuEDLgIF1OsuMicHLghqDJ/qehbN86idGUbrgHwU2TlWZ0N2VtxxzgCzyZtJCUPtjs23re3AiZvyGiwbsJpFm6/UdmANeRaroMahqiEThgfEH8hNGujpipmVgjXYa9zdbGrrp6ES+U1J2SNIRe3FKQJMzrhSEAtKfJ2tpoz++EDiNgNu6mfgJuG3qGzd1cD/Qgwxt+k0irfMftGur34z0ZktPws7qe0LhUJXMAI5oez+djyQggnte3wMLovcp2umPgJB22sttAEHQYu4DXnPCgDCTm+dyRlaga4mj4g1isSze6KHc11sthm3Ish/PC7bd78wLIj11lw838o3yPy3RzzoczIFNoYagqjFzB0M/dw/e6WF7ieUW7rFKl41pi4/e///W/ExgkwKB4f9JhC01SvipbuaUgJZn5aO6G6cxBzw3NCaPvH2D65nxL0L3NAyeb8+Lrv8o5IVTcHME+ZyZpWefuebxLM+dZ0airLCv4HBrJ6Yoi94KE9PJqEV88TjBfcUklFqXAc+VMzQbFSkLbFAx8k0NkPIy9ooGXUAN3O6GAxSAoWfsh2h5qMTbnst5weesetWDwHoT/uoAV1dV9nU+eUr6CuHfWfAEn0/aB5Db7nqn1IKP66JN6ePB4RJhMRfRzTEG5hNamJzIId35B1pMiqCUlt0ERvKHkdUICOSIB+btnUQJU07frfwh8x+JrWqYqpOPQjrDNxU1TCcJ0l0D6MjI31nKGFCbYGI5HvV+yJOkswQM3ZtXELk2aNUr6Ft47T75qQms4DHXoCYqzVt1ywmeIAvG6gbTxf4=", 4);
        } catch (Exception exception) {
            Logger.logError("ConfigurationRequest - getDefaultConfiguration: " + exception.getMessage());
        }

        try {
            String secretKey = "AdVendor_" + template;
            // The key is the decimal text of the String hash, not its raw bytes. For example, a
            // hash of -123456789 becomes the 10 bytes of "-123456789", and Arrays.copyOf pads them
            // with zero bytes to the 16 bytes that AES-128 needs.
            byte[] keyBytes = Arrays.copyOf(String.valueOf(secretKey.hashCode()).getBytes("UTF-8"), 16);
            SecretKeySpec skey = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The same 16 bytes are used as both key and IV, so whatever produces the blob must
            // derive both the same way.
            IvParameterSpec iv = new IvParameterSpec(keyBytes);
            cipher.init(Cipher.DECRYPT_MODE, skey, iv);
            byte[] decrypted = cipher.doFinal(configBlob);

            configStr = new String(decrypted, "UTF-8");
        } catch (Throwable ex) {
            AdSdkLogger.logDebug("Default Config: " + ex.getMessage() + ", falling back to empty configuration!");
            configStr = getFailSafeConfigStr();
        }
        return configStr;
    }

    @Nullable
    private String getFailSafeConfigStr() {
        String failSafeConfig = null;
        try {
            failSafeConfig = new String(android.util.Base64.decode("eyJzdGF0dXMiOiB7ImNvZGUiOiAwLCJtZXNzYWdlIjogInN1Y2Nlc3MifSwiY29uZmlncyI6IHt9fQ==", 4));
        } catch (Exception exception) {
            Logger.logError("ConfigurationRequest - getFailSafeConfigStr: " + exception.getMessage());
        }
        return failSafeConfig;
    }

    /**
     * Get the default configuration from the configuration blob located in this class
     *
     * @return Configuration object
     */
    public Configuration getDefaultConfiguration() {
        // A null here means the decrypted text failed to parse or its status code was not 0.
        Configuration defaultConfiguration = parseDefaultConfig();
        if(defaultConfiguration == null) {
            // Overwrites configStr, so later calls go straight to the fail-safe text.
            configStr= getFailSafeConfigStr();
            defaultConfiguration = parseDefaultConfig();
        }

        if(defaultConfiguration != null){
            // Writes the supplemental-data endpoint into a static field on SupplementalDataConfig,
            // so each call changes state for the whole process.
            SupplementalDataConfig.defaultEndpoint = defaultConfiguration.getSupplementalDataConfig().getEndpoint();
        }

        return defaultConfiguration;
    }

    @Nullable
    private Configuration parseDefaultConfig() {
        ConfigurationResult configurationResult = null;
        try {
            // Any exception, including a null configStr, is logged and becomes a null
            // configuration.
            configurationResult = parseResponse(new ByteArrayInputStream(configStr.getBytes("UTF-8")));
        } catch (Exception exception) {
            Logger.logError("ConfigurationRequest - getDefaultConfiguration: " + exception.getMessage());
        }
        return configurationResult != null ? configurationResult.getConfiguration() : null;
    }

    /**
     * Check is there a configuration available in the storage
     *
     * @param context Context
     * @return Whether a configuration is stored
     */
    public static boolean haveStoredConfiguration(Context context) {
        // Only checks that the key exists; getStoredConfiguration can still return null if the
        // stored text fails parsing or isComplete.
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
        return settings.contains(SETTINGS_KEY);
    }

    /**
     * Parses the response from the configuration endpoint
     *
     * @param in InputStream for reading the response
     * @return Configuration result object
     */
    @NonNull
    ConfigurationResult parseResponse(InputStream in) throws IOException {
        ConfigurationResult result = new ConfigurationResult();

        BufferedReader streamReader = null;
        try {
            streamReader = new BufferedReader(new InputStreamReader(in));
            StringBuilder responseStrBuilder = new StringBuilder();

            String inputStr;
            // Lines are joined without separators, so any line breaks in the body are dropped
            // before JSON parsing.
            while ((inputStr = streamReader.readLine()) != null)
                responseStrBuilder.append(inputStr);

            Gson gson = new Gson();
            String configStr = responseStrBuilder.toString();

            // The raw text is kept even when parsing fails below; doInBackground compares and
            // stores this exact text.
            result.setConfigStr(configStr);

            Configuration config = null;
            try {
                // Gson returns null for an empty body, so the status check below then throws a
                // NullPointerException, which the outer catch turns into a code -1 result.
                config = gson.fromJson(configStr, Configuration.class);
            } catch(JsonSyntaxException exception) {
                AdSdkLogger.logError("ConfigurationRequest - JSON exception: " + exception.getMessage());
                // Rethrown only to reach the outer Throwable handler, which records the message as
                // the error.
                throw exception;
            }

            // A missing status is treated as an error
            if(config.status == null) {
                config.status = new ConfigStatusItem();
                config.status.code = -1;
                config.status.message = MISSING_STATUS_MESSAGE;
            }

            // Defaults to failure. Only status code 0 raises the result to code 0 and attaches a
            // Configuration, so getConfiguration stays unset for any other status.
            result.setCode(-1);

            if(config.status.code == 0) {
                // initialize runs before the configuration is attached to the result, so callers
                // of parseResponse only receive initialized configurations.
                config.initialize();
                result.setConfiguration(config);
                result.setCode(0);
            }

            // Status code and message are copied for every parsed body, success or not;
            // doInBackground checks the status code separately from the result code.
            result.setStatusCode(config.status.code);
            result.setStatusMessage(config.status.message);
        } catch (Throwable exception) {
            Logger.logError("ConfigurationRequest - exception: " + exception.getMessage());
            result.setCode(-1);
            result.setError(exception.getMessage());
        } finally {
            // Both the reader and the raw stream are closed; the second close also covers a
            // failure before the reader was created.
            if (streamReader != null)
                try {
                    streamReader.close();
                } catch (IOException exception) {
                    Logger.logError("ConfigurationRequest - Cannot close reader: " + exception.getMessage());
                }

            if (in != null)
                try {
                    in.close();
                } catch (IOException exception) {
                    Logger.logError("ConfigurationRequest - Cannot close input stream: " + exception.getMessage());
                }
        }
        return result;
    }


    /**
     * Returns the stored configuration entry (as a string) from SharedPreferences
     *
     * @param ctx Context
     * @return The configuration str from the preferences
     */
    private String readStoredConfigStr(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
        // Returns null when nothing has been saved.
        return settings.getString(SETTINGS_KEY, null);
    }


    /**
     * Reads the configuration from the SharedPreferences
     *
     * @param ctx Context
     * @return The configuration that was read
     */
    private Configuration readStoredConfiguration(Context ctx) {
        ConfigurationResult result = null;
        String config = readStoredConfigStr(ctx);

        // Absent or empty text skips parsing, and the method returns null.
        if (!TextUtils.isEmpty(config)) {
            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(config.getBytes("UTF-8"));
                result = parseResponse(bis);
            } catch (IOException exception) {
                Logger.logError("ConfigurationRequest - readFromSettings: " + exception.getMessage());
            }
        }
        // A stored configuration is returned only if its status was 0 and every section checked by
        // isComplete is present; otherwise callers get null and must fall back to another source.
        return (result != null && isComplete(result.getConfiguration())) ? result.getConfiguration() : null;
    }

    /**
     * All thirteen section getters must return non-null, so stored JSON missing any one section
     * counts as having no configuration.
     */
    private boolean isComplete(Configuration configuration) {
        return configuration != null && configuration.getSupplementalDataConfig() != null
                && configuration.getHeadingConfig() != null && configuration.getProcessesConfig() != null
                && configuration.getAdvAttributionConfig() != null && configuration.getBatteryConfig() != null
                && configuration.getDeviceConfig() != null && configuration.getLocationConfig() != null
                && configuration.getLogConfig() != null && configuration.getRefreshConfig() != null
                && configuration.getElnotecConfig() != null && configuration.getSwirlConfig() != null
                && configuration.getSettingsConfig() != null && configuration.getViewabilityConfig() != null;
    }


    /**
     * Stores the given configuration into the SharedPreferences
     *
     * @param ctx Context
     * @param configString The configuration to store
     */
    @SuppressLint("CommitPrefEdits")
    private void saveConfigStr(Context ctx, String configString) {
        // use shared preferences
        SharedPreferences settings = ctx.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(SETTINGS_KEY, configString);
        // commit writes synchronously and its boolean result is ignored; saveConfigStr is only
        // called from doInBackground, off the main thread.
        edit.commit();
    }


    // region Operation cancellation

    /**
     * Cancels registration request if any
     */
    public void cancel() {
        // If we have cancelled the request and the result callback is received, it will be ignored
        callback = null;
        // Does not stop a running task, which still finishes the request and may save a new
        // configuration; clearing the flag also lets a new request start while that task runs.
        inProgress = false;
    }

    // endregion


    //region Helpers

    private String readTemplateResource() {
        // Returns the text that decryptDefaultConfig uses as key material.
        return Utils.readResource("tmp_fragment");
    }
    // endregion


    // region Inner class

    /**
     * Performs the configuration request in the background
     */
    private class ConfigurationFetchTask extends AsyncTask<Void, Void, ConfigurationResult> {

        private final Context context;
        /**
         * The field initializer runs when the task is constructed, capturing the wakeLockId set by
         * the current requestConfiguration call.
         */
        private final int taskWakeLockId = wakeLockId;

        ConfigurationFetchTask(Context ctx) {
            context = ctx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Registers a lock under this task's id; deliverResult releases the same id.
            WakeLockManager.instance().addNewLockedTask(taskWakeLockId);
        }

        @Override
        protected ConfigurationResult doInBackground(Void... params) {
            ConfigurationResult result = new ConfigurationResult();

            HttpURLConnection connection = null;
            try {
                ConnectionHelper.ConnectionParams connectionParams = new ConnectionHelper.ConnectionParams();
                // 10 seconds gives a connection timeout of 10,000 ms.
                connectionParams.timeout = (int) TimeUnit.SECONDS.toMillis(10);
                connectionParams.cookiePolicy = ConnectionHelper.CookiePolicy.ACCEPT_ALL;

                String url = buildRequestUrl(context);

                // https URLs use the secure GET helper and others use the plain helper; the
                // default endpoint is https.
                if (url.startsWith("https"))
                    connection = ConnectionHelper.createSecureGet(url, connectionParams);
                else
                    connection = ConnectionHelper.createGetConnection(url, connectionParams);

                int responseCode = connection.getResponseCode();
                // HttpURLConnection.getInputStream throws for 4xx and 5xx statuses, so those cases
                // end in the catch below rather than in parseResponse.
                result = parseResponse(connection.getInputStream());

                if (result.getCode() != 0)
                    Logger.logError("ConfigurationRequest - error: : " + result.getError());

                // A status outside 200–299 sets an error even when the body parsed with status 0,
                // which keeps resultCode at -1 below.
                if (responseCode < 200 || responseCode >= 300) {
                    Logger.logError("ConfigurationRequest - Configuration request failed with status: " + responseCode);
                    result.setError("Configuration request failed with status " + responseCode);
                }
            } catch (Exception exception) {
                Logger.logError("ConfigurationRequest - error");
                // If the exception comes before parseResponse returns, result is the empty one
                // created above and carries only this message.
                result.setError(exception.getMessage());
            } finally {
                if (connection != null)
                    connection.disconnect();
            }

            // Result codes are -1 for failure, 0 when a new configuration was saved, and 1 when
            // the text equals the stored string, in which case nothing is written.
            int resultCode = -1;

            // Success requires no error message and status code 0; the code set by parseResponse
            // is not checked here and is overwritten below.
            if (TextUtils.isEmpty(result.getError()) && result.getStatusCode() == 0) {
                String config = result.getConfigStr();
                if (result.getConfiguration() != null && !TextUtils.isEmpty(config)) {
                    String lastConfig = readStoredConfigStr(context);
                    resultCode = 0;
                    // check if this is the first registration or if the configuration has changed
                    if (TextUtils.isEmpty(lastConfig) || !config.equals(lastConfig)) {
                        // if configuration is new store it
                        saveConfigStr(context, result.getConfigStr());
                    } else {
                        resultCode = 1;
                    }
                }
            }

            // Replaces the parseResponse code with the -1/0/1 value, so callbacks must read
            // getCode with that meaning.
            result.setCode(resultCode);
            return result;
        }

        @Override
        protected void onPostExecute(ConfigurationResult result) {
            // onPostExecute runs on the main thread, so the callback is invoked there.
            deliverResult(result);
        }

        /**
         * Clears inProgress and releases the task's lock whether or not a callback is still
         * registered.
         */
        protected void deliverResult(ConfigurationResult result) {
            // Deliver only if we have a callback
            if (callback != null)
                callback.onConfigurationRequestFinished(result);

            inProgress = false;
            WakeLockManager.instance().releaseLock(taskWakeLockId);
        }
    }

    // endregion
}
