package com.elnotec.system.events;

/**
 * Told of the region states that ranging and location find, by region key.
 */
public interface RegionStateListener {
    void onInsideBeaconRegion(String regionKey);

    void onInsideGeoRegion(String regionKey);

    void onOutsideGeoRegion(String regionKey);
}
