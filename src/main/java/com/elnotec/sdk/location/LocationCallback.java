package com.elnotec.sdk.location;

import android.location.Location;

/**
 * Given each location update until it asks to be removed.
 */
public interface LocationCallback {
    String getLabel();

    void onLocation(Location location);

    boolean shouldRemove();
}
