/*
 * Turns geofence transitions into logged region events and actions. A single lazily created
 * instance registers itself in the BeaconRegions geofence listener list. Each entry or exit is
 * dropped while EngineState.locationActive is false; otherwise it is logged to LogUploader and
 * fired through ActionManager as an ENTRY or EXIT SignalEvent. The static methods start monitoring
 * by handing all geofence regions to the RangingController, and stop it by removing each from the
 * controller's pending regions and from LocationManager.
 */
package com.elnotec.sdk.regions.geofence;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.beacons.BeaconRanger;
import com.elnotec.sdk.cache.LogUploader;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.regions.BeaconRegions;
import com.elnotec.sdk.regions.SignalEvent;
import com.elnotec.sdk.regions.SignalEventType;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.system.regions.RangingController;
import com.elnotec.system.logging.Logger2;

public final class RegionTracker implements GeofenceListener {

    @Nullable private static RegionTracker instance = null;
    @Nullable private BeaconRanger rangingManager = null;

    protected RegionTracker() {
        // Constructing is what registers the listener, so geofence callbacks arrive only after
        // getInstance has been called once.
        BeaconRegions.getInstance().geofenceListeners.add(this);
    }

    public static RegionTracker getInstance() {
        if (instance == null) {
            instance = new RegionTracker();
        }
        return instance;
    }

    public static void resetInstance() {
        // Only the static reference is cleared; unlike the constructor, nothing here touches
        // geofenceListeners.
        instance = null;
    }

    //----------------------------------------------------------------------------------------------
    // Public Methods
    //----------------------------------------------------------------------------------------------

    /**
     * Hands the ELNOTEC geofence regions to the ranging controller to begin monitoring them.
     */
    public static void startMonitoring() {
        RangingController controller = RangingController.getInstance();
        // The whole current list goes to the controller in one call, not one region at a time.
        controller.addGeofences(BeaconRegions.getInstance().getGeofenceRegions());
    }

    /** Drops the geofences monitored so far; startMonitoring takes up the current ones. */
    public static void refresh() {
        // Nothing is re-added here, so monitoring stays off until startMonitoring runs.
        stopMonitoring();
    }

    public static void stopMonitoring() {

        for (GeofenceSignal region : BeaconRegions.getInstance().getGeofenceRegions()) {
            // Each geofence is dropped from the controller's pending regions by its upper-cased
            // id, then removed from LocationManager.
            RangingController.getInstance().pendingRegions.remove(region.id);
            if (region instanceof GeofenceSignal) {
                LocationManager.getInstance().removeGeofence((GeofenceSignal) region);
            }
        }

    }

    //----------------------------------------------------------------------------------------------
    // Listener
    //----------------------------------------------------------------------------------------------

    @Override
    public final void onGeofenceEntered(@NonNull GeofenceSignal geofenceSignal) {
        // The check is made on every callback. A transition arriving while location is deactivated
        // is ignored rather than queued, and is neither uploaded nor turned into actions.
        if (!EngineState.locationActive) {
            Logger2.debug("GRA - Entered region " + geofenceSignal.id + " but location deactivated, "
                + "ignoring");
            return;
        }

        Logger2.debug("GRA - Entered region: " + geofenceSignal.id);
        // The region is logged for upload before its actions fire.
        LogUploader.getInstance().logRegionEnter(geofenceSignal);

        ActionManager.getInstance().fireActions(new SignalEvent(geofenceSignal,
            SignalEventType.ENTRY));
    }

    @Override
    public final void onGeofenceExited(@NonNull GeofenceSignal geofenceSignal) {
        // Exit uses the same guard as entry, so exits are also dropped while location is
        // deactivated.
        if (!EngineState.locationActive) {
            Logger2.debug("GRA - Exited region " + geofenceSignal.id + " but location deactivated, "
                + "ignoring");
            return;
        }

        Logger2.debug("GRA - Exited region: " + geofenceSignal.id);
        LogUploader.getInstance().logRegionExit(geofenceSignal);
        ActionManager.getInstance().fireActions(new SignalEvent(geofenceSignal,
            SignalEventType.EXIT));
    }
}
