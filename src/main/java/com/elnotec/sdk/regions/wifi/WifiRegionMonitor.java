package com.elnotec.sdk.regions.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.location.RoxLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The wifi monitor class will register for wifi scan and wifi connectivity manager updates, and
 * will store any wifi networks that are seen as part of this scan.
 */
public final class WifiRegionMonitor {

    //----------------------------------------------------------------------------------------------
    // Properties
    //----------------------------------------------------------------------------------------------

    /**
     * Last WiFi scan update timestamp in Millis
     */
    public static double lastScanTime; // timestamp

    /**
     * Contains WifiNetwork object currently connected regions
     */
    public static WifiNetwork connectedRegion; // callback connect region

    /**
     * Contains WifiNetwork object of disconnected region if applicable
     */
    public static WifiNetwork disconnectedRegion; // callback disconnect region

    /**
     * Orders the strongest signal first. Levels are negative dBm, so -40 sorts before -70.
     */
    private static final Comparator<ScanResult> signalComparator = new Comparator<ScanResult>() {
        @Override public int compare(ScanResult lhs, ScanResult rhs) {
            return rhs.level - lhs.level;
        }
    };

    /**
     * Maps contain wifi networks, key is the BSSID
     */
    public Map<String, WifiNetwork> regionsByBssid = new HashMap<>();
    /**
     * Holds networks lost since the last notification. It is replaced with a new map after each
     * notification.
     */
    public Map<String, WifiNetwork> lostRegions = new HashMap<>();
    public List<WifiScanListener> listeners = new ArrayList<>();

    /**
     * Keyed "connected_run" and "disconnected_run", so at most one of each is pending and a later
     * event replaces an earlier one. scheduled ensures only one flush is posted at a time.
     */
    public Map<String, Runnable> pendingRuns = new HashMap<>();
    boolean scheduled;

    /** wifi scan updates **/
    public BroadcastReceiver scanReceiver;
    /** wifi connectivity updates **/
    public BroadcastReceiver connectionReceiver;

    //----------------------------------------------------------------------------------------------
    // Constructor
    //----------------------------------------------------------------------------------------------

    public WifiRegionMonitor() {
        // Requires ELNOTECService.context to be set. It is used to read the current connection
        // and to register both receivers. The connection is read once the maps are made, so the
        // connected network stays tracked.
        regionsByBssid = new HashMap<>();
        lostRegions = new HashMap<>();
        listeners = new ArrayList<>();
        pendingRuns = new HashMap<>();
        readConnection();

        this.scanReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                onScanResults();
            }
        };

        this.connectionReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                boolean hasNetworkInfo = false;
                boolean connected = false;
                String id = null;

                if (intent != null) {
                    // When the intent carries network info, its state decides connected and its
                    // extra info is used as the id.
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (info != null) {
                        connected = (info.getState() == NetworkInfo.State.CONNECTED);
                        hasNetworkInfo = true;

                        // see if it contains the SSID of a wifi network
                        id = info.getExtraInfo();
                    }
                }

                // fall back to the wifi manager when the intent carries no network info
                if (!hasNetworkInfo) {
                    // In the fallback, an event counts only in CONNECTED or OBTAINING_IPADDR
                    // state, and connected additionally needs a BSSID. In any other state id stays
                    // null and the event is dropped.
                    WifiManager mgr =
                        (WifiManager) ELNOTECService.context.getSystemService(
                            Context.WIFI_SERVICE);

                    if (mgr != null) {
                        WifiInfo info = mgr.getConnectionInfo();
                        if (info != null) {
                            NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(info
                                .getSupplicantState());
                            if (state == NetworkInfo.DetailedState.CONNECTED ||
                                state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                                id = info.getSSID();
                                connected = info.getBSSID() != null;
                            }
                        }
                    }
                }

                // Events without a usable network name, including "<unknown ssid>" in any case,
                // queue nothing.
                if (id == null || "<unknown ssid>".equalsIgnoreCase(id)) {
                    return;
                }

                // queue the state change; it is applied after a short delay
                if (connected) {
                    // A connected run and a disconnected run can both be pending. The flush runs
                    // the disconnect first.
                    pendingRuns.put("connected_run", new ConnectedRunnable(WifiRegionMonitor.this));
                } else {
                    pendingRuns.put("disconnected_run", new DisconnectedRunnable(
                        WifiRegionMonitor.this));
                }

                // The first event posts one flush 5000 ms later. Events in that window only update
                // pendingRuns. Receivers registered without a handler run on the main thread, so
                // the Handler posts to the main looper.
                if (!scheduled) {
                    scheduled = true;

                    Handler scheduler = new Handler();
                    scheduler.postDelayed(new ScanFlushRunnable(WifiRegionMonitor.this), 5000);
                }
            }
        };

        ELNOTECService.context.registerReceiver(this.scanReceiver, new IntentFilter(
            WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ELNOTECService.context.registerReceiver(this.connectionReceiver, new IntentFilter(
            WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /**
     * Asks for a wifi scan and takes up the results the system already has.
     */
    public final void start() {
        WifiManager wifiManager = (WifiManager) ELNOTECService.context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiManager.startScan();
        }
        onScanResults();
    }

    //----------------------------------------------------------------------------------------------
    // Scan Result Process
    //----------------------------------------------------------------------------------------------

    /**
     * Reads the wifi scan results, updates the tracked networks and notifies the listeners when
     * networks were newly seen or lost.
     */
    public final void onScanResults() {

        // get the results of the latest scan
        List<ScanResult> results = readScanResults();
        if (results == null) {
            return;
        }

        // we need to prune out and notify observers of any new regions and lost regions
        // to do that, we need to derive a set from all of the results that's been seen
        Set<String> scannedNetworks = new HashSet<>();
        int newRegionCount = 0;
        for (ScanResult result : results) {
            if (result == null) {
                continue;
            }

            // Tracked networks are keyed by the upper-cased BSSID, as WifiNetwork stores it.
            String bssid = result.BSSID != null ? result.BSSID.toUpperCase() : "";
            scannedNetworks.add(bssid);
            WifiNetwork network = regionsByBssid.get(bssid);
            if (network != null) {
                // lastScanTime was just set by readScanResults, so every network seen in this scan
                // gets the same stamp.
                network.lastSeen = lastScanTime;

                // keep the strongest signal measured while the location fix is accurate
                final int diff = result.level - network.signalLevel;
                // The stored level only rises, and only while the location fix is accurate. For
                // example, stored -70 and scanned -60 give diff 10, so the level and location
                // update. A weaker reading never lowers the level.
                final RoxLocation location =
                    LocationManager.getInstance().getRoxLocation();

                if (location != null && diff > 0 && WifiNetwork.isAccurate(location)) {
                    network.signalLevel = result.level;
                    network.location = location;
                    // An existing uuid is kept; one is assigned only when missing.
                    if (network.uuid == null) {
                        network.uuid = UUID.randomUUID();
                    }
                }

                // Counts every sighting. The ScanResult constructor starts it at 1.
                network.seenCount++;
            } else {
                // a little ugly but we take delivery of the region and validate it afterwards
                WifiNetwork region = new WifiNetwork(result);
                // A network created without a location fix is not tracked, so it is treated as new
                // again on the next scan.
                boolean valid = !(region == connectedRegion && region.bssid.length() <= 0
                    || region.location == null);

                if (valid) {
                    regionsByBssid.put(region.bssid, region);
                    newRegionCount++;
                }
            }
        }

        // at this point, newRegionCount is 0 if we have not seen any new networks
        Set<String> lostNetworkBssids = new HashSet<>();
        // Lost networks are the tracked BSSIDs that are absent from this scan.
        lostNetworkBssids.addAll(regionsByBssid.keySet());
        lostNetworkBssids.removeAll(scannedNetworks);

        // everything that hasn't been seen is now lost, except the connected region
        for (String lostBssid : lostNetworkBssids) {
            WifiNetwork lostRegion = regionsByBssid.get(lostBssid);
            // The connected network stays tracked even when the scan misses it.
            if (lostRegion == connectedRegion) {
                // do nothing
            } else {
                lostRegions.put(lostRegion.bssid, lostRegion);
                regionsByBssid.remove(lostBssid);
            }
        }

        // lostRegions is replaced rather than cleared after notifying, so the values view handed
        // to listeners is not emptied under them.
        if (newRegionCount > 0 || lostRegions.size() > 0) {
            notifyListeners();
            lostRegions = new HashMap<>();
        }
    }

    //----------------------------------------------------------------------------------------------
    // Interaction with Scan
    //----------------------------------------------------------------------------------------------

    /**
     * Reads the list of ScanResults (nearby networks) from the wifi manager and records the
     * scan time.
     *
     * @return - List of ScanResults, nearby networks and strength
     */
    private static List<ScanResult> readScanResults() {

        // The scan time is recorded before the results are read, even when reading fails.
        lastScanTime = System.currentTimeMillis();

        WifiManager wifiManager =
            (WifiManager) ELNOTECService.context.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results;

        try {
            // A SecurityException yields an empty list. Every tracked network except the connected
            // one is then treated as lost.
            results = wifiManager.getScanResults();
        } catch (SecurityException e) {
            results = Collections.emptyList();
        }

        return results;
    }

    /**
     * Read Current wifi connection result
     * Gets the wifi connection information and resolves it to a region
     */
    final void readConnection() {

        // read connectivity information
        WifiManager wifiManager =
            (WifiManager) ELNOTECService.context.getSystemService(Context.WIFI_SERVICE);
        // connectedRegion is replaced whenever the manager returns connection info. An existing
        // tracked entry for that BSSID is reused; otherwise a new one is stored. Null info leaves
        // the previous value in place.
        WifiInfo currentConnection = wifiManager.getConnectionInfo();

        if (currentConnection != null) {
            WifiNetwork region = regionsByBssid
                .get(currentConnection.getBSSID());

            if (region == null) {
                region = new WifiNetwork(currentConnection);
                regionsByBssid.put(region.bssid, region);
            }

            connectedRegion = region;
        }

    }

    //----------------------------------------------------------------------------------------------
    // Listener
    //----------------------------------------------------------------------------------------------

    private void notifyListeners() {
        // Each listener gets its own map and scanned set. The "unscanned" collection is a view of
        // lostRegions shared by all listeners.
        for (WifiScanListener l : listeners) {

            // process the captured networks and lost networks into a map
            Map<String, Collection<WifiNetwork>> networkEvents_ =
                new HashMap<>();

            Collection<WifiNetwork> scannedRegions = new HashSet<>();
            Collection<WifiNetwork> lostRegions_ = this.lostRegions.values();

            // Stays empty when nothing is connected.
            String connectedBssid = "";
            if (connectedRegion != null) {
                connectedBssid = connectedRegion.bssid;
            }

            for (WifiNetwork region : regionsByBssid.values()) {

                // a network counts as scanned on its first sighting, unless it is the
                // connected network
                if (region.seenCount == 1 && (region.bssid != null
                    && !region.bssid.equals(connectedBssid)
                    || !connectedBssid.equals(region.bssid))) {
                    scannedRegions.add(region);
                }
            }

            networkEvents_.put("scanned", scannedRegions);
            networkEvents_.put("unscanned", lostRegions_);

            l.onRegionsUpdate(networkEvents_);
        }
    }
}
