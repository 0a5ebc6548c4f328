/*
 * Sends one tracking request for an AdRequest off the main thread and only logs the outcome.
 * doInBackground gives the request its UID, builds a connection from the endpoint and token, and
 * runs it through HttpRequestHelper with an inner handler. Both the catch blocks and the handler
 * callbacks report failure through the shared error field, which onPostExecute reads on the main
 * thread to choose its log line.
 */
package com.garrotor.advert;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.advert.internal.DeviceIdUtils;
import com.garrotor.advert.internal.HttpRequestHelper;
import com.garrotor.advert.internal.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

class TrackingBeaconTask extends AsyncTask<AdRequest,Void,Void> {

    /**
     * Fresh params are used unless setConnectionParams replaces them before the task runs.
     */
    private ConnectionHelper.ConnectionParams connectionParams = new ConnectionHelper.ConnectionParams();

    private final String endpoint;
    private final String token;
    private final Context context;
    private final SharedPreferences preferences;
    private AdError error;

    public TrackingBeaconTask(String endpoint, String token, Context context, SharedPreferences preferences) {

        this.endpoint = endpoint;
        this.token = token;
        this.context = context;
        this.preferences = preferences;
    }

    public void setConnectionParams(ConnectionHelper.ConnectionParams connectionParams) {

        this.connectionParams = connectionParams;
    }

    @Override
    protected Void doInBackground(AdRequest... params) {

        // Only the first request passed to execute is used.
        AdRequest adRequest = params[0];
        // The request gets its UID before any connection is built from it.
        new DeviceIdUtils().setRequestUID(adRequest, context, preferences);

        try {
            HttpURLConnection connection = adRequest.createConnection(endpoint, token, connectionParams, context);
            BeaconResponseHandler handler = new BeaconResponseHandler();
            HttpRequestHelper requestHelper = new HttpRequestHelper(handler, connection);
            requestHelper.doRequest();

        } catch (IOException e) {
            // An IOException counts as a network error, and any other exception as an invalid
            // request.
            error = new AdError(AdError.Error.NETWORK_ERROR, e);
        } catch (Exception e) {
            error = new AdError(AdError.Error.INVALID_REQUEST, e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        super.onPostExecute(aVoid);

        // error stays null only when no catch block and no handler callback recorded a failure.
        if (isCancelled()) 
            Logger.logDebug("Sending tracking beacon canceled");
        else if (error != null) 
            Logger.logDebug("Sending tracking beacon failed: " + error, error.getCause());
        else 
            Logger.logDebug("Sending tracking beacon successful");
    }

    private class BeaconResponseHandler implements HttpRequestHelper.HttpRequestHandler {

        /**
         * Success needs no action: a null error makes onPostExecute log success.
         */
        @Override
        public void onResponseSuccessful(URLConnection urlConnection) {

        }

        @Override
        public void onCanceled(Exception e) {

            error = new AdError(AdError.Error.CANCELED, e);
        }

        @Override
        public void onInvalidRequest(URLConnection urlConnection, Exception e) {

            // These two callbacks record only the error kind, with no cause attached.
            error = new AdError(AdError.Error.INVALID_REQUEST, null);
        }

        @Override
        public void onBadResponse(URLConnection urlConnection, Exception e) {

            error = new AdError(AdError.Error.BAD_RESPONSE, null);
        }
    }
}
