package com.garrotor.advert.location;

/**
 * Told how the location settings dialog request ended.
 */
public interface LocationDialogCallback {
    void locationDialogResult(LocationDialogHandler.LocationDialogResult result);
}
