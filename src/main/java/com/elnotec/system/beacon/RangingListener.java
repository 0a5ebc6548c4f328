package com.elnotec.system.beacon;

import java.util.Collection;

/**
 * Given the beacons each scan cycle ranged.
 */
public interface RangingListener {
    void onBeaconsRanged(Collection<BeaconReading> beacons);
}
