package com.elnotec.sdk.beacons;

/**
 * A beacon known by the key UUID_MAJOR_MINOR.
 */
public interface BeaconIdentifiable {
    String getKey();
}
