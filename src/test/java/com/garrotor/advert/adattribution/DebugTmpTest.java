package com.garrotor.advert.adattribution;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import com.garrotor.advert.AdHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.annotation.LooperMode;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DebugTmpTest {
    @Test
    public void debug() throws Exception {
        AdHost.reset();
        StubServer server = AdHost.startServer();
        AdHost.installPlayServices();
        AdHost.grantLocation();
        AdHost.moveTo(47.5001, 19.0401);
        SupportHost host = new SupportHost();
        host.startSdk();
        try { host.runUntil(() -> false); } catch (AssertionError e) {}
        System.out.println("REQ " + server.getRequests(""));
        System.out.println("STORED " + com.garrotor.advert.configuration.ConfigurationRequest.haveStoredConfiguration(AdHost.app()));
        java.lang.reflect.Field f = com.garrotor.advert.VerveAdSDK.class.getDeclaredField("configuration"); f.setAccessible(true);
        System.out.println("STATIC " + f.get(null));
        System.out.println("KW " + SupportServiceUtils.getPartnerKeyword(AdHost.app()));
        System.out.println("CFG " + VerveSupportService.loadConfiguration(AdHost.app()).getElnotecConfig());
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(AdHost.app().getSystemService(AlarmManager.class)).getScheduledAlarms())
            System.out.println("ALARM " + shadowOf(a.operation).getSavedIntent());
        server.stop();
    }
}
