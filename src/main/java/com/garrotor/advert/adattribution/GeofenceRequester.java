/*
 * Adds or removes geofences through the Google Play services GeofencingApi, one request at a time.
 * A public request method checks its input, stores the request type, geofences and callback in
 * fields, and connects a GoogleApiClient. onConnected then runs executeRequest, whose pending
 * result returns through onResult to handleStatus, which reports to the callback and disconnects.
 * The inProgress flag rejects new requests until disconnectClient or a connection failure clears
 * it. The callback is nulled after use, so it hears at most one outcome per request. Added
 * geofences are tied to the PendingIntent from SupportServiceUtils, and REMOVE_ALL uses that same
 * intent to remove them.
 */
package com.garrotor.advert.adattribution;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.garrotor.advert.internal.Logger;

import java.util.ArrayList;
import java.util.List;

class GeofenceRequester implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback {

    /**
     * ADD_LIST and REMOVE_LIST act on the stored geofence list; REMOVE_ALL works through the
     * PendingIntent and needs no list.
     */
    public enum RequestType {ADD_LIST, REMOVE_LIST, REMOVE_ALL};

    private final Context context;
    private GoogleApiClient apiClient = null;
    private RequestType requestType;
    /**
     * Geofences of the current request; executeRequest reads this only after the connection comes
     * up, so it must stay set until then.
     */
    private List<Geofence> geofences = null;
    private GeofenceRequestCallback listener = null;
    /**
     * Guards the single pending request. It is cleared only in disconnectClient,
     * onConnectionFailed and when connectClient cannot connect.
     */
    private boolean inProgress = false;

    public GeofenceRequester(Context context) {
        this.context = context;
    }

    /**
     * Builds the client lazily and reuses it until a failure or a disconnect nulls the field. Any
     * Throwable from building is logged and becomes null, which connectClient treats as a failed
     * connection.
     */
    private GoogleApiClient getApiClient() {
        try {
            if (apiClient == null) {
                apiClient = new GoogleApiClient.Builder(context)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }
            return apiClient;
        } catch (Throwable t) {
            Logger.logWarning("Please add/enable Location Permission");
            return null;
        }
    }

    /**
     * A null or empty list fails at once with IllegalArgumentException, before inProgress is
     * touched, so it never blocks later requests.
     */
    public void addGeofences2(List<Geofence> geofences, GeofenceRequestCallback listener) {
        if (geofences == null || geofences.size() == 0) {
            listener.onFailure(RequestType.ADD_LIST, new IllegalArgumentException("list of geofences is empty"));
            return;
        }
        // A second call while a request is pending fails immediately instead of overwriting the
        // stored type, list and callback.
        if (!inProgress) {
            inProgress = true;
            requestType = GeofenceRequester.RequestType.ADD_LIST;
            this.geofences = geofences;
            this.listener = listener;
            try {
                connectClient();
            } catch (Exception ex) {
                Logger.logWarning("Please add/enable Location Permission");
                listener.onFailure(RequestType.ADD_LIST, new IllegalStateException("No permission"));
            }
        } else {
            listener.onFailure(RequestType.ADD_LIST, new IllegalStateException("request operation already in progress"));
        }
    }

    public void removeGeofences(List<Geofence> geofences, GeofenceRequestCallback listener) {
        if (geofences == null || geofences.size() == 0) {
            listener.onFailure(RequestType.REMOVE_LIST, new IllegalArgumentException("list of geofences is empty"));
            return;
        }
        if (!inProgress) {
            inProgress = true;
            requestType = GeofenceRequester.RequestType.REMOVE_LIST;
            this.geofences = geofences;
            this.listener = listener;
            try {
                connectClient();
            } catch (Exception ex) {
                Logger.logWarning("Please add/enable Location Permission");
                listener.onFailure(RequestType.REMOVE_LIST, new IllegalStateException("No permission"));
            }
        } else {
            listener.onFailure(RequestType.REMOVE_LIST, new IllegalStateException("request operation already in progress"));
        }
    }

    /**
     * Needs no list because removal goes through the shared PendingIntent; the stored list is
     * cleared so the geofences of an earlier request are not carried along.
     */
    public void removeAllGeofences(GeofenceRequestCallback listener) {
        if (!inProgress) {
            inProgress = true;
            requestType = GeofenceRequester.RequestType.REMOVE_ALL;
            this.geofences = null;
            this.listener = listener;
            try {
                connectClient();
            } catch (Exception ex) {
                Logger.logWarning("Please add/enable Location Permission");
                listener.onFailure(RequestType.REMOVE_ALL, new IllegalStateException("No permission"));
            }
        } else {
            listener.onFailure(RequestType.REMOVE_ALL, new IllegalStateException("request operation already in progress"));
        }
    }

    /**
     * Connect errors are logged and reported once to the listener, and the requester is freed.
     */
    private void connectClient() {
        // connect() is asynchronous: on success this method returns, and the request continues in
        // onConnected or onConnectionFailed.
        if (getApiClient() != null) {
            try {
                getApiClient().connect();
                return;
            } catch (Exception e) {
                Logger.logError("Cannot connect to Location service!");
            }
        }
        // Reached when the client could not be built or connect() threw.
        inProgress = false;
        apiClient = null;
        if (listener != null) {
            listener.onFailure(requestType, new IllegalStateException("request operation failed"));
            listener = null;
        }
    }

    /**
     * Runs on the connected client; setResultCallback(this) routes each pending result to
     * onResult.
     */
    private void executeRequest() {
        try {
            switch (requestType) {
                case ADD_LIST: {
                    GeofencingRequest request = new GeofencingRequest.Builder()
                            .addGeofences(geofences)
                            .build();
                    PendingIntent pi = SupportServiceUtils.getGeofencePendingIntent(context);

                    LocationServices.GeofencingApi.addGeofences(
                            apiClient,
                            request,
                            pi
                    ).setResultCallback(this);
                }
                break;
                case REMOVE_LIST: {
                    // Removal by list works by request id, so each geofence is reduced to its
                    // getRequestId(); geofences with ids "a" and "b" give the id list [a, b].
                    List<String> idList = new ArrayList<String>(geofences.size());
                    for (Geofence geofence : geofences) {
                        idList.add(geofence.getRequestId());
                    }
                    LocationServices.GeofencingApi.removeGeofences(
                            apiClient,
                            idList
                    ).setResultCallback(this);
                }
                break;
                case REMOVE_ALL: {
                    PendingIntent pi = SupportServiceUtils.getGeofencePendingIntent(context);

                    LocationServices.GeofencingApi.removeGeofences(
                            apiClient,
                            pi
                    ).setResultCallback(this);
                }
                break;
            }
        } catch (Exception ex) {
            // A failure while issuing the call, such as missing location permission, is reported
            // as "No Permission", and the client is torn down so a new request can start.
            Logger.logWarning("Please add/enable Location Permission");
            if (listener != null) {
                listener.onFailure(requestType, new IllegalStateException("No Permission"));
                listener = null;
            }
            disconnectClient();
        }
    }

    /**
     * Any status code other than GeofenceStatusCodes.SUCCESS becomes a failure whose message
     * carries the code; in both cases the client is then disconnected.
     */
    public void handleStatus(@NonNull Status status) {
        final int statusCode = status.getStatus().getStatusCode();
        if (statusCode == GeofenceStatusCodes.SUCCESS) {
            if (listener != null) {
                listener.onSuccess(requestType);
                listener = null;
            }
        } else {
            if (listener != null) {
                listener.onFailure(requestType, new IllegalStateException("request operation failed, status code:" + statusCode));
                listener = null;
            }
        }
        disconnectClient();
    }

    private void disconnectClient() {
        try {
            getApiClient().disconnect();
        } catch (Exception ex) {
            Logger.logWarning("Please add/enable Location Permission");
        }
        inProgress = false;
        apiClient = null;
        // After a REMOVE_ALL request the PendingIntent itself is also cancelled, whether or not
        // the removal call succeeded.
        if (requestType == RequestType.REMOVE_ALL) {
            PendingIntent pi = SupportServiceUtils.getGeofencePendingIntent(context);
            pi.cancel();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        executeRequest();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        // Clears the same state as a failed connectClient, so the requester accepts new requests
        // again.
        inProgress = false;
        apiClient = null;
        if (listener != null) {
            listener.onFailure(requestType, new IllegalStateException("request operation failed"));
            listener = null;
        }
    }

    @Override
    public void onResult(@NonNull Result result) {
        // The GeofencingApi add and remove calls deliver Status results, which is what the cast
        // relies on.
        handleStatus((Status) result);
    }

}
