package com.elnotec.sdk.regions.geofence;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.location.Geofence;
import com.elnotec.sdk.actions.JsonConvertible;
import com.elnotec.sdk.actions.Trigger;
import com.elnotec.sdk.actions.TriggerDescriptor;
import com.elnotec.sdk.regions.SignalOriginType;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.sdk.state.FeatureSet;
import com.elnotec.system.regions.SignalSource;
import com.elnotec.system.logging.Logger2;
import com.elnotec.system.exceptions.MissingApplicationIdException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ELNOTEC GeoRegion
 *
 */
public final class GeofenceSignal extends SignalSource implements JsonConvertible, Trigger {

    //----------------------------------------------------------------------------------------------
    // Properties
    //----------------------------------------------------------------------------------------------

    public double latitude;
    public double longitude;
    public float radius;

    /**
     * Flag indicating whether or not this region is appSpecific. Pulled from the geofence JSON
     */
    private boolean appRegion;
    /**
     * Array of tags associated with the geofence
     */
    private JSONArray tags;
    /**
     * Android Geofence Object, built from LatLon and Radius.
     */
    public List<Geofence> geofences;

    /**
     * Name of the geofence
     */
    private String name;

    private TriggerDescriptor origin;

    //----------------------------------------------------------------------------------------------
    // Constructor
    //----------------------------------------------------------------------------------------------

    public GeofenceSignal(@NonNull JSONObject geofenceJson) throws JSONException {

        type = Type.GEO;

        // A missing "location" object is accepted and leaves latitude, longitude and radius at 0.
        // If the object is present, all three keys are required, and a missing one throws
        // JSONException.
        JSONObject location = geofenceJson.optJSONObject("location");
        if (location != null) {
            this.latitude = location.getDouble("lat");
            this.longitude = location.getDouble("lon");
            this.radius = (float) location.getDouble("radius");
        }

        // "name", "meta", "meta.tags" and "id" are required and throw JSONException when absent.
        // "is_app" defaults to true.
        this.name = geofenceJson.getString("name");
        this.appRegion = geofenceJson.optBoolean("is_app", true);

        // Tags are read from the meta object
        final JSONObject metadata = geofenceJson.getJSONObject("meta");
        this.tags = metadata.getJSONArray("tags");

        // Uppercase the ID
        this.id = geofenceJson.getString("id").toUpperCase();
        this.key = this.id;
        // The id is uppercased first, so the descriptor, the geofence request ID and toJson all
        // carry the same uppercase form.
        this.origin = new TriggerDescriptor(id, "geofence");

        // Each signal builds one geofence under its id. It watches both enter and exit and never
        // expires.
        Geofence g = new Geofence.Builder()
            // Set the request ID of the geofence. This is a string to identify this
            // geofence.
            .setRequestId(this.id)

            // Set the circular region of this geofence.
            .setCircularRegion(this.latitude, this.longitude, this.radius)

            // Set the expiration duration of the geofence. This geo-fence never expires.
            .setExpirationDuration(Geofence.NEVER_EXPIRE)

            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER
                | Geofence.GEOFENCE_TRANSITION_EXIT)

            // Create the geofence.
            .build();

        // The list always holds exactly this one geofence.
        List<Geofence> geofences = new ArrayList<>();
        geofences.add(g);
        this.geofences = geofences;
    }

    //----------------------------------------------------------------------------------------------
    // Verification
    //----------------------------------------------------------------------------------------------

    public final Boolean verifyEntry(@Nullable Location location) {

        // With REQUIRE_GEOFENCE_VERIFICATION off, every entry is accepted. With it on, a null
        // location or a missing application id rejects the entry, and otherwise LocationVerifier
        // decides.
        FeatureSet features = FeatureSet.getInstance();

        if (!features.isEnabled(FeatureSet.Feature.REQUIRE_GEOFENCE_VERIFICATION)) {
            // if we're not verifying this, we are always ok with the event
            return true;
        }

        Logger2.debug("GRgn - Attempt to Verify Entry to Region: " + this.id);

        if (location == null) {
            // if user location is unknown, always ignore location based entry events
            return false;
        }

        try {
            LocationVerifier verifier =
                new LocationVerifier(this, location, EngineState.getInstance());
            return verifier.verify();
        } catch (MissingApplicationIdException e) {
            Logger2.debug("Trying to verify region event, "
                + "but no application id has been provided " + "SDK should not be functional");
            return false;
        }
    }

    /**
     * Exit verification logic. This is for when the user sees that they exited a region, This
     * method should be called to verify that exit events are accurate / valid.
     *
     * @param location - android platform Location object
     * @return - true or false if the location verification succeeds or fails
     */
    public final Boolean verifyExit(@Nullable Location location) {
        FeatureSet features = FeatureSet.getInstance();

        if (!features.isEnabled(FeatureSet.Feature.REQUIRE_GEOFENCE_VERIFICATION)) {
            // if we're not verifying this, we are always ok with the event
            return true;
        }

        Logger2.debug("GRgn - Attempt to Verify Exit to Region: " + this.id);

        if (location == null) {
            // if user location is unknown, always ignore location based exit events
            return false;
        }

        try {
            LocationVerifier verifier =
                new LocationVerifier(this, location, EngineState.getInstance());

            // If the verifier cannot verify, the exit is rejected rather than accepted.
            if (!LocationVerifier.canVerify()) {
                return false;
            }

            // Computed only when the verifier has no stored result yet; the result is then kept on
            // the verifier.
            if (verifier.exitConfirmed == null) {
                // outside means farther from the center than the radius plus the location's
                // accuracy, the accuracy scaled by the verifier's factor when verify() passes
                double distance = LocationVerifier.toLocation(verifier.region.latitude,
                    verifier.region.longitude).distanceTo(verifier.location);
                double accuracy = verifier.location.getAccuracy();
                double threshold;
                // Worked example: radius 100 and accuracy 20 give a threshold of 120 when verify()
                // fails. With a factor of 2 and verify() passing, the threshold is 140. A distance
                // of 130 confirms the exit only in the first case.
                if (!verifier.verify()) {
                    threshold = accuracy + verifier.region.radius;
                } else {
                    threshold = accuracy * verifier.accuracyFactor + verifier.region.radius;
                }
                // The comparison is strict, so a distance exactly at the threshold is not an exit.
                verifier.exitConfirmed = distance > threshold;
            }

            Logger2.debug("GRV - User Location "
                + (verifier.exitConfirmed.booleanValue() ? "confirmed" : "NOT confirmed")
                + " outside actionable range");
            return verifier.exitConfirmed.booleanValue();
        } catch (MissingApplicationIdException e) {
            Logger2.debug("Trying to verify region event, "
                + "but no application id has been provided " + "SDK should not be functional");
            return false;
        }
    }

    //----------------------------------------------------------------------------------------------
    // JSON
    //----------------------------------------------------------------------------------------------

    @Override
    @NonNull
    public final JSONObject toJson() {
        // putOpt skips null values, so a null tags or name leaves that key out. "lat" and "lon"
        // sit at the top level here, not inside a "location" object as in the input JSON.
        JSONObject regionJson = new JSONObject();

        try {
            regionJson.putOpt("id", id);
            regionJson.putOpt("lat", latitude);
            regionJson.putOpt("lon", longitude);
            regionJson.putOpt("radius", radius);
            regionJson.putOpt("is_app", appRegion);
            regionJson.putOpt("tags", tags);
            regionJson.putOpt("name", name);
            regionJson.putOpt("origin_type", "geofence");
        } catch (JSONException e) {
            Logger2.debug("JSON Exception creating public geofence");
        }

        return regionJson;
    }

    @Override
    public final TriggerDescriptor getDescriptor() {
        return this.origin;
    }

    /**
     * Returns the same shape as toJson and never actually throws.
     */
    @Override
    @NonNull
    public final JSONObject toJson2() throws JSONException {
        return toJson();
    }

    @Override
    public final boolean isAppRegion() {
        return appRegion;
    }

    @Override
    public final SignalOriginType getOrigin() {
        return SignalOriginType.GEOFENCE;
    }
}
