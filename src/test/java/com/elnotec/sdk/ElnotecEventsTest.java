package com.elnotec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.nearby.ApiClient;
import com.elnotec.sdk.messages.ROXEventInfo;
import com.elnotec.sdk.regions.BeaconRegions;
import com.elnotec.sdk.regions.wifi.WifiRegionMonitor;
import com.elnotec.sdk.state.FeatureSet;
import com.elnotec.system.ble.LocationHelper;
import com.elnotec.system.regions.SignalSource;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.sun.net.httpserver.HttpServer;

import cz.msebera.android.httpclient.Header;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ElnotecEventsTest {

    private static final String UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";
    private StubServer cloud;
    /** "action id at signal id" of every app event broadcast. */
    private final List<String> fired = new ArrayList<>();
    private final List<Intent> local = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        cloud = ElnotecHost.startCloud();
        ElnotecHost.installPlayServices();
        ElnotecHost.grantLocation();
        ElnotecHost.enableBluetooth();
        ElnotecHost.moveTo(40.7000, -73.9000);
        ElnotecHost.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ROXEventInfo event = (ROXEventInfo) intent.getSerializableExtra("rox_event_data");
                fired.add(event.getELNOTECAction().getId() + " at " + event.getELNOTECSignal().getId());
            }
        }, new IntentFilter("com.elnotec.sdk.elnotec_event"));
        IntentFilter filter = new IntentFilter("com.elnotec.sdk.beacon_range_updated");
        filter.addAction("com.elnotec.sdk.webhook_posted");
        LocalBroadcastManager.getInstance(ElnotecHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent);
            }
        }, filter);
        start();
    }

    private void start() throws Exception {
        ServiceController<ELNOTECService> service = ElnotecHost.provideService();
        ELNOTECEngine.startEngineWithOptions(ElnotecHost.app(), "app-1", null, null);
        ElnotecHost.deliverStart(service);
        ElnotecHost.runUntil(() -> LocationHelper.scanStarted && ActionManager.getInstance().getActionById("A-BEACON-IN") != null
                && BeaconRegions.getInstance().regionsByKey.containsKey(UUID + "_1_2"));
    }

    @After
    public void tearDown() throws Exception {
        cloud.stop();
        ElnotecHost.reset();
    }

    /** A new fix, after the interval the SDK asked for. */
    private static void moveTo(double latitude, double longitude) throws Exception {
        idle(5000);
        ElnotecHost.moveTo(latitude, longitude);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** One scan cycle that sees the counter's beacon, and the pause after it. */
    private static void cycleWithBeacon() {
        ElnotecHost.sight(ElnotecHost.beacon(UUID, 1, 2, -60));
        idle(11500);
    }

    @Test
    public void rangedBeaconsFireProximityActionsAndAreBroadcast() throws Exception {
        cycleWithBeacon();
        assertTrue(fired.toString(), fired.contains("A-BEACON-IN at B-COUNTER"));
        assertFalse(fired.contains("A-NEAR at B-COUNTER"));
        cycleWithBeacon();
        assertTrue(fired.contains("A-NEAR at B-COUNTER"));
        assertTrue(local.get(0).getStringExtra("ranging_data").contains("B-COUNTER"));
    }

    @Test
    public void aBeaconRegionIsLeftOnceItsBeaconsAreGone() throws Exception {
        cycleWithBeacon();
        idle(40000);
        assertTrue(fired.contains("A-BEACON-OUT at B-COUNTER"));
        assertEquals(SignalSource.RegionState.OUTSIDE, BeaconRegions.getInstance().regionsByKey.get(UUID + "_1_2").state);
    }

    @Test
    public void regionStatesOutliveARestart() throws Exception {
        cycleWithBeacon();
        ELNOTECEngine.stop();
        ElnotecHost.reset();
        start();
        assertEquals(SignalSource.RegionState.INSIDE, BeaconRegions.getInstance().regionsByKey.get(UUID + "_1_2").state);
        assertTrue(BeaconRegions.getInstance().isInside(UUID));
    }

    @Test
    public void geofencesFireEntryAndExitAndPostWebhooks() throws Exception {
        ElnotecHost.moveTo(40.7829, -73.9654);
        ElnotecHost.runUntil(() -> !local.isEmpty() && fired.contains("A-ENTRY at G-PARK"));
        assertTrue(local.get(0).getStringExtra("broadcast_json").contains("A-HOOK"));
        assertTrue(cloud.getRequests("/hook").get(0).contains("\"trigger_id\":\"G-PARK\""));

        moveTo(40.7000, -73.9000);
        ElnotecHost.runUntil(() -> fired.contains("A-EXIT at G-PARK"));
    }

    @Test
    public void anExitIsVerifiedAgainstTheAccuracyOfTheLocation() throws Exception {
        FeatureSet.getInstance().features |= 0x20;
        ElnotecHost.moveTo(40.7829, -73.9654);
        ElnotecHost.runUntil(() -> fired.contains("A-ENTRY at G-PARK"));
        android.location.Location vague = new android.location.Location("gps");
        vague.setLatitude(40.7829);
        vague.setLongitude(-73.9600);
        vague.setAccuracy(500);
        vague.setTime(System.currentTimeMillis());
        idle(5000);
        vague.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(ElnotecHost.app().getSystemService(android.location.LocationManager.class)).simulateLocation(vague);
        ElnotecHost.runUntil(() -> true);
        assertFalse(fired.contains("A-EXIT at G-PARK"));
        moveTo(40.7829, -73.9600);
        ElnotecHost.runUntil(() -> fired.contains("A-EXIT at G-PARK"));
    }

    @Test
    public void aFailingWebhookIsTriedTheGivenTimesAndThenTheCallerHears() throws Exception {
        AtomicInteger posts = new AtomicInteger();
        HttpServer hook = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        hook.createContext("/hook", exchange -> {
            posts.incrementAndGet();
            byte[] body = "{\"error\":\"down\"}".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        hook.start();
        List<Integer> failures = new ArrayList<>();
        try {
            URL url = new URL("http", hook.getAddress().getHostString(), hook.getAddress().getPort(), "/hook");
            ApiClient.create().postWebhook(url, new JSONObject(), 3, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    failures.add(statusCode);
                }
            });
            ElnotecHost.runUntil(() -> !failures.isEmpty());
            idle(1000);
            assertEquals(3, posts.get());
            assertEquals("[500]", failures.toString());
        } finally {
            hook.stop(0);
        }
    }

    @Test
    public void dwellActionsFireAfterTheRequiredDwell() throws Exception {
        ElnotecHost.moveTo(40.7829, -73.9654);
        ElnotecHost.runUntil(() -> fired.contains("A-ENTRY at G-PARK"));
        idle(59000);
        assertFalse(fired.contains("A-DWELL at G-PARK"));
        idle(2000);
        assertTrue(fired.contains("A-DWELL at G-PARK"));
    }

    @Test
    public void leavingBeforeTheRequiredDwellCancelsIt() throws Exception {
        ElnotecHost.moveTo(40.7829, -73.9654);
        ElnotecHost.runUntil(() -> fired.contains("A-ENTRY at G-PARK"));
        idle(25000);
        moveTo(40.7000, -73.9000);
        ElnotecHost.runUntil(() -> fired.contains("A-EXIT at G-PARK"));
        idle(40000);
        assertFalse(fired.contains("A-DWELL at G-PARK"));
    }

    private static com.elnotec.sdk.actions.EntryAction action(String id, String rules) throws Exception {
        return new com.elnotec.sdk.actions.EntryAction(new org.json.JSONObject("{\"id\":\"" + id + "\",\"event\":\"entry\","
                + "\"meta\":{\"tags\":[]},\"signal_ids\":[\"G-PARK\"],\"prereqs\":[],\"valid_times\":[]," + rules + "}"));
    }

    @Test
    public void actionsFireOnlyInTheirValidTimesFrequencyAndAfterTheirPrerequisites() throws Exception {
        java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.ENGLISH);
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        String halfAnHourAgo = utc.format(new java.util.Date(System.currentTimeMillis() - 1800000));
        String inHalfAnHour = utc.format(new java.util.Date(System.currentTimeMillis() + 1800000));
        assertFalse(action("T1", "\"valid_times\":[{\"s\":\"2020-01-01T00:00:00.000Z\",\"e\":\"2020-01-02T00:00:00.000Z\"}]").isValidTime());
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT-05:00"));
        try {
            assertTrue(action("T2", "\"valid_times\":[{\"s\":\"" + halfAnHourAgo + "\",\"e\":\"" + inHalfAnHour + "\"}]").isValidTime());
        } finally {
            java.util.TimeZone.setDefault(zone);
        }

        com.elnotec.sdk.actions.EntryAction limited = action("T3", "\"frequency\":10");
        assertTrue(limited.isValidTime());
        limited.recordTrigger();
        assertFalse(limited.isValidTime());
        com.elnotec.sdk.actions.EntryAction monthly = action("T6", "\"frequency\":43200");
        monthly.recordTrigger();
        assertFalse(monthly.isValidTime());

        com.elnotec.sdk.actions.EntryAction after = action("T4",
                "\"prereqs\":[{\"id\":\"T5\",\"min_minutes\":-1,\"max_minutes\":60,\"fired\":true}]");
        assertFalse(after.isValidTime());
        action("T5", "\"frequency\":0").recordTrigger();
        assertTrue(after.isValidTime());
    }

    @Test
    public void aPlaceIsVerifiedByEnoughFreshFixes() throws Exception {
        ElnotecHost.moveTo(40.7829, -73.9654);
        ElnotecHost.runUntil(() -> fired.contains("A-ENTRY at G-PARK"));
        moveTo(40.7829, -73.9654);
        ElnotecHost.runUntil(() -> true);
        assertFalse(fired.contains("A-AT-PLACE at A-PLACE"));
        for (int i = 0; i < 3; i++) {
            moveTo(40.7829, -73.9654);
        }
        ElnotecHost.runUntil(() -> fired.contains("A-AT-PLACE at A-PLACE"));
    }

    /** The device joins or leaves the network, as the system tells it. */
    private static void wifi(String ssid, String bssid, boolean connected) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(connected ? ssid : "<unknown ssid>");
        shadowOf(info).setBSSID(connected ? bssid : null);
        shadowOf(info).setSupplicantState(connected ? android.net.wifi.SupplicantState.COMPLETED : android.net.wifi.SupplicantState.DISCONNECTED);
        shadowOf(ElnotecHost.app().getSystemService(WifiManager.class)).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        network.setExtraInfo("\"" + ssid + "\"");
        ElnotecHost.app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
    }

    @Test
    public void aWifiConnectionBecomesAnEntryAfterItSettlesAndLeavingItOneExit() throws Exception {
        wifi("CAFE", "00:11:22:33:44:66", true);
        idle(4000);
        assertFalse(fired.contains("A-WIFI at 00:11:22:33:44:66"));
        idle(1500);
        assertTrue(fired.toString(), fired.contains("A-WIFI at 00:11:22:33:44:66"));

        wifi("CAFE", "00:11:22:33:44:66", false);
        idle(5500);
        assertTrue(fired.toString(), fired.contains("A-WIFI-OUT at 00:11:22:33:44:66"));
        wifi("LIBRARY", "0a:11:22:33:44:77", true);
        idle(5500);
        fired.remove("A-WIFI-OUT at 00:11:22:33:44:66");
        assertFalse(fired.toString(), fired.contains("A-WIFI-OUT at 00:11:22:33:44:66"));

        // started again on that network: scans that see it, and one that misses it, keep it tracked
        ELNOTECEngine.stop();
        ElnotecHost.reset();
        start();
        moveTo(40.7000, -73.9000);
        ScanResult library = new ScanResult();
        library.BSSID = "0a:11:22:33:44:77";
        library.SSID = "LIBRARY";
        for (List<ScanResult> results : List.of(List.of(library), List.<ScanResult>of())) {
            shadowOf(ElnotecHost.app().getSystemService(WifiManager.class)).setScanResults(results);
            ElnotecHost.app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            idle(100);
            assertSame(WifiRegionMonitor.connectedRegion,
                    ActionManager.getInstance().regionMonitor.regionsByBssid.get("0A:11:22:33:44:77"));
        }
    }
}
