/*
 * Fetches the nearby configuration from the cloud for a location and optional ranged beacons, and
 * hands it to the action, region and beacon managers. The instance from getInstance keeps the last
 * response in default preferences along with its coordinates and time. callNearby serves that
 * stored response instead of the network when the current location is within scanLimit meters and
 * the response is no older than timerMinutes. Network calls are limited to one a minute unless the
 * reason is FORCED, and the timer and the movement baseline advance only when a response is
 * handled. Each response's meta block can change scanLimit and timerMinutes, which then gate later
 * calls.
 */
package com.elnotec.sdk.nearby;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.beacons.BeaconRegistry;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.sdk.regions.BeaconRegions;
import com.elnotec.sdk.regions.beacon.RegionSettings;
import com.elnotec.sdk.regions.geofence.RegionTracker;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.sdk.state.FeatureSet;
import com.elnotec.system.logging.Logger2;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NearbyManager {

    /**
     * FORCED is the only reason that skips the one-minute limit in callNearby.
     */
    public enum CallReason {
        UNKNOWN(-1),
        BEACONS(0),
        TIMER(1),
        LOCATION(2),
        FORCED(3);

        private int value;

        CallReason(int value) {

            this.value = value;
        }


    }

    public static NearbyManager instance;
    /**
     * Set only in handleResponse, so it marks the last handled response, whether from the network
     * or the cache; 0 means none yet.
     */
    private long lastCallTime = 0L;
    private long createdTime = System.currentTimeMillis();
    private int radiusMeters = 5000;
    /**
     * callNearbyLocation measures movement from this point. handleResponse can set it to null, and
     * then the next location call goes through without a distance check.
     */
    @Nullable
    private RoxLocation lastLocation;

    /**
     * These three fields are filled only by the constructor. callNearby uses them at most once and
     * then clears cachedJson.
     */
    private RoxLocation cachedLocation;
    private long cachedTime;
    @Nullable
    private String cachedJson;

    @NonNull
    public static NearbyManager getInstance() {
        // The persisted cache is loaded at creation, and only if ELNOTECService.enabled is true at
        // that moment.
        if (instance == null) {
            instance = new NearbyManager();
        }

        return instance;
    }

    protected NearbyManager(){
        //try to load persisted nearby cache
        if (ELNOTECService.enabled) {

            String cachedJsonLoad = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.context)
                    .getString("last_nearby_json", null);

            double cachedLoadLatitude = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.context)
                    .getFloat("last_nearby_lat", 0);
            double cachedLoadLongitude = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.context)
                    .getFloat("last_nearby_lon", 0);
            long cachedLoadTime = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.context)
                    .getLong("last_nearby_time", 0L);

            // Coordinates are stored as floats and 0 stands for none, so both must be non-zero; a
            // stored point exactly on the equator or the prime meridian counts as absent.
            if (cachedLoadLatitude != 0 && cachedLoadLongitude != 0) {
                // Only latitude and longitude are restored; the provider name just labels the
                // rebuilt Location.
                RoxLocation loadedLocation = new RoxLocation(new Location("stored"));
                loadedLocation.setLatitude(cachedLoadLatitude);
                loadedLocation.setLongitude(cachedLoadLongitude);
                cachedLocation = loadedLocation;
            }

            if (cachedLoadTime != 0L) {
                cachedTime = cachedLoadTime;
            }

            if (cachedJsonLoad != null) {
                cachedJson = cachedJsonLoad;
            }
        }
    }

    public boolean callNearbyBeacons(RoxLocation location, JSONArray rangedBeacons) {
        if (!FeatureSet.getInstance().isEnabled(FeatureSet.Feature.NEARBY_BEACONS)) {
            Logger2.debug("Nearby beacons feature is disabled, ignoring");
            return false;
        }

        // Beacon calls skip the distance gate and always allow three retries.
        this.callNearby(location, rangedBeacons, CallReason.BEACONS, 3);

        return true;
    }

    public boolean callNearbyLocation(RoxLocation location) {

        if (!FeatureSet.getInstance().isEnabled(FeatureSet.Feature.NEARBY_LOCATION)) {
            Logger2.debug("Nearby location feature is disabled, ignoring");
            return false;
        }

        if (this.lastLocation == null) {
            Logger2.debug("No previous successful nearby, updating automatically.");
            this.callNearby(location, null, CallReason.LOCATION, 3);
            return true;
        }

        // Example: with scanLimit 500, a move of 620 m from lastLocation triggers a call, while a
        // move of 480 m returns false with no request.
        double distance = lastLocation.distanceTo(location);
        if (distance > EngineState.scanLimit) {
            Logger2.debug("Distance delta threshold met. Delta is " + distance + " threshold is " + EngineState.scanLimit + ". Calling nearby");
            this.callNearby(location, null, CallReason.LOCATION, 3);
            return true;
        }

        return false;
    }

    public void callNearby(@Nullable final RoxLocation location,
                           final JSONArray rangedBeacons,
                           @NonNull final CallReason reason,
                           final int retries) {

        Logger2.debug("Nearby - Calling nearby, reason: " + reason.name());

        if (!EngineState.locationActive) {
            Logger2.info("Not going to call nearby, location deactivated");
            return;
        }

        boolean useCache = false;
        // The cache is considered only when all three parts loaded and a current location is
        // given; with a null location the network path runs.
        if (cachedJson != null && cachedLocation != null && cachedTime != 0L) {
            Logger2.debug("Loaded nearby cache available");
            if (location != null) {
                double metersAway = location.distanceTo(cachedLocation);
                if (metersAway > EngineState.scanLimit) {
                    Logger2.debug("Loaded nearby cache too distant from current location. Won't use. Distance: " +
                            metersAway + " greater than " + EngineState.scanLimit + " threshold");
                } else {
                    Logger2.debug("Loaded nearby cache within threshold of " + EngineState.scanLimit + " at " +
                            metersAway);

                    // Integer division floors to whole minutes: an age of 14 min 59 s counts as
                    // 14. With timerMinutes 15 that cache is used, while one 16 minutes old is
                    // expired.
                    long cacheAgeMinutes = (System.currentTimeMillis() - cachedTime) / (1000 * 60);
                    if (cacheAgeMinutes > EngineState.timerMinutes) {
                        Logger2.debug("Nearby cache has expired. " + cacheAgeMinutes + " exceeds" + EngineState.timerMinutes + " threshold");
                    } else {
                        Logger2.debug("Nearby cache within time threshold of " + EngineState.timerMinutes + " at " +
                            cacheAgeMinutes);
                        useCache = true;
                    }

                }
            }
        } else {
            Logger2.debug("No nearby cache to load from");
        }

        if (useCache) {
            try {

                // Serving the cache still runs handleResponse, which writes the same JSON back
                // with the current time and sets lastCallTime.
                handleResponse(new JSONObject(cachedJson), location);
            } catch (JSONException e) {
                Logger2.error("Couldn't handle persisted JSON nearby", e);
            }
            // Clearing cachedJson means the cache serves at most one call per manager instance,
            // even if parsing it failed.
            cachedJson = null;
            } else {
                if (reason != CallReason.FORCED) {
                    // Example: after a response is handled at time t, a non-forced call 45 s later
                    // returns without a request. Failures don't set lastCallTime, so they don't
                    // start this window.
                    if ((lastCallTime != 0) && (System.currentTimeMillis() - lastCallTime < (60*1000))) {
                        Logger2.debug("Nearby was called < 1 minute ago. Won't call again");
                        return;
                    }
                }
                JSONObject guts = new JSONObject();

                try {

                    // Without a location the body has no loc, and putOpt also drops ranged_beacons
                    // when it is null, as it is for location calls.
                    if (location != null)
                        guts.putOpt("loc", location.toJson());
                    guts.putOpt("ranged_beacons", rangedBeacons);
                    guts.putOpt("reason", reason);

                    ApiClient client = ApiClient.create();

                    JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, @NonNull JSONObject response) {
                            try {
                                // A JSONException from handleResponse is only logged, and the
                                // steps before the failing key have already run.
                                handleResponse(response, location);
                            } catch (JSONException e) {
                                Logger2.error("Couldn't parse nearby response, json exception", e);
                            }
                        }

                        @Override
                        public void onFailure(int status,
                                              Header[] headers,
                                              @Nullable String responseBody,
                                              @Nullable Throwable error) {
                            String resp = "";
                            String thresp = "";

                            if (responseBody != null) { resp = ": " + responseBody; }
                            if (error != null) { thresp = ": " + error.getLocalizedMessage(); }
                            Logger2.warn("Nearby failure " + status + " : " + resp + " :");
                            Logger2.debug("Retries remaining: " + retries);
                            Logger2.error("Throwable message: " + thresp);
                            // The countdown is the same as in LocationUpdater: retries 3 allows up
                            // to four requests, with delays of 10, 20, then 30 ms. Each retry
                            // re-enters callNearby, so the location, cache and one-minute checks
                            // apply again.
                            int retry = retries - 1;
                            if (retry >= 0) {
                                final Handler handler = new Handler();
                                final int finalRetry = retry;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        callNearby(location, rangedBeacons, reason, finalRetry);
                                    }
                                }, (30- (retry * 10)));
                            }
                        }
                    };

                    guts.put("device_id", EngineState.deviceId);
                    guts.put("application_id", EngineState.applicationId);

                    StringEntity entity = new StringEntity(guts.toString());
                    entity.setContentType("application/json");

                    // Unlike postLogs, this uses the app host and is sent as a PUT.
                    String path = ApiClient.appUrl() + "/api/v5/beacons/nearby";
                    Logger2.debug("Nearby path: " + path);
                    Logger2.debug("Nearby PUT json: " + guts.toString(4));

                    client.http.put(null, path, entity, "application/json", responseHandler);
                } catch (JSONException e) {
                    Logger2.error("Couldn't post requested nearby, json exception", e);
                } catch (UnsupportedEncodingException e) {
                    Logger2.error("Coudn't post requested nearby, encoding exception", e);
                }
            }
    }


    public void handleResponse(@NonNull JSONObject response, @Nullable RoxLocation location) throws JSONException {
        Logger2.debug("Nearby success: " + response.toString(4));

        // lastLocation is replaced even with null, and lastCallTime is set before parsing, so a
        // response that fails below still starts the one-minute window.
        this.lastLocation = location;
        this.lastCallTime = System.currentTimeMillis();

        // Only responses tied to a location are persisted. The first commit writes the JSON alone,
        // and the second writes the coordinates and the time.
        if (location != null) {
            SharedPreferences.Editor cacheEditor = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.context)
                    .edit();
            cacheEditor.putString("last_nearby_json", response.toString()).commit();
            // The float cast drops precision, so the reloaded point can differ slightly from this
            // one.
            cacheEditor.putFloat("last_nearby_lat", (float) location.getLatitude());
            cacheEditor.putFloat("last_nearby_lon", (float) location.getLongitude());
            cacheEditor.putLong("last_nearby_time", System.currentTimeMillis());
            cacheEditor.commit();
        }

        String resp = response.toString(4);
        String[] split = resp.split("\n");
        for (String str : split) {
            Logger2.verbose(str);
        }

        // getJSONArray throws if actions or signals is missing, which stops the rest of this
        // method. One signals array feeds the beacon regions, the geofence regions and the beacon
        // registry, and the refresh and startMonitoring calls run after them.
        ActionManager.getInstance().updateActions(response.getJSONArray("actions"));
        BeaconRegions.getInstance().loadBeaconRegions(response.getJSONArray("signals"));
        BeaconRegions.getInstance().loadGeofenceRegions(response.getJSONArray("signals"));
        BeaconRegistry.getInstance().parseBeacons(response.getJSONArray("signals"));
        RegionSettings.getInstance().refresh();
        RegionTracker.getInstance().refresh();
        RegionTracker.getInstance().startMonitoring();

        JSONObject nearbyMeta = response.getJSONObject("meta");
        if (nearbyMeta != null) {
            // getInt throws if a key is missing, and a zero keeps the current setting. Example:
            // radius_update_meters 250 and expires_in_minutes 0 set scanLimit to 250 and leave
            // timerMinutes unchanged, and these values then drive the distance and age checks
            // above.
            int radiusMeters = nearbyMeta.getInt("radius_meters");
            int radiusUpdateMeters = nearbyMeta.getInt("radius_update_meters");
            int expiresInMinutes = nearbyMeta.getInt("expires_in_minutes");

            if (radiusUpdateMeters != 0) EngineState.scanLimit = radiusUpdateMeters;
            if (radiusMeters != 0) this.radiusMeters = radiusMeters;
            if (expiresInMinutes != 0) EngineState.timerMinutes = expiresInMinutes;
        }
    }
}
