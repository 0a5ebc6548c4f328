package com.elnotec.system.regions;

import android.support.annotation.NonNull;

import com.elnotec.sdk.beacons.BeaconRanger;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.regions.geofence.GeofenceSignal;
import com.elnotec.system.beacon.BeaconCollector;
import com.elnotec.system.beacon.BeaconReading;
import com.elnotec.system.ble.LocationHelper;
import com.elnotec.system.events.RegionStateListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Joins the BLE scanner and the location to the monitored regions: beacon regions are found inside
 * when a scan cycle sees one of their beacons, geofences by the location manager; ranging hands
 * each cycle's beacons to the ranger while it is on.
 */
public final class RangingController implements BeaconCollector {

    private static RangingController instance;

    @NonNull
    public final List<RegionStateListener> listeners = new ArrayList<>();
    /** The monitored regions by key. */
    @NonNull
    public final Map<String, SignalSource> pendingRegions = new LinkedHashMap<>();

    @NonNull
    public static RangingController getInstance() {
        if (instance == null) {
            instance = new RangingController();
        }
        return instance;
    }

    /** Monitors a beacon region: its UUID is scanned for. */
    public void addRegion(SignalSource region) throws Exception {
        pendingRegions.put(region.key, region);
        if (region instanceof BeaconRegionBase) {
            LocationHelper scanner = LocationHelper.getInstance().setRangingListener(this);
            scanner.addUuid(((BeaconRegionBase) region).name.toUpperCase());
            scanner.startScan();
        }
    }

    /** Monitors these geofences in place of the ones before. */
    public void addGeofences(List<GeofenceSignal> geofences) {
        for (SignalSource region : new ArrayList<>(pendingRegions.values())) {
            if (region instanceof GeofenceSignal) {
                pendingRegions.remove(region.key);
                LocationManager.getInstance().removeGeofence((GeofenceSignal) region);
            }
        }
        for (GeofenceSignal geofence : geofences) {
            pendingRegions.put(geofence.key, geofence);
            LocationManager.getInstance().addGeofence(geofence);
        }
    }

    /** Hands each scan cycle's beacons to the ranger. */
    public static void startRanging() throws Exception {
        LocationHelper.getInstance().setBeaconListener(BeaconRanger.getInstance()).startScan();
    }

    public static void stopRanging() {
        LocationHelper.getInstance().setBeaconListener(null);
    }

    @Override
    public void addBeacons(HashSet<BeaconReading> beacons) {
        for (BeaconReading beacon : beacons) {
            for (SignalSource region : new ArrayList<>(pendingRegions.values())) {
                if (region instanceof BeaconRegionBase && ((BeaconRegionBase) region).contains(beacon.uuid, beacon.major, beacon.minor)) {
                    for (RegionStateListener listener : new ArrayList<>(listeners)) {
                        listener.onInsideBeaconRegion(region.key);
                    }
                }
            }
        }
    }
}
