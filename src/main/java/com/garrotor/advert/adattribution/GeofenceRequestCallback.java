package com.garrotor.advert.adattribution;

/**
 * Receives the outcome of a geofence add/remove request.
 */
interface GeofenceRequestCallback {
    void onSuccess(GeofenceRequester.RequestType requestType);

    void onFailure(GeofenceRequester.RequestType requestType, Exception e);
}
