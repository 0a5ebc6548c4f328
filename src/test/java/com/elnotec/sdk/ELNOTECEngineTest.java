package com.elnotec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.elnotec.sdk.external.ROXConsts;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.system.exceptions.GooglePlayServicesMissingException;
import com.elnotec.system.exceptions.IncorrectContextException;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ELNOTECEngineTest {

    private StubServer cloud;
    private final AtomicInteger started = new AtomicInteger();
    private final AtomicInteger stopped = new AtomicInteger();
    private final ELNOTECEngineListener listener = new ELNOTECEngineListener() {
        @Override
        public void onELNOTECEngineStarted() {
            started.incrementAndGet();
        }

        @Override
        public void onELNOTECEngineStopped() {
            stopped.incrementAndGet();
        }
    };

    @Before
    public void setUp() throws Exception {
        cloud = ElnotecHost.startCloud();
        ElnotecHost.installPlayServices();
        ElnotecHost.grantLocation();
    }

    @After
    public void tearDown() throws Exception {
        cloud.stop();
        ElnotecHost.reset();
    }

    private ServiceController<ELNOTECService> start(HashMap<String, Object> options) throws Exception {
        ServiceController<ELNOTECService> service = ElnotecHost.provideService();
        ELNOTECEngine.startEngineWithOptions(ElnotecHost.app(), "app-1", options, listener);
        ElnotecHost.deliverStart(service);
        ElnotecHost.runUntil(() -> started.get() == 1);
        return service;
    }

    @Test
    public void startsTheServiceAndStops() throws Exception {
        HashMap<String, Object> options = new HashMap<>();
        options.put(ROXConsts.ENGINE_OPTIONS_START_LIMIT_AD_TARGETING, true);
        start(options);

        assertTrue(ELNOTECEngine.isELNOTECEngineRunning());
        assertEquals("app-1", PreferenceManager.getDefaultSharedPreferences(ElnotecHost.app()).getString("ELNOTEC_APPLICATION_ID", null));
        assertEquals("app-1", EngineState.applicationId);
        assertTrue(EngineState.limitAdTargeting);
        assertEquals("2.0.42", ELNOTECEngine.getSDKVersion());

        ELNOTECEngine.deactivateLocation();
        assertFalse(ELNOTECEngine.isLocationActivated());
        ELNOTECEngine.activateLocation();
        assertTrue(ELNOTECEngine.isLocationActivated());

        HashMap<String, Object> update = new HashMap<>();
        update.put(ROXConsts.ENGINE_OPTIONS_START_LOCATION_DEACTIVATED, true);
        ELNOTECEngine.updateEngineOptions(update);
        assertFalse(ELNOTECEngine.isLocationActivated());

        ELNOTECEngine.stop();
        assertFalse(ELNOTECEngine.isELNOTECEngineRunning());
        assertEquals(1, stopped.get());

        // a second stop finds no binding, as the system reports by throwing
        org.robolectric.Shadows.shadowOf(ElnotecHost.app()).setUnbindServiceShouldThrowIllegalArgument(true);
        ELNOTECEngine.stop();
        assertEquals(2, stopped.get());
    }

    @Test(expected = IncorrectContextException.class)
    public void refusesAContextOtherThanTheApplication() throws Exception {
        ELNOTECEngine.startEngineWithOptions(Robolectric.setupActivity(android.app.Activity.class), "app-1", null, listener);
    }

    @Test
    public void refusesToStartWithoutPlayServices() throws Exception {
        org.robolectric.Shadows.shadowOf(ElnotecHost.app().getPackageManager())
                .deletePackage(com.google.android.gms.common.GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE);
        try {
            ELNOTECEngine.startEngineWithOptions(ElnotecHost.app(), "app-1", null, listener);
            throw new AssertionError("started without Play Services");
        } catch (GooglePlayServicesMissingException expected) {
            assertFalse(ELNOTECEngine.isELNOTECEngineRunning());
        }
    }

    @Test
    public void withoutAnApplicationIdTheServiceDoesNotStart() throws Exception {
        org.robolectric.Shadows.shadowOf(ElnotecHost.app().getPackageManager())
                .getInternalMutablePackageInfo(ElnotecHost.app().getPackageName()).applicationInfo.metaData.remove("ELNOTEC_APPLICATION_ID");
        ServiceController<ELNOTECService> service = ElnotecHost.provideService();
        ELNOTECEngine.startEngineWithOptions(ElnotecHost.app(), null, null, listener);
        ElnotecHost.deliverStart(service);
        ElnotecHost.runUntil(() -> true);
        assertFalse(ELNOTECService.isStarted);
        assertTrue(cloud.getRequests("/api/v3/devices/").isEmpty());
    }

    @Test
    public void registersThenFetchesAndCachesNearbyOncePerMinute() throws Exception {
        ElnotecHost.moveTo(40.7830, -73.9650);
        start(null);
        ElnotecHost.runUntil(() -> !cloud.getRequests("/api/v5/beacons/nearby").isEmpty()
                && com.elnotec.sdk.actions.ActionManager.getInstance().getActionById("A-ENTRY") != null);

        String registration = cloud.getRequests("/api/v3/devices/").get(0);
        assertTrue(registration, registration.contains("/register") && registration.contains("\"application_id\":\"app-1\""));
        assertTrue(com.elnotec.sdk.state.FeatureSet.getInstance().isEnabled(com.elnotec.sdk.state.FeatureSet.Feature.NEARBY_LOCATION));
        assertEquals(1.0, EngineState.getInstance().midRadius, 0);
        assertEquals(1000, EngineState.scanLimit);
        assertEquals(1, com.elnotec.sdk.regions.BeaconRegions.getInstance().getGeofenceRegions().size());
        assertEquals(1, com.elnotec.sdk.regions.BeaconRegions.getInstance().getBeaconRegions().size());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ElnotecHost.app()).getString("last_nearby_json", "").contains("G-PARK"));

        ElnotecHost.moveTo(40.8000, -73.9000);
        ElnotecHost.runUntil(() -> true);
        assertEquals(1, cloud.getRequests("/api/v5/beacons/nearby").size());
    }
}
