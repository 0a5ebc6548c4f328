/*
 * In debuggable apps, looks up the newest published SDK tag and tells the developer whether the
 * build in use is older or newer. checkForUpdates starts VersionCheckTask on the thread pool. Its
 * background step fetches the tag list, reads the first tag name through readLatestVersion, and
 * compares it with a fixed current version string. The resulting message, if any, is logged on the
 * main thread, and at log level 4 it is also shown as a notification.
 */
package com.garrotor.advert;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks to see if there is a more recent version of the AdSDK is available
 */
class VersionChecker {

    /**
     * The first element of the JSON array returned here is taken as the latest version.
     */
    private static final String VERSION_URL = "https://api.github.com/repos/example-vendor/example-sdk/tags";
    private static final String UPDATE_MESSAGE = "Info: The version of the AdSDK you are using is not the latest. Please consider updating to %s to take advantage of the latest" +
            " features and bug fixes.";
    private static final String PRERELEASE_MESSAGE = "Info: The version of the AdSDK you are using is not a publicly released version." +
            " Please consider updating to %s for optimal functionality.";

    /**
     * Checks if there is a more recent version of the AdSDK is available (debuggable apps only)
     * @param context Application context
     */
    void checkForUpdates(Context context) {
        // Non-debuggable builds skip the check entirely, so no request is made.
        boolean isDebuggable =  ( 0 != ( context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
        if (isDebuggable) {
            try {
                // THREAD_POOL_EXECUTOR runs the task alongside other tasks instead of on the
                // serial default executor. If the executor rejects it, the rejection is only
                // logged.
                new VersionCheckTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (RejectedExecutionException ex) {
                Logger.logError("Cannot Execute task: " + ex.getMessage());
            }
        }
    }

    private class VersionCheckTask extends AsyncTask<Void, Integer, String>{

        private Context mContext;

        VersionCheckTask(Context context) {
            mContext = context;
        }

        @Override
        protected String doInBackground(Void... params) {
            String message = null;
            HttpURLConnection connection = null;
            try {
                connection = ConnectionHelper.createSecureGet(VERSION_URL, new ConnectionHelper.ConnectionParams());
                int responseCode = connection.getResponseCode();
                // A non-2xx response leaves message null, so only a debug line follows.
                if (responseCode >= 200 && responseCode < 300) {
                    String latestVersion = readLatestVersion(connection.getInputStream());
                    // Versions are compared as integers after removing the dots. A latest tag of
                    // 3.4.0 gives 340 and the current 3.3.4 gives 334, so the update message is
                    // chosen.
                    int versionNumber = Integer.parseInt(latestVersion.replaceAll("\\.", ""));
                    int currentVersionNumber = Integer.parseInt("3.3.4".replaceAll("\\.",""));

                    if (currentVersionNumber < versionNumber) {
                        message = String.format(UPDATE_MESSAGE, latestVersion);
                    } else if (currentVersionNumber > versionNumber) {
                        // A current number above the latest marks this build as unpublished. Equal
                        // numbers leave message null.
                        message = String.format(PRERELEASE_MESSAGE, latestVersion);
                    }

                }
            } catch (Exception e) {
                // Any failure, including a null version or a non-numeric tag, is logged and yields
                // no message.
                AdSdkLogger.logError("VersionChecker - e: " + e.getMessage());
            } finally {
                // The connection is released whether or not the request succeeded.
                if (connection != null)
                    connection.disconnect();
            }

            return message;
        }

        @Override
        protected void onPostExecute(String message) {
            showMessage(message);
        }

        protected void showMessage(String message) {
            if (!TextUtils.isEmpty(message)) {
                // The notification appears only at log level 4, while the message is logged at
                // info level in every case.
                if (VerveAdSDK.instance().getLogLevel() == 4)
                    Utils.showVersionNotification(mContext, message);
                AdSdkLogger.logInfo(message);
            } else {
                AdSdkLogger.logDebug("VersionChecker - No message to display.");
            }
        }
    }

    /**
     * Reads the version number from the {@link InputStream} of the VERSION_URL request
     * @param inputStream Input stream from the VERSION_URL request
     * @return Version number
     * @throws Exception
     */
    @VisibleForTesting
    synchronized String readLatestVersion(InputStream inputStream) throws Exception {
        BufferedReader reader = null;
        String version = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder builder = new StringBuilder();
            String line;
            // Lines are joined without their line breaks before the JSON is parsed.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            String jsonData = builder.toString();

            JSONArray jsonArray = new JSONArray(jsonData);
            // Only the first element is read. An empty array makes get(0) throw, and the exception
            // propagates to the caller.
            JSONObject dataObject = (JSONObject) jsonArray.get(0);

            String name = (String) dataObject.get("name");
            if (!TextUtils.isEmpty(name)) {
                // substring(1) drops the first character of the tag name, so v3.4.0 becomes 3.4.0.
                // An empty name leaves version null.
                version = name.substring(1);
            } else {
                AdSdkLogger.logDebug("VersionChecker - no versions returned!");
            }
        } finally {
            // Both the reader and the caller's stream are closed in finally, even when parsing
            // throws.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.logError("ConfigurationRequest - Cannot close reader: " + e.getMessage());
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.logError("ConfigurationRequest - Cannot close input stream: " + e.getMessage());
                }
            }
        }

        return version;
    }

}
