package com.garrotor.advert.adattribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;

import com.garrotor.advert.AdHost;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.configuration.ConfigFixture;
import com.garrotor.advert.internal.WakeLockManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The receiver of the SDK's alarms starts the support service, under a wake lock where the
 * configuration asks for one and the screen is off.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportReceiverTest {

    @Before
    public void setUp() throws Exception {
        AdHost.reset();
        AdHost.app().getSharedPreferences("VerveAdSDK.Settings", 0).edit().putBoolean("on", true).commit();
        AdHost.setStatic(VerveAdSDK.class, "configuration",
                ConfigFixture.configuration("location_config", "wakelock=1", "settings_config", "wakelock=0"));
        shadowOf(AdHost.app().getSystemService(PowerManager.class)).setIsInteractive(false);
    }

    private static Intent alarm(String action) {
        return new Intent(action).putExtra("sign", ScheduleHelper.class.getCanonicalName());
    }

    @Test
    public void anAlarmStartsTheServiceUnderAWakeLockUntilTheWorkIsDone() {
        new VerveSupportReceiver().onReceive(AdHost.app(), alarm("start_location_request"));

        Intent started = shadowOf(AdHost.app()).getNextStartedService();
        assertEquals("start_location_request", started.getAction());
        assertEquals(WakeLockManager.class.getCanonicalName(), started.getStringExtra("sign"));
        int lockId = WakeLockManager.instance().getLockId(started);
        assertTrue(lockId > 0);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        WakeLockManager.instance().addNewLockedTask(lockId);
        assertFalse(WakeLockManager.instance().releaseLock(lockId));
        assertTrue(lock.isHeld());
        assertTrue(WakeLockManager.instance().releaseLock(lockId));
        assertFalse(lock.isHeld());
    }

    @Test
    public void noLockWhereTheConfigurationOrTheScreenSaysSo() {
        new VerveSupportReceiver().onReceive(AdHost.app(),
                alarm("start_collect").putExtra("PayloadCollect", "settings"));
        Intent collect = shadowOf(AdHost.app()).getNextStartedService();
        assertEquals("settings", collect.getStringExtra("collect_name"));
        assertEquals(0, WakeLockManager.instance().getLockId(collect));

        shadowOf(AdHost.app().getSystemService(PowerManager.class)).setIsInteractive(true);
        new VerveSupportReceiver().onReceive(AdHost.app(), alarm("start_location_request"));
        assertEquals(0, WakeLockManager.instance().getLockId(shadowOf(AdHost.app()).getNextStartedService()));
    }

    @Test
    public void nothingStartsWhileTheSdkIsOff() {
        AdHost.app().getSharedPreferences("VerveAdSDK.Settings", 0).edit().putBoolean("on", false).commit();
        new VerveSupportReceiver().onReceive(AdHost.app(), alarm("start_location_request"));
        assertNull(shadowOf(AdHost.app()).getNextStartedService());
    }
}
