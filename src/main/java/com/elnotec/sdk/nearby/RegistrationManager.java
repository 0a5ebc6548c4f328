/*
 * Keeps the registration state for the whole process: the device alias, a registered flag and a
 * list of log entries. The response handlers in this package set registered and alias. The
 * registration handler passes the server reply to handleRegistrationResponse, which pushes
 * options, feature flags, beacon regions and geo radii into other singletons.
 */
package com.elnotec.sdk.nearby;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.sdk.cache.LogValue;
import com.elnotec.sdk.regions.BeaconRegions;
import com.elnotec.sdk.regions.beacon.RegionSettings;
import com.elnotec.sdk.startup.UpdateOptions;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.sdk.state.FeatureSet;
import com.elnotec.system.exceptions.MissingApplicationIdException;
import com.elnotec.system.logging.Logger2;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RegistrationManager {
    @Nullable
    private static RegistrationManager instance = null;

    @Nullable
    String alias = null;
    boolean registered = false;
    @NonNull
    public ArrayList<LogValue> entries = new ArrayList<>();

    /**
     * Created lazily on first call. The constructor loads the alias, so the first caller gets the
     * device id from EngineState, or "UNKNOWN" when that fails.
     */
    public static RegistrationManager getInstance() {
        return instance == null ? instance = new RegistrationManager() : instance;
    }

    /**
     * Drops the singleton, so the next getInstance builds a new one with empty entries, registered
     * false and a freshly loaded alias.
     */
    public static void resetInstance() {
        instance = null;
    }

    protected RegistrationManager() {
        loadAlias();
    }

    /**
     * Also called after an alias removal, which resets the alias to the device id. A
     * MissingApplicationIdException sets "UNKNOWN" instead.
     */
    final void loadAlias() {
        try {
            this.alias = EngineState.getInstance().deviceId;
        } catch (MissingApplicationIdException e) {
            this.alias = "UNKNOWN";
        }
    }

    @Nullable
    public final String getAlias() {
        // The alias is null after a registration response without an "alias" key, and callers then
        // see "UNKNOWN".
        if (this.alias != null) {
            return this.alias;
        }
        return "UNKNOWN";
    }

    @NonNull
    public final JSONArray entriesToJson() {
        // Serializes the entries in list order, one JSON value per LogValue.
        JSONArray jsonArray = new JSONArray();
        Iterator it = this.entries.iterator();
        while (it.hasNext()) {
            jsonArray.put(((LogValue) it.next()).toJson());
        }
        return jsonArray;
    }

    // Applies the config payload, beacon regions and geo radii from a registration response.
    static void handleRegistrationResponse(JSONObject response) {
        EngineState instance;
        try {
            // A missing "config_payload" reads as null and skips only the payload step; beacons
            // and geo are still processed.
            JSONObject configPayload = response.has("config_payload") ? response.getJSONObject("config_payload") : null;
            JSONObject optJSONObject;
            if (configPayload == null) {
                Logger2.info("No payload found to process, bailing");
            } else {
                // optInt gives 0 when "o" is missing, and that 0 is still passed to applyOptions.
                UpdateOptions.applyOptions(configPayload.optInt("o"));
                int optInt = configPayload.optInt("f");
                // A zero bitmap leaves the current features untouched, so this path never clears
                // every flag. A nonzero value such as 5 replaces the whole bitmap.
                if (optInt == 0) {
                    Logger2.info("No feature flags to process");
                } else {
                    FeatureSet instance2 = FeatureSet.getInstance();
                    Logger2.info("Updating feature flags with bitmap: " + optInt);
                    instance2.features = optInt;
                    instance2.logFeatures();
                }
            }
            optJSONObject = response.optJSONObject("beacons");
            // Region settings are refreshed only when a beacons object arrived, and only after its
            // regions are loaded.
            if (optJSONObject != null) {
                BeaconRegions.getInstance().loadNamedRegions(optJSONObject);
                RegionSettings.getInstance();
                RegionSettings.refresh();
            }
            try {
                // Without EngineState the radii have nowhere to go, so the method ends here, after
                // the payload and beacons have already been applied.
                instance = EngineState.getInstance();
            } catch (MissingApplicationIdException e) {
                e.printStackTrace();
                return;
            }

            try {
                // get throws when "geo" is absent, which ends the method quietly without touching
                // any radius.
                optJSONObject = (JSONObject) response.get("geo");

            } catch (JSONException e) {
                return;
            }
            // Each radius is read separately so one missing key leaves only that radius unchanged.
            try {
                // The keys map as they stand: midRadius from "accuracy", farRadius from "max_age",
                // nearRadius from "actionable".
                instance.midRadius = optJSONObject.getDouble("accuracy");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                instance.farRadius = optJSONObject.getDouble("max_age");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                instance.nearRadius = optJSONObject.getDouble("actionable");
                return;
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }


        } catch (JSONException e) {
            // A "config_payload" that exists but is not an object throws at the first step and
            // lands here, which skips beacons and geo as well.
            Logger2.warn("Couldn't handle registration response, json exception", e);
        }
    }
}
