package com.garrotor.advert.payload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;

import com.garrotor.advert.AdHost;
import com.garrotor.advert.configuration.ConfigFixture;
import com.garrotor.advert.configuration.Configuration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.TimeZone;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PayloadManagerTest {

    private StubServer server;
    private PayloadManager manager;

    @Before
    public void setUp() throws Exception {
        AdHost.reset();
        server = AdHost.startServer();
    }

    @After
    public void tearDown() {
        if (manager != null) {
            manager.clear();
        }
        server.stop();
    }

    private static LatInfo latInfo() {
        LatInfo latInfo = new LatInfo();
        latInfo.deviceId = "device-7";
        latInfo.source = "g";
        return latInfo;
    }

    private Configuration configuration(String supplementalData) throws Exception {
        return ConfigFixture.configuration("settings_config", "interval=12h",
                "supp_data_config", "endpoint=" + server.getUrl() + "/payload, interval=6h, " + supplementalData);
    }

    private static long alarmIn(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(AdHost.app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm.triggerAtTime - SystemClock.elapsedRealtime();
            }
        }
        return -1;
    }

    private static File dataFile() {
        return new File(AdHost.app().getFilesDir(), "payload_settings_data");
    }

    @Test
    public void settingsAreCollectedOnScheduleAndDeliveredOnCommand() throws Exception {
        manager = new PayloadManager(AdHost.app(), latInfo(), configuration("include=N/A"), true);
        manager.setSessionId("1234");
        assertTrue(alarmIn("start_collect") >= 0);
        assertEquals(6 * 3600000L, alarmIn("start_deliver"));

        manager.startCollect("settings", 0);
        AdHost.runUntil(dataFile()::exists);
        AdHost.runUntil(() -> alarmIn("start_collect") > 11 * 3600000L);

        manager.onDeliverCommand(0);
        AdHost.runUntil(() -> !dataFile().exists());
        String sent = server.getRequests("/payload").get(0);
        assertTrue(sent, sent.contains("\"deviceId\":\"device-7\"") && sent.contains("\"sessionId\":\"1234\"")
                && sent.contains("\"timeZone\":\"" + TimeZone.getDefault().getID().replace("/", "\\/") + "\""));
    }

    @Test
    public void excludedItemsAreNotAvailableAndAFailedDeliveryKeepsTheData() throws Exception {
        manager = new PayloadManager(AdHost.app(), latInfo(), configuration("exclude=settings_timezone"), true);
        manager.startCollect("settings", 0);
        AdHost.runUntil(dataFile()::exists);
        server.stop();
        manager.onDeliverCommand(0);
        AdHost.runUntil(() -> true);
        Thread.sleep(300);
        assertTrue(dataFile().exists());
        String data = new String(java.nio.file.Files.readAllBytes(dataFile().toPath()), "UTF-8");
        assertTrue(data, data.contains("\"timeZone\":\"N/A\""));
    }

    @Test
    public void itemsKeptDuringADeliveryAreWrittenWithTheNextOneAndDeliveredTogether() throws Exception {
        manager = new PayloadManager(AdHost.app(), latInfo(), configuration("include=N/A"), true);
        java.lang.reflect.Field field = PayloadManager.class.getDeclaredField("settingsHandler");
        field.setAccessible(true);
        PayloadHandler<?> handler = (PayloadHandler<?>) field.get(manager);
        handler.setDeliverInProgress(true);
        manager.startCollect("settings", 0);
        AdHost.runUntil(() -> alarmIn("start_collect") > 11 * 3600000L);
        assertFalse(dataFile().exists());

        handler.setDeliverInProgress(false);
        manager.startCollect("settings", 0);
        AdHost.runUntil(dataFile()::exists);
        manager.onDeliverCommand(0);
        AdHost.runUntil(() -> !dataFile().exists());
        String sent = server.getRequests("/payload").get(0);
        assertEquals(sent, 3, sent.split("\"timeZone\"").length);
    }

    @Test
    public void aLaterStartWaitsForTheRestOfTheInterval() throws Exception {
        AdHost.app().getSharedPreferences(PayloadHandler.SETTINGS_PAYLOAD_COLLECT, 0).edit()
                .putLong("settings", System.currentTimeMillis() - 2 * 3600000L).commit();
        manager = new PayloadManager(AdHost.app(), latInfo(), configuration("include=N/A"), true);
        long next = alarmIn("start_collect");
        assertTrue(String.valueOf(next), next > 9 * 3600000L && next <= 10 * 3600000L);
    }

    @Test
    public void theBatteryLevelIsReadFromTheSystem() {
        AdHost.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 200));
        assertEquals(0.15f, BatteryPayloadHandler.getBatteryLevelFloat(AdHost.app()), 0.0001f);
        assertFalse(BatteryPayloadHandler.getBatteryLevelFloat(AdHost.app()) > 1f);
    }
}
