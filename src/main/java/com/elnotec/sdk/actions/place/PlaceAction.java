/*
 * Represents a place defined by circular or polygon bounds plus a set of signal ids, and decides
 * from incoming signal events whether the user is there. A beacon or wifi signal whose upper-cased
 * id is in signalIds verifies the place at once. Entering one of the place's geofences instead
 * starts GPS verification, where GpsVerifier collects fixes that isConfidenceReached weighs by age
 * and by the bounds' overlap fraction. verify records the method, weight, time and a new
 * correlation id, then fires an ENTRY event through ActionManager. Exiting one of the place's
 * geofences clears that state.
 */
package com.elnotec.sdk.actions.place;

import android.location.Location;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.actions.Action2;
import com.elnotec.sdk.actions.JsonConvertible;
import com.elnotec.sdk.actions.Trigger;
import com.elnotec.sdk.actions.TriggerDescriptor;
import com.elnotec.sdk.beacons.Beacon;
import com.elnotec.sdk.beacons.BeaconRegistry;
import com.elnotec.sdk.cache.LogUploader;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.regions.SignalEvent;
import com.elnotec.sdk.regions.SignalEventType;
import com.elnotec.sdk.regions.SignalOriginType;
import com.elnotec.sdk.regions.geofence.GeofenceSignal;
import com.elnotec.sdk.regions.wifi.WifiNetwork;
import com.elnotec.sdk.regions.wifi.WifiRegionMonitor;
import com.elnotec.system.ble.LocationHelper;
import com.elnotec.system.logging.Logger2;
import com.elnotec.system.exceptions.IncorrectROXIMITYJSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents places that a user might be at. Places can be verified by beacons,
 * GPS and connection to a wifi hotspot.
 */

public final class PlaceAction extends Action2 implements Trigger {
    /**
     * Read from the JSON "name" field and used in log lines and GpsVerifier labels.
     */
    @NonNull
    String name2;

    /**
     * Fixes gathered during GPS verification; isConfidenceReached replaces the list with the fixes
     * under 30 seconds old, and GpsVerifier empties it after verifying.
     */
    @NonNull
    List<Location> locations = new ArrayList<>();

    /**
     * A non-null value together with positive verifiedAt and verifiedWeight makes prerequisitesMet
     * true; all three are cleared when the user exits one of the place's geofences.
     */
    public String verifiedMethod = null;

    public String status = null;

    public long verifiedAt = 0;

    /**
     * 100 for beacons, 50 for GPS or wifi, and 25 for the GPS fallback, as set in verify.
     */
    public int verifiedWeight = 0;

    public String verifiedSignalId;

    /**
     * Starts at -1 to mean no GPS run yet; shouldStopGps measures its 300-second limit from this
     * time.
     */
    private long gpsStartTime = -1;

    /**
     * Either CircleBounds or PolygonBounds, chosen in the constructor from the JSON bounds type.
     */
    @NonNull
    private Bounds bounds;

    @Override
    public final SignalOriginType getOrigin() {
        return SignalOriginType.PLACE;
    }

    @Override
    public final TriggerDescriptor getDescriptor() {
        return new TriggerDescriptor(this.id, "place");
    }

    @Override
    public final JSONObject toJson2() {
        return toJson();
    }

    /**
     * Extends the base action JSON from toJson3; a JSONException yields an empty object instead of
     * being thrown.
     */
    @Override
    public final JSONObject toJson() {
        JSONObject actionJson;
        try {
            JSONObject json = toJson3();
            json.putOpt("name", this.name);
            JSONArray json2 = new JSONArray();
            for (String tag : this.tags) {
                json2.put(tag);
            }
            json.put("tags", json2);
            json.putOpt("origin_type", SignalOriginType.PLACE);
            json.putOpt("correlation_id", this.correlationId);

            actionJson = json;
        } catch (JSONException e) {
            Logger2.log("JSON Error making public action json");
            actionJson = new JSONObject();
        }
        return actionJson;
    }

    /**
     * The "bounds" type is matched case-insensitively: "Point" builds a circle, "Polygon" builds a
     * polygon with holes, and any other type throws IncorrectROXIMITYJSON.
     */
    public PlaceAction(JSONObject json) throws JSONException, IncorrectROXIMITYJSON {
        super(json);
        String id = json.getString("id");
        JSONObject coordinates = json.getJSONObject("bounds");
        String type = coordinates.getString("type");
        Bounds shape;
        if (type.equalsIgnoreCase("Point")) {
            shape = new CircleBounds(coordinates, id);
        } else if (type.equalsIgnoreCase("Polygon")) {
            shape = new PolygonBounds(coordinates);
        } else {
            throw new IncorrectROXIMITYJSON();
        }
        this.bounds = shape;
        this.name2 = json.getString("name");

        // Verify against the currently connected wifi network after a short delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (WifiRegionMonitor.connectedRegion != null) {
                    verifyWifi(WifiRegionMonitor.connectedRegion);
                }
            }
        }, 1000);
    }

    @Override
    public final boolean canTrigger(SignalEvent signalEvent) {
        // Accepts only entry, exit and proximity events; any other type is rejected.
        return signalEvent.type == SignalEventType.ENTRY || signalEvent.type == SignalEventType.EXIT ||
                signalEvent.type == SignalEventType.PROXIMITY;
    }

    @Override
    public final boolean isRegionValid(SignalEvent signalEvent) {
        boolean validSignal = false;

        switch (signalEvent.type) {
            case EXIT:
                SignalOriginType origin = signalEvent.trigger.getOrigin();
                switch (origin) {
                    case GEOFENCE: {
                        GeofenceSignal geofence = (GeofenceSignal) signalEvent.trigger;
                        String uuid = geofence.id.toUpperCase();
                        // Geofence ids are upper-cased before the lookup, so only upper-case
                        // entries in signalIds can match.
                        if (signalIds.contains(uuid)) {
                            //Exiting one of the place's geofences clears any associated verifications
                            this.verifiedAt = 0;
                            this.verifiedWeight = 0;
                            this.verifiedMethod = null;
                            this.status = null;
                        }
                    }
                    break;
                    default:
                        break;
                }
                break;
            case PROXIMITY:
            case ENTRY:
                SignalOriginType triggerOrigin = signalEvent.trigger.getOrigin();
                switch (triggerOrigin) {
                    case GEOFENCE: {
                        GeofenceSignal geofence = (GeofenceSignal) signalEvent.trigger;
                        // A place that is already verified ignores further geofence entries.
                        if (!prerequisitesMet()) {

                            // A nearby beacon of this place, with bluetooth on, is expected to
                            // verify the place, so GPS is not started and the event is reported
                            // invalid.
                            if (hasNearbyKnownSignal()) {
                                return false;
                            }

                            //If the geofence belongs to this place, start monitoring location updates.
                            String uuid = geofence.id.toUpperCase();
                            if (signalIds.contains(uuid) && !hasNearbyKnownSignal()) {
                                //This action might be valid; start GPS verification.
                                Logger2.log("LM - calling location manager location update for place GPS verification");
                                // Each qualifying entry restarts the 300-second GPS window before
                                // validTimesToJson asks for location updates.
                                this.gpsStartTime = System.currentTimeMillis();
                                validTimesToJson();
                                validSignal = true;
                            }
                        }
                    }
                    break;
                    case BEACON: {
                        Beacon beacon = (Beacon) signalEvent.trigger;

                        // Beacon verification carries the highest weight, 100, and is skipped if
                        // the place is already verified.
                        if (!prerequisitesMet()) {
                            String uuid = beacon.id.toUpperCase();
                            validSignal = this.signalIds.contains(uuid);
                            if (validSignal) {
                                verify(VerifyMethod.beacon, uuid);
                                LogUploader.getInstance().logActionEvent(this, beacon);
                            }
                        }

                    }
                    break;
                    case WIFI: {
                        WifiNetwork wifiNetwork = (WifiNetwork) signalEvent.trigger;
                        return verifyWifi(wifiNetwork);
                    }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return validSignal;
    }

    /**
     * Verifies the place if the given wifi network is one of its signals.
     *
     * @param wifiNetwork the connected wifi network
     * @return true if the network belongs to this place
     */
    final boolean verifyWifi(WifiNetwork wifiNetwork) {
        boolean validWifi = false;

        // Returns false without a lookup when the place is already verified, so a later network
        // cannot re-verify it or change its weight.
        if (prerequisitesMet()) return false;

        // The network's ssid, upper-cased, is looked up in signalIds, while verify receives it in
        // its original case.
        String bssid = wifiNetwork.ssid.toUpperCase();
        validWifi = this.signalIds.contains(bssid);
        if (validWifi) {
            verify(VerifyMethod.wifi, wifiNetwork.ssid);
            LogUploader.getInstance().logActionEvent(this, wifiNetwork);
        }

        return validWifi;
    }

    @Override
    public final boolean onTrigger() {
        return false;
    }

    final boolean prerequisitesMet() {
        // All three fields are set together by verify, so this holds from the first verify until a
        // geofence exit clears them.
        return this.verifiedAt > 0 && this.verifiedWeight > 0 && verifiedMethod != null;
    }

    final void validTimesToJson() {
        // Registers a new GpsVerifier for location updates unless shouldStopGps reports that the
        // 300-second window has passed; GpsRetryRunnable calls this again after a rest.
        GpsVerifier gpsVerifier = new GpsVerifier(this);
        if (!shouldStopGps()) {
            LocationManager.getInstance().updateLocationForRunnable(gpsVerifier);
        }
    }

    final boolean shouldStopGps() {
        boolean stopGps = false;
        // On the first call of a run the timer starts here, so that call never stops GPS.
        if (this.gpsStartTime == -1) {
            this.gpsStartTime = System.currentTimeMillis();
        } else {
            long diff = System.currentTimeMillis() - this.gpsStartTime;
            // Math.abs keeps a clock set backwards from giving a negative runtime; e.g. a run
            // started 310 seconds ago gives 310 > 300, so GPS stops.
            double seconds = Math.abs(diff) * 0.001;
            // GPS verification runs for at most 300 seconds
            Logger2.log("LM - GPS Runtime remaining: " + (300.0 - seconds) + " secs");
            if (seconds > 300.0) {
                stopGps = true;
            }
        }
        StringBuilder sb = new StringBuilder("LM - ");
        sb.append(stopGps ? "will" : " will NOT").append(" stop GPS");
        Logger2.log(sb.toString());
        return stopGps;
    }

    /**
     * Checks whether a nearby beacon belongs to this place while bluetooth is on. In that case
     * the beacon's region entry can verify the place instead of a GPS location update.
     */
    private boolean hasNearbyKnownSignal() {
        // Intersects the upper-cased ids of the beacons in BeaconRegistry with signalIds; a match
        // counts only if bluetooth is reported on.
        boolean nearBeaconHasAction = false;
        boolean isBluetoothOn = false;
        BeaconRegistry beaconRegistry = BeaconRegistry.getInstance();
        Set<String> nearbyBeaconIds = new HashSet<>();
        List<Beacon> nearbyBeacons = beaconRegistry.beacons;
        for (Beacon beacon : nearbyBeacons) {
            String uuid = beacon.id.toUpperCase();
            nearbyBeaconIds.add(uuid);
        }
        nearbyBeaconIds.retainAll(this.signalIds);
        if (nearbyBeaconIds.size() > 0) {
            nearBeaconHasAction = true;
        }

        //Nearby beacon has this action. Make sure bluetooth is on.
        if (ELNOTECService.context != null && LocationHelper.isAvailable(ELNOTECService.context)) {
            try {
                LocationHelper.getInstance();
                isBluetoothOn = LocationHelper.isBluetoothEnabled();
            } catch (Exception e) {
                // Any failure while reading the bluetooth state counts as off.
                isBluetoothOn = false;
            }
        }

        if (isBluetoothOn && nearBeaconHasAction) {
            return true;
        }

        return false;
    }

    /**
     * Computes a time-weighted average of the bounds' overlap fraction over the stored fixes,
     * dropping any fix too old to carry weight.
     */
    final boolean isConfidenceReached() {
        double score = 0.0;
        double totalWeight = 0.0;
        long currentTime = System.currentTimeMillis();
        List<Location> updatedLocations = new ArrayList<>();
        for (Location loc : this.locations) {
            long locTime = loc.getTime();
            double timeSinceUpdate = Math.abs(currentTime - locTime) * 0.001;
            // weight falls linearly from 1 to 0 over 30 seconds
            double timeWeight = ((timeSinceUpdate - 30.0) * 1.0 / -30.0) + 0.0;
            if (timeWeight > 0.0) {
                totalWeight += timeWeight;
                score += this.bounds.overlapFraction(loc) * timeWeight;
                updatedLocations.add(loc);
            }
        }
        // Stale fixes are removed for good, so the size test below counts only fresh ones.
        this.locations = updatedLocations;
        if (totalWeight > 0) {
            score /= totalWeight;

            Logger2.log("LM - " + this.name2 + " Confidence: " + score);
        }
        // Needs an average above 0.5 from at least four fresh fixes; e.g. four fixes scoring 0.8
        // each inside a polygon pass, while three fixes never do.
        if (!(score > 0.5) || this.locations.size() <= 3) {
            return false;
        }

        return true;
    }

    /**
     * Records how, and by which signal, the place was verified, then fires an ENTRY SignalEvent
     * for this place through ActionManager.
     */
    final void verify(int method, String signalId) {
        switch (method) {
            case VerifyMethod.beacon:
                this.verifiedMethod = "beacons";
                this.verifiedWeight = 100;
                break;
            case VerifyMethod.gps:
                this.verifiedMethod = "gps";
                this.verifiedWeight = 50;
                break;
            case VerifyMethod.wifi:
                this.verifiedMethod = "wifi_connection";
                this.verifiedWeight = 50;
                break;
            case VerifyMethod.gpsFallback:
                this.verifiedWeight = 25;
                this.verifiedMethod = "gps";
                break;
            // An unknown method keeps the previous method and weight, but still stamps the time,
            // status and a new correlation id.
            default:
                break;
        }
        Logger2.log(this.name2 + " VERIFIED BY " + this.verifiedMethod);
        this.verifiedSignalId = signalId;
        this.verifiedAt = System.currentTimeMillis();
        this.status = "verified";
        // Each verification gets a fresh correlation id, which toJson reports.
        this.correlationId = UUID.randomUUID().toString();
        SignalEvent event = new SignalEvent(this, SignalEventType.ENTRY);
        ActionManager.getInstance().fireActions(event);
    }

    /**
     * A helper class for converting GPS signal action to valid json.
     */
    final class GpsSignalAction implements JsonConvertible, Trigger {

        /**
         * Serves as the trigger logged for a GPS verification; its descriptor has id "none" and
         * type "gps", and toJson adds an origin_type of "gps".
         */
        @Override
        public final JSONObject toJson() {
            JSONObject json;
            try {
                json = getDescriptor().toJson();
                json.putOpt("origin_type", "gps");
            } catch (JSONException e) {
                Logger2.log("Failed to make json");
                json = new JSONObject();
            }
            return json;
        }

        @Override
        public final SignalOriginType getOrigin() {
            return SignalOriginType.GPS;
        }

        @Override
        public final TriggerDescriptor getDescriptor() {
            return new TriggerDescriptor("none", "gps");
        }

        @Override
        public final JSONObject toJson2() throws JSONException {
            return getDescriptor().toJson();
        }
    }

    /**
     * Integer codes accepted by verify; each code selects a method string and a weight.
     */
    public static final class VerifyMethod {
        public static final int beacon = 1;
        public static final int gps = 2;
        public static final int gpsFallback = 3;
        public static final int wifi = 4;
        private static final int[] allTypes = new int[]{beacon, gps, gpsFallback, wifi};

        public static int[] values() {
            // Returns a fresh copy, so callers cannot alter the shared array.
            return allTypes.clone();
        }

        protected VerifyMethod() {
        }
    }
}
