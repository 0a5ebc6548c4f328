package com.elnotec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.elnotec.sdk.regions.BeaconRegions;
import com.elnotec.system.ble.LocationHelper;
import com.elnotec.system.proximity.ProximityLevel;
import com.elnotec.system.regions.SignalSource;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BleScanningTest {

    private static final String UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";
    private StubServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = ElnotecHost.startCloud();
        ElnotecHost.installPlayServices();
        ElnotecHost.grantLocation();
        ElnotecHost.enableBluetooth();
        ElnotecHost.moveTo(40.7830, -73.9650);
        ServiceController<ELNOTECService> service = ElnotecHost.provideService();
        ELNOTECEngine.startEngineWithOptions(ElnotecHost.app(), "app-1", null, null);
        ElnotecHost.deliverStart(service);
        ElnotecHost.runUntil(() -> LocationHelper.scanStarted
                && BeaconRegions.getInstance().regionsByKey.containsKey(UUID + "_1_2"));
    }

    @After
    public void tearDown() throws Exception {
        cloud.stop();
        ElnotecHost.reset();
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    @Test
    public void scanCyclesReportTheReadingsOfMonitoredBeacons() throws Exception {
        assertEquals(1, scanner().getScanCallbacks().size());
        ElnotecHost.sight(ElnotecHost.beacon(UUID, 1, 2, -60));
        ElnotecHost.sight(ElnotecHost.beacon("00000000-0000-0000-0000-000000000000", 1, 2, -60));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        assertTrue(scanner().getScanCallbacks().isEmpty());
        assertEquals(SignalSource.RegionState.INSIDE, BeaconRegions.getInstance().regionsByKey.get(UUID).state);
        assertEquals(SignalSource.RegionState.INSIDE, BeaconRegions.getInstance().regionsByKey.get(UUID + "_1_2").state);

        // entering the region started ranging: the next cycle's readings reach the ranger
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertEquals(1, scanner().getScanCallbacks().size());
        ElnotecHost.sight(ElnotecHost.beacon(UUID, 1, 2, -60));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(ProximityLevel.NEAR, com.elnotec.sdk.beacons.BeaconRegistry.getInstance().findById("B-COUNTER").identifier.getProximity());
    }

    @Test
    public void bluetoothSwitchedOffStopsScanningAndAShortOffOnStartsRecovery() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (int state : new int[] {BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF,
                BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON}) {
            ElnotecHost.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            shadowOf(Looper.getMainLooper()).idle();
            if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                assertTrue(scanner().getScanCallbacks().isEmpty());
            }
        }
        assertTrue(adapter.isDiscovering());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertFalse(adapter.isDiscovering());
    }
}
