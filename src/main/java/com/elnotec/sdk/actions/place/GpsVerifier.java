/*
 * Feeds location fixes into a PlaceAction's GPS confidence check, with one verifier per GPS run.
 * Each fix uses one of six allowed attempts. On verification the attempts are zeroed so the
 * callback reports it should be removed. When attempts run out while the place's 300-second GPS
 * window is still open, a retry is posted after 20 seconds and starts a fresh verifier.
 */
package com.elnotec.sdk.actions.place;

import android.location.Location;
import android.os.Handler;

import com.elnotec.sdk.cache.LogUploader;
import com.elnotec.sdk.location.LocationCallback;
import com.elnotec.system.logging.Logger2;

import java.util.ArrayList;

/**
 * Collects GPS locations to verify that the user is at a place.
 */

final class GpsVerifier implements LocationCallback {
    final PlaceAction placeAction;
    final int retries;
    private int retriesLeft;
    private String label;

    GpsVerifier(PlaceAction placeAction) {
        this.placeAction = placeAction;
        this.retries = 5;
        this.label = "verification check";
        // One more than retries, so six fixes are accepted before outOfRetries reports true.
        this.retriesLeft = this.retries + 1;
    }

    @Override
    public final String getLabel() {
        return this.placeAction.name2 + " " + this.label;
    }

    @Override
    public final void onLocation(Location loc) {
        this.retriesLeft--;
        PlaceAction place = this.placeAction;
        boolean isVerified = false;
        // Fixes that arrive after the place was verified by another signal are not stored and fall
        // through to the not-verified branch.
        if (!place.prerequisitesMet()) {
            place.locations.add(loc);
            Logger2.log("LM - new GPS Location added (" + place.locations.size() + ") total");
            if (place.isConfidenceReached()) {
                Logger2.log("LM - Inside confidence achieved! PLACE VERIFIED");
                place.verify(PlaceAction.VerifyMethod.gps, "gps");
                LogUploader.getInstance().logActionEvent(place, place.new GpsSignalAction());
                // Clears the collected fixes so that a later GPS run builds its confidence from
                // scratch.
                place.locations = new ArrayList<>();
                isVerified = true;
            }
        }
        if (!isVerified) {
            Logger2.log("LM - Location did NOT verify user at " + this.placeAction.name2);
            if (outOfRetries() && !this.placeAction.shouldStopGps()) {
                Logger2.log("LM - GPS resting for GPS_REST_TIME");
                // new Handler() binds to the calling thread's Looper; the delayed GpsRetryRunnable
                // calls PlaceAction.validTimesToJson, which registers another verifier.
                new Handler().postDelayed(new GpsRetryRunnable(this), 20000L);
                return;
            }
            return;
        }
        // Forces outOfRetries, and so shouldRemove, to return true on the next check.
        this.retriesLeft = 0;
    }

    @Override
    public final boolean shouldRemove() {
        String append;
        boolean outOfRetries = outOfRetries();
        // shouldStopGps also starts the place's GPS timer if it has not started yet.
        boolean stopGps = this.placeAction.shouldStopGps();
        StringBuilder sb = new StringBuilder("LM - ");
        sb.append(getLabel());
        if (outOfRetries || stopGps) {
            append = " will";
        } else {
            append = " will NOT";
        }
        sb.append(append);
        sb.append(" be removed");
        Logger2.log(sb.toString());
        if (outOfRetries || stopGps) {
            return true;
        }
        return false;
    }

    private boolean outOfRetries() {
        Logger2.log("LM - " + getLabel() + " has (" + this.retriesLeft + ") retries");
        if (this.retriesLeft <= 0) {
            return true;
        }
        return false;
    }
}
