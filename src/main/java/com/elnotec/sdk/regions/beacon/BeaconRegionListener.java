package com.elnotec.sdk.regions.beacon;

import com.elnotec.system.regions.BeaconRegionBase;

/**
 * Told when a beacon region is entered or left, and when every named region is left.
 */
public interface BeaconRegionListener {
    void onBeaconEntered(BeaconRegionBase region);

    void onBeaconExited(BeaconRegionBase region);

    void onAllRegionsExited();
}
