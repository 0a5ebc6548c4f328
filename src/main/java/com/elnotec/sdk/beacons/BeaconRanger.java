/*
 * Receives each batch of ranged beacon readings, records them in the current beacon log, fires
 * proximity actions for beacons found in the registry and broadcasts the matches inside the app.
 * It also decides when background ranging stops: sleepUntil holds a wall-clock deadline that
 * screen-on events, the first batch and foreground passes push forward, and once the app is in the
 * background and the deadline has passed, ranging is stopped. The lazily created singleton
 * registers a screen-on receiver on the application context.
 */
package com.elnotec.sdk.beacons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.cache.BeaconLog;
import com.elnotec.sdk.cache.LogUploader;
import com.elnotec.sdk.cache.ProximitySample;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.sdk.nearby.NearbyManager;
import com.elnotec.sdk.regions.SignalEvent;
import com.elnotec.sdk.regions.SignalEventType;
import com.elnotec.system.beacon.BeaconReading;
import com.elnotec.system.beacon.RangingListener;
import com.elnotec.system.regions.RangingController;
import com.elnotec.system.logging.Logger2;
import com.elnotec.system.util.AppState;
import com.elnotec.system.util.Clock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles ranged beacon results and controls when background ranging sleeps.
 */
public final class BeaconRanger implements RangingListener {


    @Nullable
    public static BeaconRanger instance = null;

    /**
     * True until the first non-empty batch; that batch is the only one uploaded to the nearby
     * service, and it sets a 180 s deadline.
     */
    public boolean active = true;


    /**
     * Set by the screen-on receiver so the next non-empty batch restarts ranging even in the
     * background; that pass clears it.
     */
    private boolean rangingRequested = false;

    /**
     * Milliseconds since the epoch, compared against System.currentTimeMillis.
     */
    private double sleepUntil;

    @NonNull
    public BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // Turning the screen on grants 10 s of ranging from now and restarts it.
                sleepUntil = System.currentTimeMillis() + 10000;
                rangingRequested = true;
                BeaconRanger.startRanging();
            }
        }
    };

    protected BeaconRanger(){
        // Ranging starts with a 10 s window before it may sleep in the background.
        sleepUntil = System.currentTimeMillis() + 10000;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        ELNOTECService.appContext.registerReceiver(screenReceiver, filter);
    }

    public static BeaconRanger getInstance() {
        if (instance == null) {
            instance = new BeaconRanger();
        }
        return instance;
    }

    public static void startRanging() {
        try {
            // Controller exceptions are logged and swallowed, so a failed start never reaches the
            // caller.
            RangingController.getInstance();
            RangingController.startRanging();
        } catch (Exception e) {
            Logger2.warn("Couldn't start ranging " + e.getLocalizedMessage());
        }
    }

    @Override
    public final void onBeaconsRanged(@NonNull Collection<BeaconReading> beacons) {
        if (beacons.size() == 0) {
            Logger2.info("No beacons ranged");
        } else {
            Logger2.info(beacons.size() + " beacon ranged");
            this.handleRanged(beacons);
        }

        // In the foreground ranging is never stopped here. Because sleepUntil is a double, a
        // deadline 9500 ms ahead logs as 9.5 seconds.
        if (!AppState.isInForeground()) {
            if (System.currentTimeMillis() > this.sleepUntil) {
                Logger2.info("Ranging sleep date hit");
                try {
                    RangingController.getInstance();
                    RangingController.stopRanging();
                } catch (Exception e) {
                    Logger2.warn("Couldn't stop ranging " + e.getLocalizedMessage());
                }
            } else {
                Logger2.info("Background ranging will sleep in " + ((this.sleepUntil - System.currentTimeMillis()) / 1000) + " seconds");
            }
        }
    }

    private void handleRanged(@NonNull Collection<BeaconReading> beacons) {
        for (BeaconReading beacon : beacons) {
            Logger2.debug("Ranged beacon: " + beacon.getDescription());
        }

        boolean found = false;
        // recordSightings records every reading and fires actions for every match first; this loop
        // then stops at the first matched beacon that has a proximity action.
        for (Beacon b : BeaconRanger.recordSightings(beacons)) {
            found = ActionManager.getInstance().hasProximityActionFor(b);
            if (found) {
                break;
            }
        }

        // The ranged beacon list is only uploaded on the first ranging pass.
        if (active) {
            this.sleepUntil = System.currentTimeMillis() + 180000;
            this.active = false;
            BeaconRanger.uploadRanged(beacons);
        }

        // A restart happens only after a screen-on request or while in the foreground; a matched
        // proximity action earns 180 s before the next background sleep, otherwise 10 s.
        if (this.rangingRequested || AppState.isInForeground()) {
            this.rangingRequested = false;
            if (found) {
                Logger2.info("Proximity event found, adding 180000 to ranging sleep");
                this.sleepUntil = System.currentTimeMillis() + 180000;
            } else {
                Logger2.info("Proximity event not found, adding 10000 to ranging sleep");
                if (this.rangingRequested || AppState.isInForeground()) {
                    sleepUntil = System.currentTimeMillis() + 10000;
                }
            }
            BeaconRanger.startRanging();
        }
    }

    @NonNull
    private static ArrayList<Beacon> recordSightings(@NonNull Collection<BeaconReading> beacons) {
        RangedBeacon ranged;
        ArrayList<Beacon> found = new ArrayList<>();
        for (BeaconReading beacon : beacons) {
            ranged = new RangedBeacon(beacon);

            RoxLocation location = LocationManager.getInstance().getRoxLocation();
            LogUploader logUploader = LogUploader.getInstance();
            BeaconLog log = logUploader.getCurrentLog();

            String key = ranged.getKey();
            // Samples are grouped per beacon key in the current log, and the list for a key is
            // created on its first sighting.
            if (log.beacons.get(key) == null) {
                log.beacons.put(key, new ArrayList<ProximitySample>());
            }
            List<ProximitySample> samples = log.beacons.get(key);
            // Consecutive readings with the same proximity merge into the last sample by raising
            // its count and end time, while a change starts a new sample; near, near, far gives
            // two samples, the first covering two readings.
            boolean mergeable = samples.size() != 0 && BeaconLog.lastSample(samples).source == ranged.getProximity();
            if (!mergeable) {
                samples.add(new ProximitySample(ranged));
            } else {
                ProximitySample sample = BeaconLog.lastSample(samples);
                sample.count += 1;
                sample.endTime = Clock.now();
            }
            if (location != null) {
                // Only the latest location per beacon key is kept, overwriting any earlier one.
                log.locations.put(key, location);
            }

            // Expiry is checked after each reading has been recorded.
            if (log.isExpired()) {
                logUploader.flushLogs();
            }

            Logger2.debug("Ranged " + ranged.uuid + "," + ranged.major + "," + ranged.minor);
            Beacon b = BeaconRegistry.getInstance().findByIdentifier(ranged);
            if (b != null) {
                // The registry's shared Beacon object is updated in place, so other holders of it
                // see the latest reading.
                b.identifier = new RangedBeacon(beacon);
                found.add(b);

                ActionManager.getInstance().fireActions(new SignalEvent(b, SignalEventType.PROXIMITY));
            }
        }

        // broadcastRanging sends nothing when no registered beacon matched.
        BeaconRanger.broadcastRanging(found);

        return found;
    }

    private static void broadcastRanging(@NonNull ArrayList<Beacon> beacons) {
        JSONArray jsonObjects = new JSONArray();
        for (Beacon b : beacons) {
            jsonObjects.put(b.toJson());
        }

        // The payload is a JSON array string of each match's public JSON under ranging_data, sent
        // through LocalBroadcastManager, so it stays inside the app.
        if (jsonObjects.length() != 0) {
            Intent intent = new Intent("com.elnotec.sdk.beacon_range_updated");
            intent.putExtra("ranging_data", jsonObjects.toString());
            LocalBroadcastManager.getInstance(ELNOTECService.appContext).sendBroadcast(intent);
        }
    }

    private static void uploadRanged(@NonNull Collection<BeaconReading> beacons) {
        JSONArray array = new JSONArray();
        try {
            for (BeaconReading beacon : beacons) {
                RangedBeacon b = new RangedBeacon(beacon);
                JSONObject object = new JSONObject();

                JSONObject id = new JSONObject();
                id.put("uuid", b.uuid);
                id.put("major", b.major);
                id.put("minor", b.minor);

                object.put("id", id);
                object.put("rssi", b.rssi);
                object.put("accuracy", b.accuracy);
                object.put("proximity", b.proximity);
                array.put(object);
            }
        } catch (JSONException ex) {
            // A JSON error stops building the array, but the entries added so far are still sent.
            Logger2.error("Couldn't create ranged beacon json",ex);
        }
        RoxLocation location = LocationManager.getInstance().getRoxLocation();
        // Without a current location nothing is uploaded, and since active is already false, this
        // batch is not uploaded later.
        if (location!=null) {
            NearbyManager.getInstance().callNearbyBeacons(location, array);
        }
    }

}
