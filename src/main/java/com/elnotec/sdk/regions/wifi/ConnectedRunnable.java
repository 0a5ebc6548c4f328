package com.elnotec.sdk.regions.wifi;

/**
 * Runnable that re-reads the connected region. It is queued by the connection receiver of the
 * {@link WifiRegionMonitor} and run after a delay.
 */
final class ConnectedRunnable implements Runnable {

    //----------------------------------------------------------------------------------------------
    // Properties
    //----------------------------------------------------------------------------------------------

    final WifiRegionMonitor monitor;

    //----------------------------------------------------------------------------------------------
    // Constructor
    //----------------------------------------------------------------------------------------------

    ConnectedRunnable(WifiRegionMonitor monitor) {
        this.monitor = monitor;
    }

    //----------------------------------------------------------------------------------------------
    // Runnable
    //----------------------------------------------------------------------------------------------

    @Override
    public final void run() {
        // Re-reads the connection from the wifi manager when the flush runs, so the result
        // reflects the state at flush time rather than at the time of the broadcast that queued
        // it.
        this.monitor.readConnection();
    }
}
