package com.elnotec.sdk.regions.wifi;

import java.util.HashMap;

/**
 * A flushing Runnable that is scheduled after a wifi state change arrives from the os. It runs
 * the pending connection runnables and notifies the listeners.
 */
final class ScanFlushRunnable implements Runnable {

    //----------------------------------------------------------------------------------------------
    // Properties
    //----------------------------------------------------------------------------------------------

    final WifiRegionMonitor monitor;

    //----------------------------------------------------------------------------------------------
    // Constructor
    //----------------------------------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param monitor - Wifi region monitor whose pending runs are flushed
     */
    ScanFlushRunnable(WifiRegionMonitor monitor) {
        this.monitor = monitor;
    }

    //----------------------------------------------------------------------------------------------
    // Runnable
    //----------------------------------------------------------------------------------------------

    @Override
    public final void run() {
        // The disconnect runs before the connect, so when both are pending the final state is the
        // connection re-read from the wifi manager.
        Runnable disconnected = this.monitor.pendingRuns.get("disconnected_run");
        if (disconnected != null) {
            disconnected.run();
        }

        Runnable connected = this.monitor.pendingRuns.get("connected_run");
        if (connected != null) {
            connected.run();
        }

        // this will immediately update any listeners with connection events
        if (disconnected != null || connected != null) {
            for (WifiScanListener listener : this.monitor.listeners) {
                // Listeners get the connected network if there is one, else the last disconnected
                // one, which may be null.
                if (WifiRegionMonitor.connectedRegion != null) {
                    listener.onRegionUpdate(WifiRegionMonitor.connectedRegion);
                } else {
                    listener.onRegionUpdate(WifiRegionMonitor.disconnectedRegion);
                }
            }
        }

        // Pending runs and the scheduled flag reset together, so the next broadcast posts a fresh
        // flush.
        this.monitor.pendingRuns = new HashMap<>();
        this.monitor.scheduled = false;
    }
}
