package com.valsalor.dvsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.utils.RequestUrlBuilderImpl;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowViewRootImpl;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DVSDKTest {

    private StubServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = DvsdkHost.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        DVSDK.stopTracking();
        DvsdkHost.reset();
        server.stop();
    }

    private DVSDKInitCallback initialized(final AtomicInteger finished) {
        return new DVSDKInitCallback() {
            @Override
            public void initFinished() {
                finished.incrementAndGet();
            }
        };
    }

    @Test
    public void measuringAViewWithAWebViewSendsItsRequestsAndBuckets() throws Exception {
        AtomicInteger finished = new AtomicInteger();
        DVSDKInitCallback callback = initialized(finished);
        DVSDK.init(activity, "key-2", callback);
        DvsdkHost.runUntil(() -> finished.get() == 1);

        FrameLayout adView = new FrameLayout(activity);
        final WebView webView = new WebView(activity);
        adView.addView(webView, new FrameLayout.LayoutParams(300, 250));
        activity.setContentView(adView, new ViewGroup.LayoutParams(300, 250));
        ((ShadowViewRootImpl) Shadow.extract(adView.getViewRootImpl())).callWindowFocusChanged(true);
        final List<Intent> broadcasts = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter(DVSDK.BUCKETS_ARRAY_CHANGED_NOTIFICATION);
        filter.addAction(DVSDK.VIEWABILITY_STATE_CHANGED_NOTIFICATION);
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);

        DVSDK.startMeasuringAd(activity, adView);
        DvsdkHost.runUntil(() -> !server.getRequests("/mobVisit.json").isEmpty()
                && shadowOf(webView).getLastEvaluatedJavascript() != null);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().startsWith("window.dvTag = {};"));
        DvsdkHost.runUntil(() -> measured("ismms=") && measured("ispvms="));
        assertTrue(broadcasts.size() > 0);

        DVSDK.stopMeasuringAd(adView);
        DvsdkHost.runUntil(() -> measured("isbxdms="));
    }

    private boolean measured(String parameter) {
        for (String request : server.getRequests("/event.gif")) {
            if (request.contains(parameter)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initFetchesAndStoresTheBootstrapThenStartsTraversal() throws Exception {
        AtomicInteger finished = new AtomicInteger();
        DVSDKInitCallback callback = initialized(finished);
        DVSDK.init(activity, "key-1", callback);
        DvsdkHost.runUntil(() -> finished.get() == 1);

        assertTrue(server.getRequests("/mobinit.json").get(0).contains("apikey=key-1"));
        assertTrue(DVSDK.isInitialized());
        assertTrue(DVSDK.isRunning());
        String stored = activity.getSharedPreferences("DV_SHARED_PREFERENCES", Context.MODE_PRIVATE)
                .getString("DV_BOOTSTRAP_DATA_KEY", "");
        assertEquals(server.getHost(), new com.google.gson.Gson().fromJson(stored, BootstrapData.class).getTpsDnsName());
    }

    @Test
    public void stopTrackingStaysStoppedUntilANewInit() throws Exception {
        AtomicInteger finished = new AtomicInteger();
        DVSDKInitCallback callback = initialized(finished);
        DVSDK.init(activity, "key-3", callback);
        DvsdkHost.runUntil(() -> finished.get() == 1);
        DVSDK.resumeTracking(activity, "key-3", callback);
        assertTrue(DVSDK.isRunning());
        assertEquals(1, server.getRequests("/mobinit.json").size());

        DVSDK.stopTracking();
        assertFalse(DVSDK.isInitialized());
        assertFalse(DVSDK.isRunning());
        Robolectric.buildActivity(Activity.class).setup();
        DVSDK.resumeTracking(activity, "key-3", callback);
        assertFalse(DVSDK.isRunning());

        DVSDK.init(activity, "key-3", callback);
        DvsdkHost.runUntil(() -> finished.get() == 2);
        assertTrue(DVSDK.isRunning());
    }

    @Test
    public void debugLoggerModeLogsAndTheVersionComesFromTheResource() throws Exception {
        DVSDK.setLoggerMode(LoggerMode.DEBUG);
        AtomicInteger finished = new AtomicInteger();
        DVSDKInitCallback callback = initialized(finished);
        DVSDK.init(activity, "key-4", callback);
        DvsdkHost.runUntil(() -> finished.get() == 1);
        DVSDK.setLoggerMode(LoggerMode.DEFAULT);
        assertFalse(ShadowLog.getLogsForTag("DVLOG").isEmpty());
        assertEquals("ver1.0.0", DVSDK.getVersion(activity));
    }

    @Test
    public void offlineInitWaitsForConnectivity() throws Exception {
        ShadowConnectivityManager connectivity = shadowOf(activity.getSystemService(ConnectivityManager.class));
        NetworkInfo network = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        connectivity.setActiveNetworkInfo(null);
        AtomicInteger finished = new AtomicInteger();
        DVSDKInitCallback callback = initialized(finished);
        DVSDK.init(activity, "key-5", callback);
        DvsdkHost.runUntil(() -> true);
        assertTrue(server.getRequests("/mobinit.json").isEmpty());

        connectivity.setActiveNetworkInfo(network);
        DvsdkHost.sendSystemBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        DvsdkHost.runUntil(() -> finished.get() == 1);
        assertTrue(DVSDK.isRunning());
    }

    @Test
    public void fiveFailedBootstrapsWithNoStoredOneLeaveTheSdkStopped() throws Exception {
        StubServer failing = new StubServer(Files.createTempDirectory("empty").toFile(), 0);
        DvsdkHost.pointAt(failing);
        AtomicInteger finished = new AtomicInteger();
        DVSDKInitCallback callback = initialized(finished);
        DVSDK.init(activity, "key-6", callback);
        DvsdkHost.runUntil(() -> failing.getRequests("/mobinit.json").size() == 5);
        Thread.sleep(300);
        DvsdkHost.runUntil(() -> true);
        assertEquals(5, failing.getRequests("/mobinit.json").size());
        assertEquals(0, finished.get());
        assertFalse(DVSDK.isRunning());
        failing.stop();
    }

    @Test
    public void fiveFailedBootstrapsFallBackToTheStoredOne() throws Exception {
        AtomicInteger finished = new AtomicInteger();
        DVSDKInitCallback callback = initialized(finished);
        DVSDK.init(activity, "key-6", callback);
        DvsdkHost.runUntil(() -> finished.get() == 1);
        DVSDK.stopTracking();
        DvsdkHost.reset();

        StubServer failing = new StubServer(Files.createTempDirectory("empty").toFile(), 0);
        DvsdkHost.pointAt(failing);
        DVSDK.init(activity, "key-6", callback);
        DvsdkHost.runUntil(() -> finished.get() == 2);
        assertEquals(5, failing.getRequests("/mobinit.json").size());
        assertTrue(DVSDK.isRunning());
        failing.stop();
    }

    @Test
    public void requestsThatFailWaitAndGoOutWhenTheServerAnswersAgain() throws Exception {
        AtomicInteger finished = new AtomicInteger();
        DVSDKInitCallback callback = initialized(finished);
        DVSDK.init(activity, "key-7", callback);
        DvsdkHost.runUntil(() -> finished.get() == 1);
        int port = server.getPort();
        server.stop();

        FrameLayout adView = new FrameLayout(activity);
        adView.addView(new WebView(activity), new FrameLayout.LayoutParams(300, 250));
        activity.setContentView(adView, new ViewGroup.LayoutParams(300, 250));
        DVSDK.startMeasuringAd(activity, adView);
        DvsdkHost.runUntil(() -> true);
        Thread.sleep(500);
        DvsdkHost.runUntil(() -> true);

        server = new StubServer(DvsdkHost.SERVER_FILES, port);
        DvsdkHost.sendSystemBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        DvsdkHost.runUntil(() -> !server.getRequests("/mobVisit.json").isEmpty() && measured("ismms="));
    }

    @Test
    public void theVisitCarriesTheWindowUrlAsOneParameter() throws Exception {
        RequestUrlBuilderImpl builder = new RequestUrlBuilderImpl(activity);
        org.json.JSONObject bootstrap = new org.json.JSONObject(new String(Files.readAllBytes(
                new java.io.File(DvsdkHost.SERVER_FILES, "mobinit.json").toPath()), "UTF-8"));
        builder.setBootstrapData(new BootstrapData(bootstrap.put("a", "tps.example").put("sessid", "s-1")));
        android.net.Uri visit = android.net.Uri.parse(builder.buildVisitUrl("key-8",
                "https://news.example/story?id=5&ref=home", "Main", 1, true, 0, 0, null, null));
        assertEquals("https://news.example/story?id=5&ref=home", visit.getQueryParameter("awvu"));
        assertFalse(visit.getQueryParameterNames().contains("ref"));
    }
}
