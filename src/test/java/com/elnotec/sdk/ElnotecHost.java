package com.elnotec.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;

/**
 * The device and host around the proximity SDK in tests: Play Services installed, location
 * permission and fixes, the stand-in cloud and the setting that points the SDK at it, the service
 * the engine starts and binds, and the reset of the SDK's static state between tests.
 */
final class ElnotecHost {

    static final File SERVER_FILES = new File("src/test/resources/server");

    private ElnotecHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static StubServer startCloud() throws Exception {
        StubServer server = new StubServer(SERVER_FILES, 0);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("ELNOTEC_CLOUD_URL", server.getUrl()).commit();
        return server;
    }

    static void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** A device with Bluetooth LE, switched on. */
    static void enableBluetooth() {
        shadowOf(app().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
    }

    /** An iBeacon advertisement as the scanner reads it. */
    static android.bluetooth.le.ScanResult beacon(String uuid, int major, int minor, int rssi) {
        byte[] record = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        String hex = uuid.replace("-", "");
        for (int i = 0; i < 16; i++) {
            record[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) -59;
        return new android.bluetooth.le.ScanResult(android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                android.bluetooth.le.ScanRecord.parseFromBytes(record), rssi, 0L);
    }

    /** The radio hears an advertisement: every running LE scan gets it. */
    static void sight(android.bluetooth.le.ScanResult result) {
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        for (android.bluetooth.le.ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    static void grantPush() {
        shadowOf(app()).grantPermissions("com.google.android.c2dm.permission.RECEIVE");
    }

    static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    static void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /** Makes the service the engine will start and bind, as the system would on its start. */
    static ServiceController<ELNOTECService> provideService() {
        ServiceController<ELNOTECService> service = Robolectric.buildService(ELNOTECService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), ELNOTECService.class), service.get().onBind(new Intent()));
        return service;
    }

    /** Delivers the engine's start of the service. */
    static void deliverStart(ServiceController<ELNOTECService> service) {
        Intent start = shadowOf(app()).getNextStartedService();
        // the app's own start may have asked for the ad SDK's service first
        while (start != null && !ELNOTECService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(app()).getNextStartedService();
        }
        service.withIntent(start).startCommand(0, 1);
    }

    static void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        do {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (!condition.call());
    }

    /** Drops the SDK's singletons and flags, as a new process would have them. */
    static void reset() throws Exception {
        String[][] statics = {
                {"com.elnotec.sdk.ELNOTECEngine", "service", "engineListener", "notificationActivity"},
                {"com.elnotec.sdk.ELNOTECService", "instance", "isStarted", "enabled"},
                {"com.elnotec.sdk.state.EngineState", "instance", "applicationId", "deviceId", "activity"},
                {"com.elnotec.sdk.nearby.RegistrationManager", "instance"},
                {"com.elnotec.sdk.nearby.NearbyManager", "instance"},
                {"com.elnotec.sdk.state.FeatureSet", "instance"},
                {"com.elnotec.sdk.actions.ActionManager", "instance"},
                {"com.elnotec.sdk.regions.BeaconRegions", "instance"},
                {"com.elnotec.sdk.regions.beacon.RegionSettings", "instance"},
                {"com.elnotec.sdk.regions.geofence.RegionTracker", "instance"},
                {"com.elnotec.sdk.beacons.BeaconRanger", "instance"},
                {"com.elnotec.sdk.beacons.BeaconRegistry", "instance"},
                {"com.elnotec.sdk.location.LocationManager", "instance"},
                {"com.elnotec.sdk.cache.LogUploader", "instance"},
                {"com.elnotec.system.regions.RangingController", "instance"},
                {"com.elnotec.system.ble.LocationHelper", "instance", "recoverer", "permissionsGranted"},
        };
        for (String[] names : statics) {
            Class<?> type = Class.forName(names[0]);
            for (int i = 1; i < names.length; i++) {
                Field field = type.getDeclaredField(names[i]);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        }
        Object[][] values = {
                {"com.elnotec.system.ble.LocationHelper", "scanStarted", false},
                {"com.elnotec.system.ble.LocationHelper", "scanInProgress", false},
                {"com.elnotec.system.ble.LocationHelper", "bluetoothDisabled", true},
                {"com.elnotec.system.ble.LocationHelper", "shortScans", false},
                {"com.elnotec.system.ble.LocationHelper", "bluetoothAdapter", null},
                {"com.elnotec.sdk.state.EngineState", "locationActive", true},
                {"com.elnotec.sdk.state.EngineState", "scanLimit", 4082},
                {"com.elnotec.sdk.state.EngineState", "timerMinutes", 1440},
                {"com.elnotec.sdk.regions.wifi.WifiRegionMonitor", "connectedRegion", null},
                {"com.elnotec.sdk.regions.wifi.WifiRegionMonitor", "disconnectedRegion", null},
        };
        for (Object[] value : values) {
            Field field = Class.forName((String) value[0]).getDeclaredField((String) value[1]);
            field.setAccessible(true);
            field.set(null, value[2]);
        }
    }
}
