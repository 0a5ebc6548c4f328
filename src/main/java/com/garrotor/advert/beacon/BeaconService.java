package com.garrotor.advert.beacon;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.garrotor.advert.adattribution.BeaconRegion;
import com.garrotor.advert.adattribution.IBeaconEventHandler;
import com.garrotor.advert.adattribution.MonitoredRegion;
import com.garrotor.advert.internal.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Monitors iBeacon regions with a Bluetooth LE scan: a region is entered when one of its beacons
 * is seen and exited when none has been seen for {@link #EXIT_TIMEOUT_MS}.
 */
public class BeaconService extends Service {
    static final String ACTION_REGIONS = "beacon_regions";
    static final String ACTION_BACKGROUND = "beacon_background";
    static final String EXTRA_REGIONS = "regions";
    static final String EXTRA_BACKGROUND = "background";

    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_MAJOR = "major";
    private static final String KEY_MINOR = "minor";

    static final long EXIT_TIMEOUT_MS = 30000;
    private static final int APPLE_COMPANY_ID = 0x004C;

    /**
     * The beacon regions of a region list, in the form the service takes them.
     */
    public static ArrayList<Bundle> convert(List<MonitoredRegion> regions) {
        ArrayList<Bundle> result = new ArrayList<>();
        if (regions != null) {
            for (MonitoredRegion region : regions) {
                if (region instanceof BeaconRegion && ((BeaconRegion) region).getGuid() != null) {
                    BeaconRegion beacon = (BeaconRegion) region;
                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_ID, beacon.getId());
                    bundle.putString(KEY_NAME, beacon.getName());
                    bundle.putString(KEY_UUID, beacon.getGuid().toLowerCase(Locale.US));
                    bundle.putInt(KEY_MAJOR, beacon.getMajor());
                    bundle.putInt(KEY_MINOR, beacon.getMinor());
                    result.add(bundle);
                }
            }
        }
        return result;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<Bundle> regions = new ArrayList<>();
    /** region id → elapsed time it was last seen, for the regions that are entered */
    private final Map<String, Long> inside = new HashMap<>();
    private boolean background = true;
    private ScanCallback scanCallback;

    private final Runnable exitCheck = new Runnable() {
        @Override
        public void run() {
            checkExits();
            if (!inside.isEmpty()) {
                handler.postDelayed(this, EXIT_TIMEOUT_MS);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_REGIONS.equals(intent.getAction())) {
                List<Bundle> newRegions = intent.getParcelableArrayListExtra(EXTRA_REGIONS);
                List<Bundle> oldRegions = regions;
                regions = newRegions != null ? newRegions : new ArrayList<Bundle>();
                for (Bundle region : oldRegions) {
                    String id = region.getString(KEY_ID);
                    if (inside.containsKey(id) && !isMonitored(id)) {
                        inside.remove(id);
                        IBeaconEventHandler.reportExitEvent(this, id, region.getString(KEY_NAME));
                    }
                }
                restartScan();
            } else if (ACTION_BACKGROUND.equals(intent.getAction())) {
                background = intent.getBooleanExtra(EXTRA_BACKGROUND, true);
                if (scanCallback != null) {
                    restartScan();
                }
            }
        }
        return START_NOT_STICKY;
    }

    private boolean isMonitored(String id) {
        for (Bundle region : regions) {
            if (TextUtils.equals(id, region.getString(KEY_ID))) {
                return true;
            }
        }
        return false;
    }

    private BluetoothLeScanner getScanner() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        return adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
    }

    private void restartScan() {
        boolean wasScanning = scanCallback != null;
        stopScan();
        BluetoothLeScanner scanner = getScanner();
        if (regions.isEmpty() || scanner == null) {
            if (wasScanning) {
                IBeaconEventHandler.reportEndEvent(this);
            }
            return;
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                onBeacon(result);
            }
        };
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(background ? ScanSettings.SCAN_MODE_LOW_POWER : ScanSettings.SCAN_MODE_BALANCED).build();
        try {
            scanner.startScan(null, settings, scanCallback);
            if (!wasScanning) {
                IBeaconEventHandler.reportStartEvent(this);
            }
        } catch (SecurityException e) {
            Logger.logWarning("BeaconService - no permission to scan: " + e.getMessage());
            scanCallback = null;
        }
    }

    private void stopScan() {
        BluetoothLeScanner scanner = getScanner();
        if (scanCallback != null && scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (SecurityException ignored) {
                // the scan ends with the service anyway
            }
        }
        scanCallback = null;
    }

    private void onBeacon(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] data = record != null ? record.getManufacturerSpecificData(APPLE_COMPANY_ID) : null;
        // iBeacon: type 0x02, length 0x15, 16 bytes proximity UUID, 2 bytes major, 2 bytes minor
        if (data == null || data.length < 22 || data[0] != 0x02 || data[1] != 0x15) {
            return;
        }
        StringBuilder hex = new StringBuilder();
        for (int i = 2; i < 18; i++) {
            hex.append(String.format(Locale.US, "%02x", data[i] & 0xff));
            if (i == 5 || i == 7 || i == 9 || i == 11) {
                hex.append('-');
            }
        }
        String uuid = hex.toString();
        int major = ((data[18] & 0xff) << 8) | (data[19] & 0xff);
        int minor = ((data[20] & 0xff) << 8) | (data[21] & 0xff);
        long now = SystemClock.elapsedRealtime();
        for (Bundle region : regions) {
            // major or minor 0 matches every beacon of the region's uuid
            if (uuid.equals(region.getString(KEY_UUID))
                    && (region.getInt(KEY_MAJOR) == 0 || region.getInt(KEY_MAJOR) == major)
                    && (region.getInt(KEY_MINOR) == 0 || region.getInt(KEY_MINOR) == minor)) {
                String id = region.getString(KEY_ID);
                if (inside.put(id, now) == null) {
                    IBeaconEventHandler.reportEnterEvent(this, id, region.getString(KEY_NAME));
                    handler.removeCallbacks(exitCheck);
                    handler.postDelayed(exitCheck, EXIT_TIMEOUT_MS);
                }
            }
        }
    }

    private void checkExits() {
        long now = SystemClock.elapsedRealtime();
        for (Bundle region : regions) {
            String id = region.getString(KEY_ID);
            Long seen = inside.get(id);
            if (seen != null && now - seen >= EXIT_TIMEOUT_MS) {
                inside.remove(id);
                IBeaconEventHandler.reportExitEvent(this, id, region.getString(KEY_NAME));
            }
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(exitCheck);
        if (scanCallback != null) {
            stopScan();
            IBeaconEventHandler.reportEndEvent(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
