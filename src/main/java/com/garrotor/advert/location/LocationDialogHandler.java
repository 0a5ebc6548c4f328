/*
 * Checks, through Google Play Services, whether the device's location settings satisfy a location
 * request, and shows the system resolution dialog on the supplied Activity when the user can fix
 * them. showLocationDialog rejects contexts that are not an Activity. requestLocationSettings then
 * builds and connects a GoogleApiClient, submits a settings check and handles its asynchronous
 * result in a callback that disconnects the client afterwards. The caller's LocationDialogCallback
 * is kept in a field. It receives SETTINGS_REQUEST_MADE just before the dialog starts, or
 * SETTINGS_ERROR when the client's connection fails or the settings cannot be changed. The
 * settingsRequestMade flag limits each handler instance to one dialog.
 */
package com.garrotor.advert.location;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.permissions.PermissionHelper;

/**
 * Shows the location settings dialog to users if location settings are not satisfied.
 * <p>
 * This uses Google Play Services to show the dialogs provided by them.
 */

public class LocationDialogHandler {

    private static final String TAG = "LocationDialogHandler";

    /**
     * Set once the resolution dialog has been started, and nothing in this class clears it, so a
     * later RESOLUTION_REQUIRED result on the same instance neither shows a dialog nor sends a
     * callback.
     */
    private boolean settingsRequestMade = false;

    /**
     * Request code passed to startResolutionForResult; the Activity's onActivityResult receives it
     * back when the dialog closes.
     */
    private static final int RESOLUTION_REQUEST_CODE = 909090;

    /**
     * Replaced on each requestLocationSettings call, and read by the listeners below when they
     * fire, so they report to the most recently supplied callback.
     */
    private LocationDialogCallback callback;

    /**
     * Should show the dialog if location settings are not satisfied.
     *
     * @param context  Should be an Activity, After dialog, onActivityResult will be called.
     * @param callback {@link LocationDialogCallback} interface to notify the caller about the dialog request.
     */
    public void showLocationDialog(final Context context, LocationDialogCallback callback) {

        // A non-Activity context is reported as SETTINGS_ERROR and the settings check is skipped,
        // since the resolution step needs an Activity to show the dialog.
        if (!(context instanceof Activity)) {
            Logger.logWarning(TAG, "Invalid context passed!");
            if (callback != null)
                callback.locationDialogResult(LocationDialogResult.SETTINGS_ERROR);
            return;
        }

        requestLocationSettings(context, callback);
    }

    private void requestLocationSettings(final Context context, LocationDialogCallback callback) {

        this.callback = callback;

        // These callbacks only log; no step below waits for onConnected.
        GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                Logger.logDebug(TAG, "GoogleApiClient -Successfully connected!");
            }

            @Override
            public void onConnectionSuspended(int i) {
                Logger.logDebug(TAG, "GoogleApiClient - Connection suspended!");
            }
        };

        // A failed connection is reported to the caller as SETTINGS_ERROR, unlike a throw while
        // building the client, which is only logged.
        GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                Logger.logDebug(TAG, "GoogleApiClient - Connection failed!");
                if (LocationDialogHandler.this.callback != null)
                    LocationDialogHandler.this.callback.locationDialogResult(LocationDialogResult.SETTINGS_ERROR);
            }
        };


        GoogleApiClient googleApiClient = null;
        // Cleared when building or connecting throws; catching Throwable covers errors as well as
        // exceptions. In that case no settings check is made and the callback gets no result at
        // all.
        boolean googleApiCreated = true;
        try {
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(connectionFailedListener)
                    .build();

            // connect() returns before the connection completes, and the settings check below is
            // submitted right after it.
            googleApiClient.connect();

        } catch (Throwable t) {
            googleApiCreated = false;
            AdSdkLogger.logDebug("GoogleApiClient error: " + t.getMessage());
        }

        if (googleApiClient != null && googleApiCreated) {
            LocationRequest locationRequest = LocationRequest.create();
            // High accuracy is only requested when the manifest declares fine location; otherwise
            // the request uses low-power priority.
            if (PermissionHelper.manifestIncludesFineLocation(context))
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            else
                locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest)
                    .setAlwaysShow(true);

            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
            // Final copy so the anonymous result callback can disconnect this client once the
            // result arrives.
            final GoogleApiClient connectedClient = googleApiClient;
            result.setResultCallback(new ResultCallback() {

                @Override
                public void onResult(@NonNull Result locationSettingsResult) {
                    // The finally block disconnects the client even if the cast or the handling
                    // throws, so each client lives only until its one settings result.
                    try {
                        handleSettingsResult((LocationSettingsResult) locationSettingsResult);
                    } finally {
                        connectedClient.disconnect();
                    }
                }

                public void handleSettingsResult(@NonNull LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // The callback hears SETTINGS_REQUEST_MADE before
                                // startResolutionForResult runs, so it gets that value even if
                                // starting the dialog then throws, which is only logged.
                                if (!settingsRequestMade) {
                                    if (LocationDialogHandler.this.callback != null)
                                        LocationDialogHandler.this.callback.locationDialogResult(LocationDialogResult.SETTINGS_REQUEST_MADE);
                                    settingsRequestMade = true;
                                    status.startResolutionForResult((Activity) context, RESOLUTION_REQUEST_CODE);
                                }
                            } catch (Exception e) {
                                Logger.logDebug(TAG, "Cannot show dialog!");
                            }
                            break;
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            if (LocationDialogHandler.this.callback != null)
                                LocationDialogHandler.this.callback.locationDialogResult(LocationDialogResult.SETTINGS_ERROR);
                            break;
                        // Any other status code, including success, sends no callback.
                        default:
                            break;
                    }
                }
            });

        }
    }

    //Defines dialog results.
    public enum LocationDialogResult {
        //Location settings request has been made successfully.
        SETTINGS_REQUEST_MADE,
        //Cannot make Location settings request.
        SETTINGS_ERROR,
    }

}
