/*
 * Fires an action when a listed beacon is at a proximity level that fits. The constructor turns
 * the action's event name into a ProximityLevel. Only beacon PROXIMITY events are checked, within
 * the valid time, and the first matching signal id decides the result.
 */
package com.elnotec.sdk.actions;

import android.support.annotation.NonNull;

import com.elnotec.sdk.beacons.Beacon;
import com.elnotec.sdk.regions.SignalEvent;
import com.elnotec.sdk.regions.SignalEventType;
import com.elnotec.system.proximity.ProximityLevel;
import com.elnotec.system.logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProximityAction extends Action2 {
    /**
     * UNKNOWN when the event name is none of the three levels, and an UNKNOWN action never fires.
     */
    private ProximityLevel proximityLevel;

    public ProximityAction(@NonNull JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // Matched without case, the same names ActionManager uses to build this type.
        String event = jsonObject.getString("event");
        if (event.equalsIgnoreCase("far")) {
            proximityLevel = ProximityLevel.FAR;
        } else if (event.equalsIgnoreCase("near")) {
            proximityLevel = ProximityLevel.NEAR;
        } else if (event.equalsIgnoreCase("immediate")) {
            proximityLevel = ProximityLevel.IMMEDIATE;
        } else {
            proximityLevel = ProximityLevel.UNKNOWN;
        }
    }

    @Override
    public final boolean canTrigger(SignalEvent event) {
        return event.type == SignalEventType.PROXIMITY;
    }

    @Override
    public final boolean isRegionValid(SignalEvent signalEvent) {
        boolean did;
        switch (signalEvent.trigger.getOrigin()) {
            case BEACON:
                Beacon beacon = (Beacon) signalEvent.trigger;
                Logger2.debug("Proximity Action " + message);
                if (super.isValidTime()) {
                    did = false;
                    for (String actionId : signalIds) {
                        if (actionId.equals(beacon.id)) {
                            Logger2.debug("   matches beacon " + actionId);
                            // Fires when the action's level is declared at or after the beacon's
                            // current level in ProximityLevel, since the comparison uses enum
                            // ordinals.
                            if (proximityLevel != ProximityLevel.UNKNOWN && proximityLevel.ordinal() >= beacon.identifier.getProximity().ordinal()) {
                                Logger2.debug("   proximity value " + proximityLevel + " matches current proximity " + beacon.identifier.getProximity() + ", should fire");
                                did = true;
                            } else {
                                Logger2.debug("   proximity value " + proximityLevel + " doesn't match current proximity " + beacon.identifier.getProximity());
                            }
                            // Returns on the first matching id, so a repeated id in signalIds is
                            // checked only once.
                            return did;
                        }
                    }
                    Logger2.debug("   doesn't match any beacons");
                } else {
                    did = false;
                }
                return did;
            default:
                return false;
        }
    }

    @Override
    public final boolean onTrigger() {
        return true;
    }
}
