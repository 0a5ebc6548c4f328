package com.garrotor.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.webkit.WebView;

import com.garrotor.advert.configuration.ConfigFixture;
import com.garrotor.advert.internal.AdWebView;
import com.garrotor.advert.location.LocationProxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

    private StubServer server;
    private Activity activity;
    private final List<String> heard = new ArrayList<>();
    private AdError error;
    private String requestId;

    private final AdListener listener = new AdListener() {
        @Override
        public void onAdError(AdError e) {
            error = e;
            heard.add("error");
        }

        @Override
        public void onNoAdReturned(AdResponse response) {
            heard.add("none");
        }

        @Override
        public void onAdLoaded(AdResponse response) {
            requestId = response.getAdTrackParams().get("r");
            heard.add("loaded " + response.getWidth() + "x" + response.getHeight());
        }

        @Override
        public void onAdPageFinished() {
            heard.add("finished");
        }
    };

    @Before
    public void setUp() throws Exception {
        AdHost.reset();
        server = AdHost.startServer();
        activity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AdView request(String keyword) throws Exception {
        AdView adView = new AdView(activity);
        adView.setAdKeyword(keyword);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdListener(listener);
        activity.setContentView(adView);
        AdRequest request = new AdRequest();
        request.setCategory(Category.WEATHER);
        adView.requestAd(request);
        AdHost.runUntil(() -> !heard.isEmpty());
        return adView;
    }

    @Test
    public void aBannerIsRequestedShownAndItsPageFinishes() throws Exception {
        AdView adView = request("banner-home");

        String sent = server.getRequests("/ad").get(0);
        assertTrue(sent, sent.contains("placement=banner-home") && sent.contains("w=320") && sent.contains("h=50")
                && sent.contains("category=") && sent.contains("appid=com.belronor.android.weather") && sent.contains("ui="));
        assertEquals("loaded 320x50", heard.get(0));

        AdWebView webView = adView.getWebView();
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertTrue(page.data.contains("Sunny weekend offer"));
        assertTrue(page.data.contains("window.mraid") && page.data.contains("window.vrvsdk"));

        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        assertEquals("finished", heard.get(1));
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("mraid.fireReadyEvent()"));

        // the shown ad's tracking beacon: its request id with the kept device id
        AdHost.runUntil(() -> !server.getRequests("/beacon").isEmpty());
        String deviceId = AdHost.app().getSharedPreferences("verveapi", 0).getString("g_id", null);
        String beacon = server.getRequests("/beacon").get(0);
        assertTrue(beacon, beacon.contains("appver=1.0") && requestId != null && beacon.contains("t=" + requestId) && deviceId != null && beacon.contains("ui=" + deviceId));
        assertEquals(1, server.getRequests("/beacon").size());
    }

    @Test
    public void thePageGetsTheLocationTheAdWasRequestedWithOrAnError() throws Exception {
        AdWebView webView = request("banner-home").getWebView();
        AdHost.callJs(webView, "inova_android_vrvsdk", "userLocation", "c1");
        String reply = shadowOf(webView).getLastLoadedUrl();
        assertTrue(reply, reply.contains("No location available") && reply.contains("'c1'"));

        Location fix = new Location("gps");
        fix.setLatitude(40.7);
        fix.setLongitude(-74.0);
        fix.setAccuracy(12.5f);
        new LocationProxy(AdHost.app(), ConfigFixture.configuration().getLocationConfig(), 0.2f).onLocationUpdated(fix, true, null);
        heard.clear();
        webView = request("banner-home").getWebView();
        AdHost.callJs(webView, "inova_android_vrvsdk", "userLocation", "c2");
        reply = shadowOf(webView).getLastLoadedUrl();
        assertTrue(reply, reply.contains("\"success\":true") && reply.contains("\"latitude\":40.7") && reply.contains("\"accuracy\":12.5"));
    }

    @Test
    public void noAdAndNoServerAreReported() throws Exception {
        request("nothing-here");
        assertEquals("none", heard.get(0));

        heard.clear();
        server.stop();
        request("banner-home");
        assertEquals("error", heard.get(0));
        assertEquals(AdError.Error.NETWORK_ERROR, error.getError());
    }

    @Test
    public void aClickGoesToTheAppsListenerOrTheBrowser() throws Exception {
        AdView adView = request("banner-home");
        AdWebView webView = adView.getWebView();
        List<Uri> clicked = new ArrayList<>();
        adView.setAdClickedListener((ad, uri) -> clicked.add(uri) && false);
        List<String> left = new ArrayList<>();
        adView.setOnLeaveAppListener(() -> left.add("left"));

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://shop.example/offer"));
        assertEquals("https://shop.example/offer", clicked.get(0).toString());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(1, left.size());
    }

    @Test
    public void theAdsCommandsAreAnsweredThroughItsCallbacks() throws Exception {
        AdView adView = request("banner-home");
        AdWebView webView = adView.getWebView();

        AdHost.callJs(webView, "inova_android_vrvsdk", "getMediaPlaybackRequiresUserAction", "cb-1");
        assertTrue(shadowOf(webView).getLastLoadedUrl(), shadowOf(webView).getLastLoadedUrl().contains("'cb-1'"));

        AdHost.callJs(webView, "inova_android_vrvsdk", "setTouchIgnoreZones", "[{\"x\":0,\"y\":0,\"width\":20,\"height\":20}]", "cb-2");
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("'cb-2'"));

        AdHost.callJs(webView, "inova_android_vrvsdk", "requestNewBounds", "{\"x\":0,\"y\":0,\"width\":320,\"height\":100}", "{}", "cb-3");
        String reply = shadowOf(webView).getLastLoadedUrl();
        assertTrue(reply, reply.contains("executeRequestNewBoundsCallback(false") && reply.contains("'cb-3'"));

        List<String> resized = new ArrayList<>();
        adView.setAdResizeCallback((bounds, animate, handler) -> {
            resized.add(bounds.getWidth() + "x" + bounds.getHeight());
            handler.complete(true, null);
        });
        AdHost.callJs(webView, "inova_android_vrvsdk", "requestNewBounds", "{\"x\":0,\"y\":0,\"width\":320,\"height\":100}", "{}", "cb-4");
        assertEquals("320x100", resized.get(0));
        reply = shadowOf(webView).getLastLoadedUrl();
        assertTrue(reply, reply.contains("executeRequestNewBoundsCallback(true") && reply.contains("'cb-4'"));
        assertNull(error);
    }

    @Test
    public void theOtherCommandsReachTheViewAndTheSystem() throws Exception {
        AdView adView = request("banner-home");
        AdWebView webView = adView.getWebView();

        AdHost.callJs(webView, "inova_android_vrvsdk", "canOpen", "https://shop.example/offer", "c1");
        assertTrue(shadowOf(webView).getLastLoadedUrl(), shadowOf(webView).getLastLoadedUrl().contains("'c1'"));

        AdHost.callJs(webView, "inova_android_vrvsdk", "scheduleLocalNotification", "Storm ahead", "Tue, 15 Nov 2050 08:12:31 GMT", "c2");
        android.app.AlarmManager alarms = AdHost.app().getSystemService(android.app.AlarmManager.class);
        Intent notification = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(LocalNotificationReceiver.class.getName(), notification.getComponent().getClassName());
        assertEquals("Storm ahead", notification.getStringExtra("notifText"));
        AdHost.callJs(webView, "inova_android_vrvsdk", "scheduleLocalNotification", "Storm ahead", "soon", "c3");
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("invalid"));

        AdHost.callJs(webView, "inova_android_vrvsdk", "setWindowTransparent", "c4");
        assertEquals(android.graphics.Color.TRANSPARENT, ((android.graphics.drawable.ColorDrawable) adView.getBackground()).getColor());

        AdHost.callJs(webView, "inova_android_vrvsdk", "getStyling", "c5");
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("'c5'"));
        AdHost.callJs(webView, "inova_android_vrvsdk", "getDeviceAttributes", "c6");
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("'c6'"));

        AdHost.callJs(webView, "inova_android_vrvsdk", "sendScrollDataEvent", "c8");
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("No last scroll state"));
        android.widget.ScrollView scroller = new android.widget.ScrollView(activity);
        adView.setViewInteraction(scroller);
        // the view tree tells its scroll listeners, as after a scroll
        Method dispatch = android.view.ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(scroller.getViewTreeObserver());
        AdHost.callJs(webView, "inova_android_vrvsdk", "sendScrollDataEvent", "c9");
        assertTrue(shadowOf(webView).getLastLoadedUrl(), !shadowOf(webView).getLastLoadedUrl().contains("No last scroll state"));

        AdHost.callJs(webView, "inova_android_vrvsdk", "share", null, "Look", "https://shop.example/offer", null, "c10");
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
    }

    @Test
    public void aCancelledRequestIsNotReportedAndPauseReachesTheWebView() throws Exception {
        AdView adView = new AdView(activity);
        adView.setAdKeyword("banner-home");
        adView.setAdListener(listener);
        adView.requestAd(new AdRequest());
        adView.cancelAdRequest();
        Thread.sleep(300);
        AdHost.runUntil(() -> true);
        assertTrue(heard.isEmpty());

        adView = request("banner-home");
        adView.pause();
        assertTrue(adView.getWebView().isPaused());
        adView.resume();
        assertTrue(!adView.getWebView().isPaused());
    }

    @Test
    public void responsesErrorsAndBoundsFollowTheirRules() throws Exception {
        AdResponse response = new AdResponse();
        java.net.URLConnection xml = new java.net.URLConnection(null) {
            @Override
            public void connect() {
            }

            @Override
            public java.io.InputStream getInputStream() {
                return new java.io.ByteArrayInputStream("<ads><ad width=\"300\" height=\"250\">&lt;b&gt;Hi&lt;/b&gt;</ad><ad width=\"1\" height=\"1\">x</ad></ads>".getBytes());
            }
        };
        response.parse(xml);
        assertEquals("<b>Hi</b>", response.getMarkup());
        assertEquals(300, response.getWidth());
        assertTrue(!response.isEmpty());

        assertEquals(com.google.android.gms.ads.doubleclick.PublisherAdRequest.ERROR_CODE_NETWORK_ERROR,
                com.garrotor.advert.internal.Utils.getDfpError(new AdError(AdError.Error.NETWORK_ERROR, null)));
        assertEquals(com.google.android.gms.ads.doubleclick.PublisherAdRequest.ERROR_CODE_INVALID_REQUEST,
                com.garrotor.advert.internal.Utils.getDfpError(new AdError(AdError.Error.INVALID_REQUEST, null)));

        AdView adView = request("banner-home");
        new AdBoundsApplier().applyBounds(activity, adView, new com.garrotor.advert.internal.vrvtypes.ResizeBounds(0, 0, 300, 100), false);
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals((int) (100 * density), adView.getLayoutParams().height, 1);
    }
}
