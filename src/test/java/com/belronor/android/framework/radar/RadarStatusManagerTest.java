package com.belronor.android.framework.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belronor.android.framework.map.settings.rasterlayer.SweepArmSpeed;
import com.garrotor.advert.AdHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RadarStatusManagerTest {

    private StubServer server;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new StubServer(AdHost.SERVER_FILES, 0);
        AdHost.app().getSharedPreferences(RadarStatusManager.INTENT_RADAR_STATUS, 0).edit()
                .putString(RadarStatusManager.PREF_KEY_STATUS_URL, server.getUrl() + "/201303/%s/%s/radarinfo/status").commit();
        LocalBroadcastManager.getInstance(AdHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getStringExtra(RadarStatusManager.INTENT_RADAR_STATUS_EXTRA));
            }
        }, new IntentFilter(RadarStatusManager.INTENT_RADAR_STATUS));
        RadarStatusManager.addRadarAttributes("radar-1", "Dallas", SweepArmSpeed.NORMAL, 0.5f, 0xff2196f3);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theStatusOfTheAddedRadarsIsPolledStoredAndBroadcast() throws Exception {
        RadarStatusManager manager = new RadarStatusManager(AdHost.app(), "member-1", "map-1");
        manager.start();
        AdHost.runUntil(() -> heard.contains(RadarStatusManager.RADAR_STATUS_CHANGED));
        manager.stop();

        assertTrue(server.getRequests("/201303/").get(0).startsWith("/201303/member-1/map-1/radarinfo/status"));
        assertEquals("[radar-1]", manager.getRadarStatusSet().keySet().toString());
        RadarStatus status = manager.getRadarStatusSet().get("radar-1");
        assertEquals("KFWS", status.site);
        assertEquals("up", status.status);
        assertEquals(32.57, status.center.latitude, 0.0001);

        heard.clear();
        RadarStatusManager restarted = new RadarStatusManager(AdHost.app(), "member-1", "map-1");
        restarted.start();
        AdHost.runUntil(() -> heard.size() >= 2);
        restarted.stop();
        assertEquals("[radarStatusReady, radarStatusReady]", heard.toString());
        assertEquals(status, restarted.getRadarStatusSet().get("radar-1"));
    }
}
