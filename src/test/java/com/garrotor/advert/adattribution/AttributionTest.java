package com.garrotor.advert.adattribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garrotor.advert.AdHost;
import com.garrotor.advert.VerveAdSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AttributionTest {

    private StubServer server;
    private final SupportHost host = new SupportHost();

    @Before
    public void setUp() throws Exception {
        AdHost.reset();
        server = AdHost.startServer();
        AdHost.installPlayServices();
        AdHost.grantLocation();
        AdHost.moveTo(47.5001, 19.0401);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String ids(List<MonitoredRegion> regions) {
        StringBuilder ids = new StringBuilder();
        for (MonitoredRegion region : regions) {
            ids.append(region.getId()).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void serviceStartsFromTheSdkLoadsTheConfigurationAndStopsOnItsAction() throws Exception {
        host.startSdk();
        host.runUntil(() -> "ElnoKey".equals(VerveSupportService.loadConfiguration(AdHost.app()).getElnotecConfig().getApiKey())
                && host.hasAlarm("request_configuration"));

        assertTrue(VerveSupportService.isRunning());
        assertTrue(server.getRequests("/config").get(0).contains("partnerKeyword=weather-partner"));
        assertTrue(host.hasAlarm("request_configuration"));

        Intent stop = new Intent(AdHost.app(), VerveSupportService.class).setAction("stop_service");
        host.service.withIntent(stop.putExtra("sign", "com.example.Other")).startCommand(0, 2);
        assertFalse(shadowOf(host.service.get()).isStoppedBySelf());
        host.service.withIntent(stop.putExtra("sign", VerveAdSDK.class.getCanonicalName())).startCommand(0, 3);
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
    }

    @Test
    public void regionsNearTheLocationAreFetchedSavedAndMonitored() throws Exception {
        host.startSdk();
        host.runUntil(() -> host.hasAlarm("geofence_sort_request")
                && !GeofenceDatabase.getInstance(AdHost.app()).getRegions().isEmpty());

        String sent = server.getRequests("/waypoints").get(0);
        assertTrue(sent, sent.contains("lat=47.5") && sent.contains("appid=com.belronor.android.weather"));
        assertEquals("wp-1 bc-1 wp-2", ids(GeofenceDatabase.getInstance(AdHost.app()).getRegions()));

        host.fireAlarm("geofence_sort_request");
        host.runUntil(() -> GeofenceDatabase.getInstance(AdHost.app()).getMonitoredRegions().size() == 3);
        assertTrue(host.hasAlarm("geofence_query_request") && host.hasAlarm("geofence_dispatch_events_request"));
    }

    @Test
    public void aGeofenceTransitionIsSavedPostedAndDeleted() throws Exception {
        host.startSdk();
        host.runUntil(() -> host.hasAlarm("geofence_sort_request")
                && !GeofenceDatabase.getInstance(AdHost.app()).getRegions().isEmpty());
        host.fireAlarm("geofence_sort_request");
        host.runUntil(() -> !GeofenceDatabase.getInstance(AdHost.app()).getMonitoredRegions().isEmpty());

        AdHost.moveTo(47.5100, 19.0500);
        host.runUntil(() -> GeofenceDatabase.getInstance(AdHost.app()).getPendingEvents().toString().contains("wp-2"));

        host.fireAlarm("geofence_dispatch_events_request");
        host.runUntil(() -> GeofenceDatabase.getInstance(AdHost.app()).getPendingEvents().isEmpty());
        List<String> events = server.getRequests("/events");
        String posted = events.get(events.size() - 1);
        assertTrue(posted, posted.contains("\"id\":\"wp-2\"") && posted.contains("\"event\":\"enter\""));
    }

    @Test
    public void theAppStateAndDebugBindersReachTheService() throws Exception {
        host.startSdk();
        host.runUntil(() -> host.hasAlarm("geofence_sort_request")
                && !GeofenceDatabase.getInstance(AdHost.app()).getRegions().isEmpty());

        AppStateBinder appState = (AppStateBinder) host.service.get().onBind(new Intent().putExtra("VerveAdSDK", true));
        appState.setAppInBackground(false);
        assertFalse("0".equals(appState.getSessionId()));
        appState.setAppInBackground(true);
        assertEquals("0", appState.getSessionId());

        VerveSupportServiceBinder debug = (VerveSupportServiceBinder) host.service.get().onBind(new Intent().putExtra("debugmode", true));
        assertEquals(3, debug.getMonitoredRegions().size() + debug.getInactiveRegions().size());
        int queries = server.getRequests("/waypoints").size();
        debug.update();
        host.runUntil(() -> server.getRequests("/waypoints").size() > queries);
    }

    @Test
    public void theDeviceIdAndLimitAdTrackingComeFromTheAdvertisingId() throws Exception {
        java.util.concurrent.atomic.AtomicReference<com.garrotor.advert.payload.LatInfo> heard = new java.util.concurrent.atomic.AtomicReference<>();
        new LatChecker().check(AdHost.app(), heard::set);
        AdHost.runUntil(() -> heard.get() != null);

        String advertisingId = AdHost.app().getSharedPreferences("play_services_ads_identifier", 0).getString("adid", null);
        assertEquals(advertisingId, heard.get().deviceId);
        assertEquals("g", heard.get().source);
        assertFalse(heard.get().latEnabled);
        assertEquals(heard.get().toString(), LatChecker.readLatInfo(AdHost.app()).toString());
    }

    @Test
    public void aNewQueryReplacesTheRegionsThatAreNoLongerNear() throws Exception {
        host.startSdk();
        host.runUntil(() -> host.hasAlarm("geofence_sort_request")
                && !GeofenceDatabase.getInstance(AdHost.app()).getRegions().isEmpty());
        host.fireAlarm("geofence_sort_request");
        host.runUntil(() -> GeofenceDatabase.getInstance(AdHost.app()).getMonitoredRegions().size() == 3);

        AdHost.moveTo(40.4001, -3.7001);
        host.fireAlarm("geofence_query_request");
        host.runUntil(() -> host.hasAlarm("geofence_sort_request")
                && "far".equals(ids(GeofenceDatabase.getInstance(AdHost.app()).getRegions())));
        host.fireAlarm("geofence_sort_request");
        host.runUntil(() -> "far".equals(ids(GeofenceDatabase.getInstance(AdHost.app()).getMonitoredRegions())));
        assertEquals("", ids(GeofenceDatabase.getInstance(AdHost.app()).getInactiveRegions()));
    }

    @Test
    public void sortingKeepsTheNearestRegions() throws Exception {
        android.location.Location here = new android.location.Location("test");
        here.setLatitude(47.5);
        here.setLongitude(19.04);
        java.util.List<MonitoredRegion> regions = java.util.Arrays.asList(
                new MonitoredRegion("far", "Far", 40.4, -3.7, 100, 1, 1),
                new MonitoredRegion("near", "Near", 47.501, 19.04, 100, 1, 1),
                new MonitoredRegion("wide", "Wide", 47.6, 19.04, 20000, 1, 1));
        java.util.concurrent.atomic.AtomicReference<List<MonitoredRegion>> sorted = new java.util.concurrent.atomic.AtomicReference<>();
        new GeofenceRegionsSortTask(regions, here, (short) 2, sorted::set, 0).execute();
        AdHost.runUntil(() -> sorted.get() != null);
        assertEquals("wide near", ids(sorted.get()));
    }

    @Test
    public void inDiagnosticModeEventsAreBroadcast() throws Exception {
        List<String> actions = new java.util.ArrayList<>();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(AdHost.app()).registerReceiver(
                new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(android.content.Context context, Intent intent) {
                        actions.add(intent.getAction());
                    }
                }, new android.content.IntentFilter("com.belronor.android.weather.GEOFENCE_ENTER"));

        SupportServiceUtils.dispatchGeofenceEvent(AdHost.app(), GeofenceEvent.EventType.ENTER, MonitoredType.REGION, new String[] {"wp-1"}, null);
        AdHost.runUntil(() -> GeofenceDatabase.getInstance(AdHost.app()).getPendingEvents().size() == 1);
        assertTrue(actions.isEmpty());

        AdHost.app().getSharedPreferences("AdvAttributionSettings", 0).edit().putBoolean("DiagnosticMode", true).commit();
        SupportServiceUtils.dispatchGeofenceEvent(AdHost.app(), GeofenceEvent.EventType.ENTER, MonitoredType.REGION, new String[] {"wp-2"}, null);
        AdHost.runUntil(() -> actions.size() == 1);
    }
}
