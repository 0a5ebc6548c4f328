package com.elnotec.system.regions;

import android.os.SystemClock;

import org.json.JSONObject;

/**
 * A region the SDK monitors: a named beacon UUID, a beacon region or a geofence. It is inside or
 * outside; entering and leaving are its transitions.
 */
public abstract class SignalSource {

    public enum RegionState {
        INSIDE,
        OUTSIDE
    }

    public enum Type {
        BEACON,
        GEO
    }

    /** What a transition did: changed the state or left it. */
    public static final class TransitionType {
        public static final int UNCHANGED = 0;
        public static final int UPDATED = 1;

        private TransitionType() {
        }
    }

    public String id;
    public String key;
    public Type type = Type.BEACON;
    public boolean stale = false;
    public boolean enabled = true;
    public RegionState state = RegionState.OUTSIDE;
    /** Whether the region was ever entered. */
    public boolean hasBeenInside = false;
    /** When the region was last found inside, in milliseconds of SystemClock.elapsedRealtime. */
    public long lastInside;

    /** The region is found inside: enters it unless it is inside already. */
    public int checkTransition() {
        lastInside = SystemClock.elapsedRealtime();
        hasBeenInside = true;
        if (state == RegionState.INSIDE) {
            return TransitionType.UNCHANGED;
        }
        state = RegionState.INSIDE;
        return TransitionType.UPDATED;
    }

    /** The region is found outside: leaves it unless it is outside already. */
    public int updateTransition() {
        if (state == RegionState.OUTSIDE) {
            return TransitionType.UNCHANGED;
        }
        hasBeenInside = true;
        state = RegionState.OUTSIDE;
        return TransitionType.UPDATED;
    }

    public abstract boolean isAppRegion();

    public abstract JSONObject toJson();
}
