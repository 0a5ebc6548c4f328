package com.elnotec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrotor.advert.configuration.ElnotecConfig;
import com.garrotor.advert.elnotec.ElnotecHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

import stubserver.StubServer;

/**
 * The ad SDK's handler joins the proximity SDK: it starts the engine from the configuration and
 * reports the engine's entries and exits as attribution events.
 */
@RunWith(RobolectricTestRunner.class)
public class ElnotecHandlerTest {

    private StubServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = ElnotecHost.startCloud();
        ElnotecHost.installPlayServices();
        ElnotecHost.grantLocation();
        ElnotecHost.moveTo(40.7000, -73.9000);
        Class<?> db = Class.forName("com.garrotor.advert.adattribution.GeofenceDatabase");
        java.lang.reflect.Field instance = db.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        cloud.stop();
        ElnotecHost.reset();
    }

    private static ElnotecConfig config(String text) throws Exception {
        Constructor<ElnotecConfig> constructor = ElnotecConfig.class.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        return constructor.newInstance(text);
    }

    @SuppressWarnings("unchecked")
    private static String pendingEvents() throws Exception {
        Class<?> type = Class.forName("com.garrotor.advert.adattribution.GeofenceDatabase");
        Method getInstance = type.getDeclaredMethod("getInstance", android.content.Context.class);
        getInstance.setAccessible(true);
        Method pending = type.getDeclaredMethod("getPendingEvents");
        pending.setAccessible(true);
        Map<Integer, JSONObject> events = (Map<Integer, JSONObject>) pending.invoke(getInstance.invoke(null, ElnotecHost.app()));
        return events.values().toString();
    }

    @Test
    public void startsTheEngineFromTheConfigurationAndReportsItsEntries() throws Exception {
        ElnotecHandler handler = new ElnotecHandler(ElnotecHost.app());
        ServiceController<ELNOTECService> service = ElnotecHost.provideService();
        handler.start(ElnotecHost.app(), "weather-partner", "device-7", config("enabled=1, api_key=ElnoKey, limit_ad_targeting=1"));
        ElnotecHost.deliverStart(service);
        ElnotecHost.runUntil(() -> ELNOTECEngine.isELNOTECEngineRunning() && !cloud.getRequests("/api/v3/devices/").isEmpty()
                && com.elnotec.sdk.actions.ActionManager.getInstance().getActionById("A-ENTRY") != null);

        assertEquals("ElnoKey", com.elnotec.sdk.state.EngineState.applicationId);
        assertTrue(com.elnotec.sdk.state.EngineState.limitAdTargeting);

        ElnotecHost.moveTo(40.7829, -73.9654);
        ElnotecHost.runUntil(() -> pendingEvents().contains("G-PARK"));
        String events = pendingEvents();
        assertTrue(events, events.contains("\"event\":\"enter\"") && events.contains("\"source\":\"elnotec\"")
                && events.contains("\"type\":\"region\""));

        // the same configuration again: the engine keeps running; another key restarts it
        handler.reinit(ElnotecHost.app(), "weather-partner", "device-7", config("enabled=1, api_key=ElnoKey, limit_ad_targeting=1"));
        assertTrue(ELNOTECEngine.isELNOTECEngineRunning());
        handler.destroy();
        assertFalse(ELNOTECEngine.isELNOTECEngineRunning());
    }
}
