package com.elnotec.system.beacon;

import java.util.HashSet;

/**
 * Collects the beacons each scan cycle saw, for region monitoring.
 */
public interface BeaconCollector {
    void addBeacons(HashSet<BeaconReading> beacons);
}
