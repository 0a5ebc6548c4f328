package com.garrotor.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.garrotor.advert.adattribution.AppStateBinder;
import com.garrotor.advert.adattribution.VerveSupportService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VerveAdSDKTest {

    @Before
    public void setUp() throws Exception {
        AdHost.reset();
    }

    @Test(expected = IllegalStateException.class)
    public void thereIsNoInstanceBeforeInitialize() {
        VerveAdSDK.instance();
    }

    @Test
    public void initializeTurnsTheSdkOnAndStartsTheSupportService() {
        List<VerveAdSDK> initialized = new ArrayList<>();
        VerveAdSDK.initialize(AdHost.app(), AdHost.PARTNER, 1, initialized::add);

        assertSame(VerveAdSDK.instance(), initialized.get(0));
        assertTrue(VerveAdSDK.isOn(AdHost.app()) && VerveAdSDK.isInitialized(AdHost.app()));
        Intent start = shadowOf(AdHost.app()).getNextStartedService();
        while (start != null && !"start_support_service".equals(start.getAction())) {
            start = shadowOf(AdHost.app()).getNextStartedService();
        }
        assertEquals(VerveAdSDK.class.getCanonicalName(), start.getStringExtra("sign"));

        VerveAdSDK.initialize(AdHost.app(), AdHost.PARTNER, 0, null);
        assertFalse(VerveAdSDK.isOn(AdHost.app()));
        assertTrue(VerveAdSDK.isInitialized(AdHost.app()));
    }

    @Test
    public void theServiceHearsTheKeywordAndWhenTheAppComesAndGoes() throws Exception {
        AdHost.app().getSharedPreferences("VerveAdSDK.Settings", 0).edit().putBoolean("on", true).commit();
        ServiceController<VerveSupportService> service = Robolectric.buildService(VerveSupportService.class);
        AppStateBinder binder = new AppStateBinder(service.get());
        shadowOf(AdHost.app()).setComponentNameAndServiceForBindService(new ComponentName(AdHost.app(), VerveSupportService.class), binder);
        VerveAdSDK.initialize(AdHost.app(), "other-partner", 1, null);
        service.create();
        AdHost.runUntil(() -> true);
        assertEquals("other-partner", AdHost.app().getSharedPreferences("VerveSupportSettings.SupportSettings", 0)
                .getString("verve_sdk_partner_keyword", null));

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        AdHost.runUntil(() -> true);
        assertFalse("0".equals(binder.getSessionId()));

        activity.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("0", binder.getSessionId());
    }
}
