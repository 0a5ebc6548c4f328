package com.elnotec.system.regions;

import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.elnotec.system.logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A region of iBeacons: a UUID (name) with a major and a minor. It is left once none of its
 * beacons was seen for EXIT_TIMEOUT_MS.
 */
public class BeaconRegionBase extends SignalSource {

    public static final long EXIT_TIMEOUT_MS = 30 * 1000;

    public String name;
    public int major;
    public int minor;
    private final boolean appRegion;

    public BeaconRegionBase(String name, int major, int minor, boolean appRegion) {
        this.name = name;
        this.major = major;
        this.minor = minor;
        this.appRegion = appRegion;
        this.type = Type.BEACON;
        this.key = getKey();
    }

    @NonNull
    public String getKey() {
        return (name + "_" + major + "_" + minor).toUpperCase();
    }

    /** Whether the beacon reading with this UUID, major and minor belongs to the region. */
    public boolean contains(String uuid, int major, int minor) {
        return name.equalsIgnoreCase(uuid) && this.major == major && this.minor == minor;
    }

    public int checkExit() {
        if (state == RegionState.INSIDE && SystemClock.elapsedRealtime() - lastInside > EXIT_TIMEOUT_MS) {
            return updateTransition();
        }
        return TransitionType.UNCHANGED;
    }

    @Override
    public boolean isAppRegion() {
        return appRegion;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("uuid", name);
            json.put("major", major);
            json.put("minor", minor);
            json.put("is_app", appRegion);
            json.put("origin_type", "beacon");
        } catch (JSONException e) {
            Logger2.debug("JSON Exception creating public beacon region");
        }
        return json;
    }
}
