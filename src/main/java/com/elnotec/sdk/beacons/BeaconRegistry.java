/*
 * Holds the process-wide list of registered beacons, filled from server JSON and searched by radio
 * identity or by id. Each method takes a simple flag lock, sleeping 100 ms between checks while
 * another caller holds it, and releases it by clearing the flag before returning. reset drops the
 * singleton, so the next getInstance starts with an empty list.
 */
package com.elnotec.sdk.beacons;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.system.logging.Logger2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BeaconRegistry {

    @Nullable
    private static BeaconRegistry instance = null;
    @NonNull
    public List<Beacon> beacons = new ArrayList<>();
    private volatile boolean locked = false;

    protected BeaconRegistry() {
    }

    public static BeaconRegistry getInstance() {
        if (instance == null) {
            instance = new BeaconRegistry();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }


    @NonNull
    public final List<Beacon> parseBeacons(@NonNull JSONArray beaconsArray) {
        this.lock();
        for (int i = 0; i < beaconsArray.length(); i++) {
            try {
                // Only entries whose type is "beacon", in any case, are parsed; a malformed entry
                // is logged and skipped without stopping the rest.
                if (beaconsArray.getJSONObject(i).getString("type").equalsIgnoreCase("beacon")) {
                    JSONObject jb = beaconsArray.getJSONObject(i);
                    Beacon beacon = new Beacon(jb);

                    boolean addBeaconBool = false;
                    for (Beacon possibleBeacon : beacons){
                        // addBeaconBool becomes true when a beacon with the same upper-cased id is
                        // already listed; the new one is then dropped, so the first parsed copy
                        // stays and later parses never update it.
                        if (possibleBeacon.id.equals(beacon.id)){
                            addBeaconBool = true;
                        }
                    }
                    if (!addBeaconBool){
                        beacons.add(beacon);
                    }

                }
            } catch (JSONException e) {
                Logger2.error("Couldn't get beacons array, json exception", e);
            }
        }
        this.locked = false;
        // Returns the live list, including beacons from earlier calls, not only those in this
        // array.
        return this.beacons;
    }

    @Nullable
    public final Beacon findByIdentifier(@NonNull BeaconIdentifiable beacon) {
        Beacon ret = null;
        this.lock();
        for (Beacon b : this.beacons) {
            // Keys are compared ignoring case; the first match in list order is returned, or null
            // when none matches.
            if (b.identifier.getKey().equalsIgnoreCase(beacon.getKey())) {
                ret = b;
                break;
            }
        }
        this.locked = false;
        return ret;
    }

    @Nullable
    public final Beacon findById(String id) {
        Beacon ret = null;
        this.lock();
        for (Beacon b : this.beacons) {
            if (b.id.equalsIgnoreCase(id)) {
                ret = b;
                break;
            }
        }
        this.locked = false;
        return ret;
    }

    /**
     * synchronized makes the check and set a single step between callers, so only one caller at a
     * time leaves this loop holding the flag.
     */
    private synchronized void lock() {
        while (locked) {
            Logger2.debug("Beacon list locked!  Waiting...");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        locked = true;
    }
}
