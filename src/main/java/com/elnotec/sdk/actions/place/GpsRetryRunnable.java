package com.elnotec.sdk.actions.place;

/**
 * Restarts GPS verification after a rest period.
 */

final class GpsRetryRunnable implements Runnable {
    final GpsVerifier verifier;

    GpsRetryRunnable(GpsVerifier gpsVerifier) {
        this.verifier = gpsVerifier;
    }

    @Override
    public final void run() {
        // Starts a fresh GpsVerifier for the place; it does nothing once the 300 second GPS window
        // is over.
        this.verifier.placeAction.validTimesToJson();
    }
}
