/*
 * Wraps a beacon reading or a JSON iBeacon identity and gives it the string key that the registry
 * and the beacon log use to match sightings.
 */
package com.elnotec.sdk.beacons;

import android.support.annotation.NonNull;

import com.elnotec.system.beacon.BeaconReading;

import org.json.JSONException;
import org.json.JSONObject;

public final class RangedBeacon extends BeaconReading implements BeaconIdentifiable {

    private String key;

    public RangedBeacon(BeaconReading beaconReading) {
        super(beaconReading);
    }

    public RangedBeacon(@NonNull JSONObject data) throws JSONException {
        super(data.getString("uuid"), data.getInt("major"), data.getInt("minor"));
    }

    @Override
    @NonNull
    public final String getKey() {
        // Built once and upper-cased on every call; uuid "f7a3" with major 1 and minor 2 yields
        // "F7A3_1_2".
        if (this.key == null) {
            this.key = this.uuid + "_" + this.major + "_" + this.minor;
        }
        return this.key.toUpperCase();
    }

}
