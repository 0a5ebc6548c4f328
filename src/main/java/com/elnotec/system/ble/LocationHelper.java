/*
 * Runs a repeating BLE scan loop and collects iBeacon readings whose UUID was registered with
 * addUuid. getInstance builds one scanner chosen by API level. Its constructor registers Bluetooth
 * state and discovery receivers and creates the BleRecoverer, then initialize gets the adapter,
 * wraps onDeviceScanned in an LeScanCallback and calls startScan. Each cycle scans for 1 or 1.5
 * seconds; finishScanCycle then stops scanning, hands the collected readings to both listeners,
 * clears them and schedules the next cycle after 2 or 10 seconds while Bluetooth stays enabled.
 * The static flags scanStarted, scanInProgress and bluetoothDisabled are shared by these steps and
 * by Bluetooth state callbacks, and reset clears them.
 */
package com.elnotec.system.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.system.beacon.BeaconCollector;
import com.elnotec.system.beacon.BeaconReading;
import com.elnotec.system.beacon.RangingListener;
import com.elnotec.system.logging.Logger2;
import com.elnotec.system.util.PermissionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Helper class to perform Bluetooth scanning */
public class LocationHelper implements BluetoothStateListener {

    /**
     * Replaced each time a LocationHelper is constructed; onDeviceScanned does nothing while it is
     * null.
     */
    @Nullable
    public static BleRecoverer recoverer;

    /**
     * Set when a stop task finishes a cycle without throwing; it starts at class-load time.
     */
    public static long lastScanTime = System.currentTimeMillis();
    /**
     * Set in initialize and cleared by reset. While it is null, starting and stopping scans do
     * nothing and isBluetoothEnabled returns false.
     */
    @Nullable
    protected static BluetoothAdapter bluetoothAdapter = null;
    /**
     * True from the start of a cycle until the stop task runs; the next-cycle task and reset also
     * clear it, and runScanCycle refuses to start while it is set.
     */
    protected static boolean scanInProgress = false;
    /**
     * Set once by startScan and cleared when the scan loop ends or on reset, so only
     * one scan loop runs.
     */
    public static boolean scanStarted = false;
    /**
     * Read when each cycle starts, to choose its length, and when the next cycle is scheduled, to
     * choose the pause.
     */
    public static boolean shortScans = false;
    // used to avoid repeat-stopping the paused scan
    static boolean bluetoothDisabled = true;
    /**
     * Built lazily by getInstance and cleared by reset, so the next getInstance constructs a new
     * helper and registers its receivers again.
     */
    @Nullable
    private static LocationHelper instance = null;
    /**
     * Null until the first hasPermissions call; after that the result is cached and not checked
     * again.
     */
    private static Boolean permissionsGranted;
    // tasks
    private Runnable scanStopper;
    /**
     * Stays null if initialize fails before creating it, and then scanning and onDeviceScanned do
     * nothing.
     */
    protected BluetoothAdapter.LeScanCallback leScanCallback;

    /**
     * Receives the same set of readings as beaconListener at the end of every cycle.
     */
    @Nullable
    protected BeaconCollector rangingListener = null; // for internal consumption

    @Nullable
    protected RangingListener beaconListener = null;

    /**
     * onDeviceScanned keeps only beacons whose uuid is in this list, so readings are collected
     * only after at least one addUuid call.
     */
    @NonNull
    protected ArrayList<String> uuids = new ArrayList<>();

    /**
     * Keyed by beacon identifier, so repeat sightings in one cycle keep only the latest reading.
     * finishScanCycle replaces it with a HashMap and reset with a ConcurrentHashMap.
     */
    @NonNull
    protected Map<String, BeaconReading> beacons = new ConcurrentHashMap<>();

    /**
     * Built during field initialization, before the constructor body, so ELNOTECService.appContext
     * must already be set.
     */
    @Nullable
    private final BroadcastReceiver stateReceiver = new BluetoothStateReceiver(ELNOTECService.appContext, this);

    @TargetApi(18)
    protected LocationHelper () {

        // register with our bluetooth machinery for state callbacks
        ELNOTECService.appContext.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Every construction creates a new recoverer, which loads the saved state from its file
        // again.
        recoverer = new BleRecoverer(ELNOTECService.appContext);
        {
            IntentFilter i = new IntentFilter();
            i.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // The recoverer has its own state receiver, so both it and this class hear each
            // Bluetooth state change.
            recoverer.context.registerReceiver(recoverer.stateReceiver, i);
            Logger2.debug("BLE reco listening for events");


            IntentFilter j=new IntentFilter();
            j.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            j.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            recoverer.context.registerReceiver(recoverer.discoveryReceiver, j);
        }

        // Runs last, after all receivers are registered, because it may start scanning at once.
        this.initialize(ELNOTECService.appContext);
    }

    @TargetApi(18)
    protected void initialize(Context context) {

        // Created first so that scanStopper exists before startScan posts it.
        this.createStopTask();

        try {
            // Throws when the BLE feature is missing; the adapter and callback are then not set
            // and only a warning is logged.
            LocationHelper.checkBleSupport();

            BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = btManager.getAdapter();

            this.leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public final void onLeScan(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord) {
                    LocationHelper.this.onDeviceScanned(device, rssi, scanRecord);
                }
            };

            // Returns early when Bluetooth is off, location is inactive or a loop is already
            // running; a later STATE_ON callback can start the loop.
            this.startScan();

        } catch (Exception exception) {
            Logger2.warn("Bluetooth low energy or permissions not available on this device");
        }

    }

    /**
     * Every sighting goes to the recoverer first, beacon or not; a scan record that gives no
     * BeaconReading is then ignored.
     */
    protected void onDeviceScanned(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord) {
        // called for every device seen by the LE scan
        if (recoverer == null || this.leScanCallback == null) {
            return;
        }

        recoverer.onDeviceSeen(device, this.leScanCallback);

        BeaconReading beacon = BeaconReading.fromScanRecord(scanRecord, rssi);

        if (beacon != null) {
            Logger2.verbose("Found an IBeacon: " + beacon.getIdentifier());

            if (!this.uuids.contains(beacon.uuid)){
                Logger2.verbose("Raw scan found a beacon, but it wasn't one we were ranging for");
                return;
            }

            Logger2.verbose("Beacon matches ranging UUID, adding to collection to be delivered");
            this.beacons.put(beacon.getIdentifier(), beacon);
        }
    }

    /**
     * API 21+ gets LollipopBleScanner, older versions LegacyBleScanner. The first call runs the
     * constructor, which registers receivers and may start scanning.
     */
    public static LocationHelper getInstance() {
        if (instance == null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                instance = new LollipopBleScanner();
            } else {
                instance = new LegacyBleScanner();
            }
        }

        return instance;
    }

    /**
     * Unregisters the receivers registered in the constructor, stops scanning and clears the
     * shared flags and collected data. Clearing scanStarted and instance lets a later getInstance
     * and startScan begin a fresh loop.
     */
    public void reset() {
        if (recoverer != null) {
            recoverer.context.unregisterReceiver(recoverer.discoveryReceiver);
            recoverer.context.unregisterReceiver(recoverer.stateReceiver);
        }

        ELNOTECService.appContext.unregisterReceiver(this.stateReceiver);

        try {
            this.stopLeScanning();
        } catch (Exception e) {
            Logger2.error("Cannot stop BLE scan on reset", e);
        }
        LocationHelper.scanStarted = false;
        LocationHelper.scanInProgress = false;
        bluetoothAdapter = null;
        this.rangingListener = null;
        this.beaconListener = null;
        this.uuids = new ArrayList<>();
        this.beacons = new ConcurrentHashMap<>();
        this.scanStopper = new Runnable() {
            @Override
            public final void run() {
                Logger2.debug("Bluetooth scanning has been reset");
            }
        };
        instance = null;
    }

    /** Returns true if the device supports Bluetooth Low Energy. */
    public static boolean isAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /** Throws an exception if Bluetooth Low Energy is not supported.
     * @throws Exception Exception indicating that Bluetooth Low Energy is not supported
     */
    public static void checkBleSupport() throws Exception {
        // The feature check runs only when the package name is non-null.
        if (ELNOTECService.appContext.getPackageName() != null &&
                !ELNOTECService.appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new Exception ();
        }
    }

    /** Returns true if Bluetooth is enabled on the device.
     * @return true if Bluetooth is enabled, false otherwise
     */
    public static boolean isBluetoothEnabled() throws Exception {
        // When the adapter reports enabled, this also sets bluetoothDisabled to false; it never
        // sets it back to true.
        boolean status = false;

        LocationHelper.checkBleSupport();

        if (bluetoothAdapter == null) {
            Logger2.warn("No bluetooth adapter returned by system service");
        } else if (!bluetoothAdapter.isEnabled()) {
            Logger2.warn("Bluetooth adapter found, but is reporting disabled");
        }
        else {
            LocationHelper.bluetoothDisabled = false;
            status = true;
        }

        return status;
    }

    /** Sets the beacon listener
     * @param beaconListener the beacon listener
     */
    public final LocationHelper setBeaconListener(@Nullable RangingListener beaconListener) {
        this.beaconListener = beaconListener;
        return this;
    }

    /** Sets the internal ranging listener
     * @param rangingListener the internal ranging listener
     */
    public final LocationHelper setRangingListener(BeaconCollector rangingListener) {
        this.rangingListener = rangingListener;
        return this;
    }

    /** Adds a UUID to find
     * @param uuid the UUID to match
     */
    public final void addUuid(String uuid) {
        this.uuids.add(uuid);
    }

    /** Use normal scans (1.5 seconds of scanning, 10 seconds pause) and save the recovery state if it is stale */
    public static void useNormalInterval() throws Exception {
        LocationHelper.shortScans = false;
        if (recoverer != null) {
            recoverer.saveIfStale();
        }
    }

    /** Use short scans (1 second of scanning, 2 seconds pause) */
    public static void useShortInterval() throws Exception {
        LocationHelper.shortScans = true;
    }

    /** Start Bluetooth scanning */
    @TargetApi(18)
    public final void startScan() throws Exception {
        // Checks run in order: Bluetooth enabled, location active, no loop already running;
        // isBluetoothEnabled throws when BLE is unsupported.
        if (!LocationHelper.isBluetoothEnabled()) {
            Logger2.warn("Tried to start scan but bluetooth is disabled, ignoring");
            return;
        }

        if (!EngineState.locationActive) {
            Logger2.warn("Tried to start scan but location is not activated");
            return;
        }

        if (LocationHelper.scanStarted) {
            Logger2.warn("Already scanning, won't start again");
            return;
        }

        // Set before the first cycle, so a second startScan during the loop returns early.
        LocationHelper.scanStarted = true;
        this.runScanCycle();
    }

    /** Start one scan cycle */
    @TargetApi(18)
    public final void runScanCycle() {
        if (LocationHelper.scanInProgress) {
            Logger2.debug("Already scanInProgress, won't start another");
            return;
        }

        // short scans last 1 second, normal scans 1.5 seconds
        int scanDuration = (LocationHelper.shortScans ? 1000 : 1500);
        // The stop task is posted before scanning starts, so the cycle ends on time even when
        // startLeScanning skips the scan. Example: with shortScans false the stop task runs after
        // 1500 ms.
        new Handler().postDelayed(this.scanStopper, scanDuration);

        LocationHelper.scanInProgress = true;
        Logger2.verbose("Starting " + scanDuration + " millisecond scan");
        this.startLeScanning();
    }

    /**
     * The stop task clears scanInProgress, then finishes the cycle; lastScanTime changes only if
     * finishScanCycle does not throw.
     */
    protected final void createStopTask() {
        this.scanStopper = new Runnable() {

            // runs the stopping code
            @Override
            public final void run() {
                LocationHelper.scanInProgress = false;
                try {
                    LocationHelper.this.finishScanCycle();
                    LocationHelper.lastScanTime = System.currentTimeMillis();
                } catch (Exception e) {
                    Logger2.error("BLE became unavailable in the middle of a scan", e);
                }
            }
        };
    }

    @TargetApi(18)
    protected void startLeScanning() {
        // When any condition fails, no scan starts, but the timed cycle still ends and reports an
        // empty set.
        if (LocationHelper.bluetoothAdapter != null && LocationHelper.bluetoothAdapter.isEnabled() && this.leScanCallback != null) {
            try {
                LocationHelper.bluetoothAdapter.startLeScan(this.leScanCallback);
            } catch (Exception e) {
                Logger2.error("Cannot start BLE scan.", e);
            }
        }
    }

    /**
     * This method is called to finish one scan cycle
     */
    @TargetApi(18)
    public final void finishScanCycle() throws Exception {
        // A failure while stopping sets bluetoothDisabled, which ends the loop further down
        // instead of scheduling another cycle.
        try {
            this.stopLeScanning();
        } catch (Exception e) { // catch anything thrown while stopping
            Logger2.error("Null pointer in stopScan(), full stop of scanning", e);
            LocationHelper.bluetoothDisabled = true; // treat bluetooth as disabled so no further scan is scheduled
        }

        // A copy taken before the map is replaced; both listeners get this same set object.
        HashSet<BeaconReading> beaconSet = new HashSet<>(this.beacons.values());
        if (this.beaconListener != null) {
            this.beaconListener.onBeaconsRanged(beaconSet);
        }

        if (this.rangingListener != null) {
            this.rangingListener.addBeacons(beaconSet);
        }

        // A fresh map, so readings from this cycle are not delivered again in the next one.
        this.beacons = new HashMap<>(); // reset beacon set

        // Clearing scanStarted lets a later startScan, such as the one run on STATE_ON, begin a
        // new loop.
        if (LocationHelper.bluetoothDisabled) {
            LocationHelper.scanStarted = false;
        } else {
            // Example: normal mode scans 1500 ms and pauses 10000 ms, one cycle about every 11.5
            // seconds; short mode scans 1000 ms and pauses 2000 ms, one cycle every 3 seconds.
            int scanInterval=(LocationHelper.shortScans?2000:10000);
            Logger2.verbose((scanInterval/1000)+" seconds until next scan");
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    // Cleared again so runScanCycle is not refused by a flag still left set.
                    LocationHelper.scanInProgress = false;
                    try {
                        if (LocationHelper.isBluetoothEnabled()) {
                            LocationHelper.this.runScanCycle();
                        } else {
                            LocationHelper.scanStarted = false;
                        }
                    } catch (Exception ex) {
                        Logger2.error("Cannot start BLE Scan.", ex);
                    }
                }
            }, scanInterval);
        }
    }

    /** Stops the Bluetooth scanning */
    @TargetApi(18)
    protected void stopLeScanning() {
        // Does nothing before initialize has set the adapter and callback, or after reset has
        // cleared the adapter.
        if (LocationHelper.bluetoothAdapter != null && this.leScanCallback != null) {
            LocationHelper.bluetoothAdapter.stopLeScan(this.leScanCallback);
        }
    }

    /** Schedules start of the scanning when the Bluetooth is turned on. Cancels the scanning when the Bluetooth is turned off. */
    @Override
    public final void onBluetoothStateChanged(int newState) {

        // Receives every ACTION_STATE_CHANGED state through the receiver registered in the
        // constructor.
        switch (newState) {
            // stop the running scan while bluetooth turns off
            case BluetoothAdapter.STATE_TURNING_OFF:
                try {
                    // Called only to throw when BLE is unsupported, which skips the stop; its
                    // return value is ignored.
                    isBluetoothEnabled();
                    this.stopLeScanning();
                } catch (Exception e) {
                    Logger2.debug("Bluetooth wasn't available, no reason to off scan");
                }

                Logger2.debug("Bluetooth is turning OFF");
                break;
            // mark bluetooth as disabled so no further scans are scheduled
            case BluetoothAdapter.STATE_OFF:
                Logger2.debug("Bluetooth is currently in the OFF state");
                LocationHelper.bluetoothDisabled = true;
                break;
            // restart scanning now that bluetooth is on
            case BluetoothAdapter.STATE_ON:
                LocationHelper.bluetoothDisabled = false;
                try {
                    // Goes through getInstance rather than this object, so after reset it builds a
                    // new helper; startScan's scanStarted check keeps a running loop from being
                    // doubled.
                    LocationHelper.getInstance().startScan();
                } catch (Exception e) {
                    Logger2.debug("Bluetooth turned on but BLE not available, won't start scan");
                }

                Logger2.debug("Bluetooth is currently in the ON state");
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                Logger2.debug("Bluetooth is turning ON");
                break;
        }
    }

    /**
     * Returns true only when both BLUETOOTH and BLUETOOTH_ADMIN are granted; the first call's
     * context decides the cached value.
     */
    public static boolean hasPermissions(Context context) {
        if (permissionsGranted == null) {
            boolean bluetoothGranted = PermissionUtils.hasPermission(context, "android.permission.BLUETOOTH");
            boolean bluetoothAdminGranted = PermissionUtils.hasPermission(context, "android.permission.BLUETOOTH_ADMIN");
            permissionsGranted = bluetoothGranted && bluetoothAdminGranted;
        }
        return permissionsGranted;
    }
}
