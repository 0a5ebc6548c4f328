/*
 * Fires an action when a signal is entered, for beacon, geofence, WiFi and place signals. It
 * compares each signal id in upper case with the action's signal ids. A match counts only if the
 * device is not already inside another region of the action or connected to another of its WiFi
 * networks, so moving between an action's own regions does not fire again.
 */
package com.elnotec.sdk.actions;

import android.support.annotation.NonNull;

import com.elnotec.sdk.actions.place.PlaceAction;
import com.elnotec.sdk.beacons.Beacon;
import com.elnotec.sdk.regions.BeaconRegions;
import com.elnotec.sdk.regions.SignalEvent;
import com.elnotec.sdk.regions.SignalEventType;
import com.elnotec.sdk.regions.geofence.GeofenceSignal;
import com.elnotec.sdk.regions.wifi.WifiNetwork;
import com.elnotec.sdk.regions.wifi.WifiRegionMonitor;
import com.elnotec.system.logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An action that fires when a matching region is entered.
 */
public class EntryAction extends Action2 {
    public EntryAction(@NonNull JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public final boolean canTrigger(SignalEvent event) {
        return event.type == SignalEventType.ENTRY;
    }

    /**
     * Final, so DwellAction reuses this matching; every case upper-cases the id, so signal ids
     * must be stored in upper case to match.
     */
    @Override
    public final boolean isRegionValid(SignalEvent signalEvent) {
        boolean didMatch;
        switch (signalEvent.trigger.getOrigin()) {
            case BEACON:
                Beacon beacon = (Beacon) signalEvent.trigger;
                Logger2.debug("Entry Action " + message);
                didMatch = matchesGeofenceOrBeacon(beacon.id.toUpperCase());
                break;
            case GEOFENCE:
                GeofenceSignal geofenceSignal = (GeofenceSignal) signalEvent.trigger;
                didMatch = matchesGeofenceOrBeacon(geofenceSignal.id.toUpperCase());
                break;
            case WIFI:
                String ssid = ((WifiNetwork) signalEvent.trigger).ssid.toUpperCase();
                didMatch = matchesGeofenceOrBeacon(ssid);
                break;
            case PLACE:
                // A place trigger is the PlaceAction itself, cast from the event's trigger.
                String placeId = ((PlaceAction) signalEvent.trigger).id.toUpperCase();
                didMatch = matchesGeofenceOrBeacon(placeId);
                break;
            default:
                didMatch = false;
        }
        return didMatch;
    }

    @Override
    public final boolean onTrigger() {
        return true;
    }


    // Matches only when no other region of this action is already entered or connected
    private boolean matchesGeofenceOrBeacon(String geofenceId) {
        // Example: with signal ids A and B and an entry into A, the result is false if B's region
        // is inside or B is the connected SSID, and true otherwise.
        if (signalIds.contains(geofenceId)) {
            for (String validId : signalIds) {
                if (!validId.equals(geofenceId)) {
                    if (BeaconRegions.getInstance().isInside(validId)) {
                        Logger2.debug("   already inside region " + validId + " that matches entry action " + message);
                        return false;
                    }
                    // Only the single connected WiFi network is checked, with its SSID upper-cased
                    // for the comparison.
                    if (WifiRegionMonitor.connectedRegion != null && validId.equals(WifiRegionMonitor.connectedRegion.ssid.toUpperCase())) {
                        Logger2.debug("   already inside region " + WifiRegionMonitor.connectedRegion.ssid + " that matches entry action " + message);
                        return false;
                    }
                }
            }
            Logger2.debug("EntryA -   matches georegion " + geofenceId + " should fire");
            return true;
        }
        Logger2.debug("EntryA -   doesn't match the given signal id");
        return false;
    }

    @Override
    public final void recordTrigger() {
        super.recordTrigger();
    }
}
