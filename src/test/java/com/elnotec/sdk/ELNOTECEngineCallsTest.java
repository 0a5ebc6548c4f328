package com.elnotec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.elnotec.sdk.activities.ROXWebviewActivity;
import com.elnotec.sdk.messages.ROXEventInfo;
import com.elnotec.system.GCMReceiver;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.exceptions.ELNOTECEngineNotRunningException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ELNOTECEngineCallsTest {

    private StubServer cloud;
    private final List<String> results = new ArrayList<>();
    private final ELNOTECStatusCallback callback = new ELNOTECStatusCallback() {
        @Override
        public void onSuccess(String message) {
            results.add("ok " + message);
        }

        @Override
        public void onFailure(String message) {
            results.add("failed " + message);
        }
    };

    @Before
    public void setUp() throws Exception {
        cloud = ElnotecHost.startCloud();
        ElnotecHost.installPlayServices();
        ElnotecHost.grantLocation();
        ElnotecHost.grantPush();
    }

    @After
    public void tearDown() throws Exception {
        cloud.stop();
        ElnotecHost.reset();
    }

    private void start() throws Exception {
        final AtomicInteger started = new AtomicInteger();
        ServiceController<ELNOTECService> service = ElnotecHost.provideService();
        ELNOTECEngine.startEngineWithOptions(ElnotecHost.app(), "app-1", null, new ELNOTECEngineListener() {
            @Override
            public void onELNOTECEngineStarted() {
                started.incrementAndGet();
            }

            @Override
            public void onELNOTECEngineStopped() {
            }
        });
        ElnotecHost.deliverStart(service);
        ElnotecHost.runUntil(() -> started.get() == 1);
    }

    @Test
    public void aliasIsSetAndRemovedOnlyWhileRunning() throws Exception {
        try {
            ELNOTECEngine.setAlias("jo", callback);
            throw new AssertionError("alias set while stopped");
        } catch (ELNOTECEngineNotRunningException expected) {
        }
        start();
        ELNOTECEngine.setAlias("jo", callback);
        ElnotecHost.runUntil(() -> results.size() == 1);
        assertEquals("ok Alias successfully set to: jo", results.get(0));
        assertEquals("jo", ELNOTECEngine.getAlias());

        ELNOTECEngine.removeAlias(callback);
        ElnotecHost.runUntil(() -> results.size() == 2);
        assertTrue(results.get(1).startsWith("ok "));
        assertTrue(cloud.getRequests("/api/v3/devices/").get(2).endsWith("/alias {}"));
    }

    @Test
    public void eventsWithTheirResultsAndTheVisitMetadataAreUploaded() throws Exception {
        final List<ROXEventInfo> events = new ArrayList<>();
        ElnotecHost.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add((ROXEventInfo) intent.getSerializableExtra("rox_event_data"));
            }
        }, new IntentFilter("com.elnotec.sdk.elnotec_event"));
        ElnotecHost.moveTo(40.7000, -73.9000);
        start();
        ELNOTECEngine.addVisitMetadata("screen", "home");
        ElnotecHost.runUntil(() -> com.elnotec.sdk.actions.ActionManager.getInstance().getActionById("A-ENTRY") != null);

        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        ElnotecHost.moveTo(40.7829, -73.9654);
        ElnotecHost.runUntil(() -> !events.isEmpty());
        assertEquals("G-PARK", events.get(0).getELNOTECSignal().getId());
        assertEquals("A-ENTRY", events.get(0).getELNOTECAction().getId());
        assertTrue(ELNOTECEngine.registerActionResultWithEventInfo("opened", events.get(0)));

        ELNOTECEngine.stop();
        ElnotecHost.runUntil(() -> !cloud.getRequests("/api/v4/beacons/logs").isEmpty());
        String logs = cloud.getRequests("/api/v4/beacons/logs").get(0);
        assertTrue(logs, logs.contains("\"event\":\"opened\"") && logs.contains("\"action_id\":\"A-ENTRY\"")
                && logs.contains("\"screen\":\"home\"") && logs.contains("region_enter"));
    }

    @Test
    public void pushMessagesOpenTheWebViewThatClosesOnRoxUrls() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        ELNOTECEngine.registerNotificationActivity(activity);
        Intent early = new Intent("com.google.android.c2dm.intent.RECEIVE");
        early.putExtra("message_data", "{\"message_url\":\"http://127.0.0.1/early\"}");
        new GCMReceiver().onReceive(ElnotecHost.app(), early);
        start();
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("message_data").contains("/early"));
        ElnotecHost.runUntil(() -> PreferenceManager.getDefaultSharedPreferences(ElnotecHost.app()).getString("registration_id", null) != null);

        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("message_data", "{\"message_url\":\"http://127.0.0.1/offer\"}");
        new GCMReceiver().onReceive(ElnotecHost.app(), push);
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertNotNull(shown);

        ROXWebviewActivity webview = Robolectric.buildActivity(ROXWebviewActivity.class, shown).setup().get();
        WebView view = findWebView(webview.getWindow().getDecorView());
        ShadowWebView shadow = shadowOf(view);
        assertEquals("http://127.0.0.1/offer", shadow.getLastLoadedUrl());
        assertEquals("true", shadow.getLastAdditionalHttpHeaders().get("ROX"));
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "rox://webview?action=close"));
        assertTrue(webview.isFinishing());
    }

    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
