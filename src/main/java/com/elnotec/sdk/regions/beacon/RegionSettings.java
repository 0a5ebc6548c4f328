/*
 * Reacts to beacon region events and starts scanning for regions. A single lazily created instance
 * registers itself in the BeaconRegions listener list. On entry or exit it logs the region to
 * LogUploader and, for BeaconRegion regions, looks up the matching Beacon in BeaconRegistry and
 * fires ENTRY or EXIT actions through ActionManager. The static monitoring methods hand named and
 * beacon regions to the shared RangingController, and any entry also puts that controller into
 * ranging mode. Exceptions from the controller are caught and logged, not thrown.
 */
package com.elnotec.sdk.regions.beacon;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.beacons.Beacon;
import com.elnotec.sdk.beacons.BeaconRanger;
import com.elnotec.sdk.beacons.BeaconRegistry;
import com.elnotec.sdk.cache.LogUploader;
import com.elnotec.sdk.regions.BeaconRegions;
import com.elnotec.sdk.regions.SignalEvent;
import com.elnotec.sdk.regions.SignalEventType;
import com.elnotec.system.regions.BeaconRegionBase;
import com.elnotec.system.regions.RangingController;
import com.elnotec.system.regions.SignalSource;
import com.elnotec.system.logging.Logger2;
import com.elnotec.system.ble.LocationHelper;

/**
 * Beacon region listener: logs region entry and exit and fires the matching actions.
 */
public final
class RegionSettings implements BeaconRegionListener {

    //----------------------------------------------------------------------------------------------
    // Properties
    //----------------------------------------------------------------------------------------------

    /**
     * Singleton pattern variable
     */
    @Nullable private static RegionSettings instance = null;

    /**
     * Beacon ranging manager.
     */
    @Nullable private BeaconRanger ranging = null;

    //----------------------------------------------------------------------------------------------
    // Singleton Pattern
    //----------------------------------------------------------------------------------------------

    protected RegionSettings() {
        // Registration happens here, so each constructed instance is added once. getInstance
        // constructs only while the static reference is null, which keeps a single listener until
        // resetInstance removes it.
        BeaconRegions.getInstance().beaconListeners.add(this);
    }

    public static RegionSettings getInstance() {
        // Beacon callbacks reach this class only after the first call here, because creating the
        // instance is what registers the listener.
        if (instance == null) {
            instance = new RegionSettings();
        }
        return instance;
    }

    /**
     * Removes the listener added by the constructor from beaconListeners and clears the static
     * reference, so the next getInstance adds a single new one.
     */
    public static void resetInstance() {
        if (instance != null) {
            BeaconRegions.getInstance().beaconListeners.remove(instance);
        }
        instance = null;
    }

    //----------------------------------------------------------------------------------------------
    // Monitoring
    //----------------------------------------------------------------------------------------------

    /**
     * Starts listening for all ELNOTEC beacons using the RangingController class.
     */
    /** Monitors the named and beacon regions as they now stand. */
    public static void refresh() {
        // Named regions are added before beacon regions. Both go to the same RangingController
        // singleton, and each method catches its own failures, so a failure in the first call does
        // not stop the second.
        startBeaconMonitoring();
        startRegionMonitoring();
    }

    public static void startBeaconMonitoring() {
        try {
            RangingController controller = RangingController.getInstance();

            for (SignalSource region : BeaconRegions.getInstance().getNamedRegions()) {
                controller.addRegion(region);
            }

            // The interval switch needs a set context and granted location permissions. Without
            // either it is skipped silently, and the regions added above stay added.
            if (ELNOTECService.context != null &&
                    LocationHelper.hasPermissions(ELNOTECService.context)) {
                LocationHelper.getInstance().useNormalInterval();
            }
        } catch (Exception e) {
            Logger2.error("Cannot start monitoring for elnotec beacon, bluetooth not available");
        }
    }

    /**
     * Starts listening for all beacon regions using our beacon ranging engine.
     */
    public static void startRegionMonitoring() {
        try {
            RangingController controller = RangingController.getInstance();

            for (SignalSource region : BeaconRegions.getInstance().getBeaconRegions()) {
                controller.addRegion(region);
            }
        } catch (Exception e) {
            Logger2.error("Cannot start monitoring for beacon regions, bluetooth not available");
        }
    }

    //----------------------------------------------------------------------------------------------
    // Listener
    //----------------------------------------------------------------------------------------------

    @Override
    public final void onBeaconEntered(@NonNull BeaconRegionBase region) {
        Logger2.debug("Entered region: " + region.id);
        LogUploader.getInstance().logRegionEnter(region);

        // The lookup takes a BeaconRegion, so other BeaconRegionBase subclasses are logged but
        // fire no actions.
        if (region instanceof BeaconRegion) {
            final Beacon beacon = BeaconRegistry.getInstance().findByIdentifier((
                    BeaconRegion) region);

            ActionManager.getInstance().fireActions(new SignalEvent(beacon,
                    SignalEventType.ENTRY));
        }

        // Ranging starts on every entry, whatever the region type, and after the actions have
        // fired. A failure here is logged and leaves the logging and actions already done in
        // place.
        try {
            final RangingController controller = RangingController.getInstance();
            controller.startRanging();
        } catch (Exception e) {
            Logger2.error("Couldn't start ranging mode, bluetooth not available");
        }
    }

    @Override
    public final void onBeaconExited(@NonNull BeaconRegionBase region) {
        Logger2.debug("Exited region: " + region.id);
        LogUploader.getInstance().logRegionExit(region);

        // Exit mirrors entry but leaves ranging running; nothing here stops the controller.
        if (region instanceof BeaconRegion) {
            final Beacon beacon = BeaconRegistry.getInstance().findByIdentifier((
                    BeaconRegion) region);

            ActionManager.getInstance().fireActions(new SignalEvent(beacon,
                    SignalEventType.EXIT));
        }
    }

    @Override
    public final void onAllRegionsExited() {
        Logger2.debug("Exited all beacon regions, resetting ranging manager");

        // Only the flag on the BeaconRanger singleton changes; the RangingController is not
        // called.
        BeaconRanger.getInstance().active = true;
    }
}
