/*
 * Decodes an integer option bitmap into seven flags, one per bit from bit 0 to bit 6, logs them,
 * and starts a location refresh or a forced nearby lookup when their bits are set.
 */
package com.elnotec.sdk.startup;

import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.nearby.NearbyManager;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.system.logging.Logger2;

public final class UpdateOptions {

	public static void applyOptions(int optionBitmap) {
		Logger2.debug("Option bitmap: " + optionBitmap);

		// Each flag masks one bit and shifts it down; for example 17 (binary 10001) sets
		// forceLocationUpdate and updateCachedBeaconListManually and clears the other five.
		boolean forceLocationUpdate = (optionBitmap & 1) != 0;
		boolean updatePersistentConnection = ((optionBitmap & 2) >> 1) != 0;
		boolean updateStartLongConnect = ((optionBitmap & 4) >> 2) != 0;
		boolean startOrStopTimedUpdates = ((optionBitmap & 8) >> 3) != 0;
		boolean updateCachedBeaconListManually = ((optionBitmap & 16) >> 4) != 0;
		boolean reregisterForPush = ((optionBitmap & 32) >> 5) != 0;
		boolean expireCachedItems = ((optionBitmap & 64) >> 6) != 0;

		Logger2.debug("Location update: " + forceLocationUpdate + " persistent connect: " + updatePersistentConnection + " SLC: " + updateStartLongConnect);
		Logger2.debug("Timed updates: " + startOrStopTimedUpdates + " Update cache: " + updateCachedBeaconListManually + " Reregister: " + reregisterForPush);
		Logger2.debug("Expire cache items: " + expireCachedItems);

		if (forceLocationUpdate) {
			// Setting the refresh flag first lets code that later calls
			// EngineState.consumeRefreshFlag see this forced update.
			EngineState.flagRefresh();
			LocationManager.getInstance().startUpdatingLocation();
			LocationManager.getInstance().getRoxLocation();
		}

		if (updateCachedBeaconListManually) {
			NearbyManager.getInstance().callNearby(LocationManager.getInstance().getRoxLocation(), null, NearbyManager.CallReason.FORCED,
					3);
		}

	}
}
