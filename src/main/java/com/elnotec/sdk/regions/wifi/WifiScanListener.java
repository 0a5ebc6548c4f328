package com.elnotec.sdk.regions.wifi;

import java.util.Collection;
import java.util.Map;

/**
 * onRegionUpdate arrives after the delayed connection flush. onRegionsUpdate arrives only when a
 * scan added or lost at least one tracked network.
 */
public
interface WifiScanListener {

    /**
     * This callback function is called whenever the local Wifi regions has changed, which is
     * specifically when sufficient time has passed after a user has either connected to a new
     * Wifi network, or disconnected from one.
     *
     * @param region - current Wifi connection region, or the last connected one if there is no
     *               current connection. Could be null.
     */
    void onRegionUpdate(WifiNetwork region);

    /**
     * This callback function is called after a wifi scan in which networks were newly seen or
     * lost.
     *
     * @param regions - Map with the keys "scanned" and "unscanned", mapped to the newly seen and
     *                the lost Wifi networks of the scan.
     */
    void onRegionsUpdate(Map<String, Collection<WifiNetwork>> regions);
}
