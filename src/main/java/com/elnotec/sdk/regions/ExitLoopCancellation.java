/*
 * A Runnable whose run only logs a cancellation message; the BeaconRegions it stores is not read
 * by the code here.
 */
package com.elnotec.sdk.regions;

import com.elnotec.system.logging.Logger2;

public final class ExitLoopCancellation implements Runnable {
    final BeaconRegions regions;

    public ExitLoopCancellation(BeaconRegions beaconRegions) {
        regions = beaconRegions;
    }

    @Override
    public final void run() {
        Logger2.debug("Exit loop cancelled by region manager reset");
    }
}
