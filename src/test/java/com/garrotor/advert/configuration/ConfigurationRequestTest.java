package com.garrotor.advert.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garrotor.advert.AdHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationRequestTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        AdHost.reset();
        server = AdHost.startServer();
        AdHost.app().getSharedPreferences("Settings.LatInfo", 0).edit().putString("LatDeviceId", "device-7").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ConfigurationResult request(String partner) throws Exception {
        final AtomicReference<ConfigurationResult> result = new AtomicReference<>();
        new ConfigurationRequest(partner, server.getUrl() + "/config").requestConfiguration(AdHost.app(),
                new ConfigurationRequest.ConfigurationCallback() {
                    @Override
                    public void onConfigurationRequestFinished(ConfigurationResult r) {
                        result.set(r);
                    }
                }, 0);
        AdHost.runUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void requestParsesStoresAndReportsNewThenUnchanged() throws Exception {
        assertFalse(ConfigurationRequest.haveStoredConfiguration(AdHost.app()));

        ConfigurationResult first = request(AdHost.PARTNER);

        String sent = server.getRequests("/config").get(0);
        assertTrue(sent, sent.contains("partnerKeyword=weather-partner") && sent.contains("version=3.3.4")
                && sent.contains("bundleID=com.belronor.android.weather") && sent.contains("platform=android")
                && sent.contains("deviceID=device-7"));
        assertEquals(0, first.getCode());
        Configuration config = first.getConfiguration();
        assertEquals(600000, config.getLocationConfig().getForegroundMs());
        assertEquals(-1000, config.getLocationConfig().getBackgroundMs());
        assertEquals(0, config.getLocationConfig().getBackgroundSource());
        assertTrue(config.getLocationConfig().isWakeLock());
        assertEquals(7200000, config.getRefreshConfig().getIntervalMs());
        assertEquals(0.15f, config.getBatteryConfig().getLowThresholdPercentage(), 0.0001f);
        assertEquals(server.getUrl() + "/payload", config.getSupplementalDataConfig().getEndpoint());
        assertEquals(Arrays.asList("settings_timezone", "settings_language"), config.getSupplementalDataConfig().getIncludes());
        assertTrue(config.getViewabilityConfig().isIas() && config.getViewabilityConfig().isDV());
        assertEquals("DvKey42", config.getViewabilityConfig().getDVApiKey());
        assertEquals("ElnoKey", config.getElnotecConfig().getApiKey());
        assertEquals(1800000, config.getSwirlConfig().getWakeupInterval());
        assertEquals(4, config.getLogConfig().getLogLevel());
        assertFalse(config.getAdvAttributionConfig().isIBeaconRegionEnabled());

        assertTrue(ConfigurationRequest.haveStoredConfiguration(AdHost.app()));
        assertEquals(config, new ConfigurationRequest(AdHost.PARTNER).getStoredConfiguration(AdHost.app()));

        assertEquals(1, request(AdHost.PARTNER).getCode());
    }

    @Test
    public void unknownPartnerOrNoServerIsAnErrorAndStoresNothing() throws Exception {
        ConfigurationResult unknown = request("someone-else");
        assertEquals(-1, unknown.getCode());
        assertEquals(1, unknown.getStatusCode());
        assertNull(unknown.getConfiguration());

        server.stop();
        ConfigurationResult unreachable = request(AdHost.PARTNER);
        assertEquals(-1, unreachable.getCode());
        assertNotNull(unreachable.getError());
        assertFalse(ConfigurationRequest.haveStoredConfiguration(AdHost.app()));
        assertNull(new ConfigurationRequest(AdHost.PARTNER).getStoredConfiguration(AdHost.app()));
    }

    @Test
    public void withoutItsKeyTheDefaultConfigurationIsTheFailSafeOne() {
        Configuration config = new ConfigurationRequest(AdHost.PARTNER).getDefaultConfiguration();

        assertEquals(300000, config.getLocationConfig().getForegroundMs());
        assertEquals(-1, config.getLocationConfig().getForegroundDurationMs());
        assertEquals(86400000L, config.getRefreshConfig().getIntervalMs());
        assertTrue(config.getAdvAttributionConfig().isGeofenceRegionEnabled());
        assertFalse(config.getElnotecConfig().isEnabled());
        assertFalse(config.getLocationConfig().isWakeLock());
    }
}
