package com.garrotor.advert.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Looper;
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

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationProxyTest {

    private final List<Location> heard = new ArrayList<>();
    private LocationProxy proxy;

    @Before
    public void setUp() throws Exception {
        AdHost.reset();
        AdHost.installPlayServices();
        AdHost.grantLocation();
    }

    @After
    public void tearDown() {
        if (proxy != null) {
            proxy.clear();
        }
    }

    private void battery(int percent) {
        AdHost.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LocationProxy start(String locationConfig, boolean background) throws Exception {
        Configuration config = ConfigFixture.configuration("location_config", locationConfig);
        proxy = new LocationProxy(AdHost.app(), config.getLocationConfig(), 0.2f);
        proxy.addLocationListener(heard::add);
        proxy.init(!background);
        proxy.setBackgroundMode(background);
        return proxy;
    }

    /** A fix arrives while the request runs; the request ends after its duration. */
    private void fixAt(double latitude, double longitude) throws Exception {
        int before = heard.size();
        AdHost.runUntil(() -> true);
        AdHost.moveTo(latitude, longitude);
        long end = SystemClock.uptimeMillis() + 10000;
        AdHost.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return heard.size() > before || SystemClock.uptimeMillis() > end;
        });
        // the request hands the fix on before it schedules the next one, on its own thread
        Field handler = LocationProxy.class.getDeclaredField("locationHandler");
        handler.setAccessible(true);
        AdHost.runUntil(() -> !((LocationHandler) handler.get(proxy)).requesting);
    }

    /** The delay of the next location request alarm. */
    private static long nextRequestIn() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(AdHost.app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if ("start_location_request".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm.triggerAtTime - SystemClock.elapsedRealtime();
            }
        }
        throw new AssertionError("no location request scheduled");
    }

    @Test
    public void aForegroundRequestStoresTheFixHandsItOnAndSchedulesTheNext() throws Exception {
        battery(80);
        start("foreground=10 min, background=40 min, duration=2 s", false);
        fixAt(47.5001, 19.0401);

        assertEquals(1, heard.size());
        assertEquals(47.5001, heard.get(0).getLatitude(), 0.01);
        Location stored = LocationProxy.getLocation(AdHost.app());
        assertNotNull(stored);
        assertEquals(47.5001, stored.getLatitude(), 0.000001);
        long next = nextRequestIn();
        assertTrue(String.valueOf(next), next > 9 * 60000 && next <= 10 * 60000);
    }

    @Test
    public void lowBatteryAndDwellingStretchTheInterval() throws Exception {
        battery(10);
        start("foreground=10 min, foreground_lowbatt=30 min, duration=2 s, force_alternative=1", false);
        fixAt(47.5001, 19.0401);
        long first = nextRequestIn();
        assertTrue(String.valueOf(first), first > 29 * 60000 && first <= 30 * 60000);

        // the device has not moved: each request adds the next Fibonacci number of minutes
        proxy.onLocationRequestCommand(0);
        fixAt(47.5001, 19.0402);
        long second = nextRequestIn();
        assertTrue(String.valueOf(second), second > 30 * 60000 && second <= 31 * 60000);
    }

    @Test
    public void reInitAppliesTheNewConfiguration() throws Exception {
        battery(80);
        start("foreground=10 min, duration=2 s", false);
        fixAt(47.5001, 19.0401);
        proxy.reInit(ConfigFixture.configuration("location_config", "foreground=20 min, duration=2 s").getLocationConfig(), 0.2f);
        long next = nextRequestIn();
        assertTrue(String.valueOf(next), next > 19 * 60000 && next <= 20 * 60000);
    }
}
