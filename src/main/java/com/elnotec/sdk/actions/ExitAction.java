/*
 * Fires an action when a beacon, geofence or WiFi signal is left, and only within the valid time.
 * For beacons and geofences the left signal must be one of the action's ids, no region of the
 * action may still be inside, and at least one of its regions must have been entered before. WiFi
 * exits need only an SSID match and no region of the action still inside.
 */
package com.elnotec.sdk.actions;

import android.support.annotation.NonNull;

import com.elnotec.sdk.beacons.Beacon;
import com.elnotec.sdk.beacons.BeaconRegistry;
import com.elnotec.sdk.regions.BeaconRegions;
import com.elnotec.sdk.regions.SignalEvent;
import com.elnotec.sdk.regions.SignalEventType;
import com.elnotec.sdk.regions.geofence.GeofenceSignal;
import com.elnotec.sdk.regions.wifi.WifiNetwork;
import com.elnotec.system.logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExitAction extends Action2 {

    public ExitAction(@NonNull JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public final boolean canTrigger(SignalEvent event) {
        return event.type == SignalEventType.EXIT;
    }

    /**
     * Any other origin, such as place, leaves the result false.
     */
    @Override
    public final boolean isRegionValid(SignalEvent signalEvent) {
        boolean got = false;
        switch (signalEvent.trigger.getOrigin()) {
            case BEACON:
                Beacon beacon = (Beacon) signalEvent.trigger;

                Logger2.debug("Exit Action " + message);
                if (super.isValidTime()) {
                    final String beaconId = beacon.id;
                    boolean matchesBeacon = false;
                    boolean outsideAllRegions = true;
                    boolean haveBeenInsideMatchingRegion = false;
                    // Stops at the first region of the action that is still inside; until then it
                    // notes whether any region has been entered before.
                    for (String actionId : signalIds) {
                        if (actionId.equals(beaconId)) {
                            Logger2.debug("   matches beacon " + actionId);
                            matchesBeacon = true;
                        }
                        Beacon matchingBeacon = BeaconRegistry.getInstance().findById(actionId);
                        if (matchingBeacon != null) {
                            // Region state is looked up by the registry beacon's identifier key,
                            // not by the action's signal id.
                            if (BeaconRegions.getInstance().isInside(matchingBeacon.identifier.getKey())) {
                                Logger2.debug("   inside region " + matchingBeacon.identifier.getKey() + " that matches exit action " + message);
                                outsideAllRegions = false;
                                break;
                            } else if (BeaconRegions.getInstance().hasBeenInside(matchingBeacon.identifier.getKey())) {
                                Logger2.debug("   have been inside region " + matchingBeacon.identifier.getKey() + " that matches exit action " + message);
                                haveBeenInsideMatchingRegion = true;
                            }
                        } else if (actionId.equals(beaconId)) {
                            Logger2.warn("Matching beacon is null!");
                        }
                    }
                    Logger2.debug("   beacon match: " + matchesBeacon + " outside all regions: " + outsideAllRegions + " have been inside matching: " + haveBeenInsideMatchingRegion);
                    // Example: with ids A and B, leaving A while B is inside gives false; leaving
                    // A when neither is inside gives true only if A or B was entered before.
                    if (matchesBeacon && outsideAllRegions && haveBeenInsideMatchingRegion) {
                        got = true;
                    }

                }
                break;
            case GEOFENCE:
                got = matchesGeofence((GeofenceSignal) signalEvent.trigger);
                break;
            case WIFI:
                got = matchesWifi((WifiNetwork) signalEvent.trigger);
        }
        return got;
    }

    @Override
    public final boolean onTrigger() {
        return true;
    }

    /**
     * The inside check uses the same region state as beacons and geofences, so being inside one of
     * the action's beacon or geofence regions blocks a WiFi exit.
     */
    private boolean matchesWifi(WifiNetwork connection) {
        if (super.isValidTime()) {
            // Do not fire exit while still inside any of this action's regions.
            for (String actionId : signalIds) {
                if (BeaconRegions.getInstance().isInside(actionId)) {
                    return false;
                }
            }
            final String ssid = connection.ssid.toUpperCase();
            // The SSID is upper-cased, so stored WiFi ids must be in upper case.
            if (signalIds.contains(ssid)) {
                Logger2.debug("   matches wifi " + ssid + " should fire");
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Unlike the WiFi path, this one needs an earlier entry into one of the action's regions; the
     * geofence id is compared exactly, with no case change.
     */
    private boolean matchesGeofence(@NonNull GeofenceSignal geofenceSignal) {
        boolean should = false;
        if (super.isValidTime()) {
            boolean isInsideRegion = false;
            boolean hasBeenInsideRegion = false;

            for (String actionId : signalIds) {
                if (!BeaconRegions.getInstance().isInside(actionId)) {
                    if (BeaconRegions.getInstance().hasBeenInside(actionId)) {
                        hasBeenInsideRegion = true;
                    }
                } else {
                    isInsideRegion = true;
                    break;
                }
            }
            if (!isInsideRegion) {
                if (signalIds.contains(geofenceSignal.id)) {
                    Logger2.debug("   matches georegion " + geofenceSignal.id + " should fire");
                } else {
                    Logger2.debug("   doesn't match any georegions");
                }
                // The debug lines above log a match even when nothing was entered before; only
                // this check decides whether it fires.
                if (hasBeenInsideRegion && signalIds.contains(geofenceSignal.id)) {
                    should = true;
                }
            }
        }
        return should;
    }

    @Override
    public final void recordTrigger() {
        super.recordTrigger();
    }
}
