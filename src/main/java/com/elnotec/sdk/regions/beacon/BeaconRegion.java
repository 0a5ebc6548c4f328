package com.elnotec.sdk.regions.beacon;

import android.support.annotation.NonNull;

import com.elnotec.sdk.beacons.Beacon;
import com.elnotec.sdk.beacons.BeaconIdentifiable;
import com.elnotec.sdk.beacons.BeaconRegistry;
import com.elnotec.system.regions.BeaconRegionBase;

import org.json.JSONObject;

/**
 * Beacon Region
 * <p/>
 * This region represents a BeaconRegionBase object with iBeacon data and a UUID, as well as a
 * public JSON method.
 * <p/>
 * .uuid - Type: String
 */
public final
class BeaconRegion extends BeaconRegionBase implements BeaconIdentifiable {

    //----------------------------------------------------------------------------------------------
    // Properties
    //----------------------------------------------------------------------------------------------

    /**
     * The regions UUID
     */
    public String uuid;

    /**
     * Internal String for cached key
     */
    private String cachedKey;

    //----------------------------------------------------------------------------------------------
    // Constructor
    //----------------------------------------------------------------------------------------------

    /**
     * Beacon Region Constructor
     *
     * @param name        - Name of region
     * @param major       - Major
     * @param minor       - Minor
     * @param id          - UUID of region, String
     * @param appSpecific - App-specific flag of the region
     */
    public BeaconRegion(
        String name,
        int major,
        int minor,
        String id,
        boolean appSpecific
    ) {
        // id and uuid both hold the uppercased identifier, so a mixed-case input matches the same
        // region. A null id throws NullPointerException.
        super(name, major, minor, appSpecific);
        this.id = id.toUpperCase();
        this.uuid = id.toUpperCase();
    }

    //----------------------------------------------------------------------------------------------
    // Getter
    //----------------------------------------------------------------------------------------------

    /**
     * Get the unique String key that represents this region, to ensure region uniqueness
     *
     * @return - String key of region and iBeacon data
     */
    @Override
    @NonNull public final String getKey() {
        // The key is built once from name, major and minor; the UUID is not part of it. For
        // example, name "Lobby", major 1 and minor 2 give "LOBBY_1_2". Later changes to those
        // fields are not reflected.
        if (cachedKey == null) {
            cachedKey = name + "_" + major + "_" + minor;
        }
        return cachedKey.toUpperCase();
    }

    @Override public final JSONObject toJson() {
        // Prefers the registered beacon's JSON and falls back to the base region JSON when no
        // beacon with this uuid is registered.
        Beacon beacon = BeaconRegistry.getInstance().findById(uuid);

        if (beacon != null) {
            return beacon.toJson();
        } else {
            return super.toJson();
        }
    }
}
