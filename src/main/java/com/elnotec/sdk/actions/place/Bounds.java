package com.elnotec.sdk.actions.place;

import android.location.Location;

/**
 * Models the bounds of an action.
 */

public class Bounds {
    /**
     * Base bounds never overlap, so any location scores zero confidence.
     */
    protected double overlapFraction(Location location) {
        return 0.0;
    }
}
