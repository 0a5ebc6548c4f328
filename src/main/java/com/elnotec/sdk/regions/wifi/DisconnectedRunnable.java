package com.elnotec.sdk.regions.wifi;

/**
 * Runnable that moves the connected region to the disconnected region. It is queued by the
 * connection receiver of the {@link WifiRegionMonitor} and run after a delay.
 */
final class DisconnectedRunnable implements Runnable {

    //----------------------------------------------------------------------------------------------
    // Properties
    //----------------------------------------------------------------------------------------------

    final WifiRegionMonitor monitor;

    //----------------------------------------------------------------------------------------------
    // Constructor
    //----------------------------------------------------------------------------------------------

    DisconnectedRunnable(WifiRegionMonitor monitor) {
        this.monitor = monitor;
    }

    //----------------------------------------------------------------------------------------------
    // Runnable
    //----------------------------------------------------------------------------------------------

    @Override
    public final void run() {
        // The copy must happen before clearing so disconnectedRegion keeps the last connection. If
        // nothing was connected, disconnectedRegion becomes null.
        WifiRegionMonitor.disconnectedRegion = WifiRegionMonitor.connectedRegion;
        WifiRegionMonitor.connectedRegion = null;
    }
}
