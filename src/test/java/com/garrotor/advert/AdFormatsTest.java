package com.garrotor.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.garrotor.advert.internal.AdActivity;
import com.garrotor.advert.internal.AdWebView;
import com.garrotor.advert.internal.CloseControl;
import com.garrotor.advert.internal.GlobalState;
import com.garrotor.advert.internal.VerveWebViewInternal;
import com.garrotor.advert.internal.webvideo.VideoWebChromeClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdFormatsTest {

    private StubServer server;
    private Activity activity;
    private final List<String> heard = new ArrayList<>();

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

    /** The activity the SDK started, made as the system would. */
    private static ActivityController<AdActivity> startedAdActivity(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AdActivity.class, intent).setup();
    }

    private AdView banner() throws Exception {
        AdView adView = new AdView(activity);
        adView.setAdKeyword("banner-home");
        adView.setMraidListener(new MRAIDListener() {
            @Override
            public void onStateChange(MRAIDState state) {
                heard.add(state.name());
            }

            @Override
            public void onClose(MRAIDState state) {
                heard.add("close " + state.name());
            }
        });
        activity.setContentView(adView);
        adView.requestAd(new AdRequest());
        AdHost.runUntil(() -> adView.getWebView() != null);
        shadowOf(adView.getWebView()).getWebViewClient().onPageFinished(adView.getWebView(), "about:blank");
        return adView;
    }

    @Test
    public void anInterstitialIsRequestedShownFullScreenAndClosed() throws Exception {
        InterstitialAd interstitial = new InterstitialAd(activity);
        interstitial.setAdKeyword("interstitial-home");
        interstitial.setInterstitialAdSize(FullscreenAdSize.PHONE);
        interstitial.setInterstitialAdListener(new InterstitialAdListener() {
            @Override
            public void onAdReady() {
                heard.add("ready");
            }

            @Override
            public void onAdFailed(AdError error) {
                heard.add("failed");
            }

            @Override
            public void onNoAdReturned() {
                heard.add("none");
            }

            @Override
            public void onAdClosed() {
                heard.add("closed");
            }
        });
        interstitial.requestAd(new AdRequest());
        Field field = InterstitialAd.class.getDeclaredField("adView");
        field.setAccessible(true);
        AdView adView = (AdView) field.get(interstitial);
        AdHost.runUntil(() -> adView.getWebView() != null);
        assertFalse(interstitial.isAdReady());
        AdWebView webView = adView.getWebView();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        assertEquals("[ready]", heard.toString());
        assertTrue(server.getRequests("/ad").get(0).contains("placement=interstitial-home"));

        interstitial.display();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("'interstitial'"));

        AdHost.callJs(webView, "inova_android_mraid", "close");
        assertFalse(dialog.isShowing());
        assertEquals("[ready, closed]", heard.toString());
        assertFalse(interstitial.isAdReady());
    }

    @Test
    public void anExpandedAdShowsWithItsCloseControlAndBackClosesIt() throws Exception {
        AdView adView = banner();
        AdWebView webView = adView.getWebView();

        AdHost.callJs(webView, "inova_android_mraid", "expand", "");
        assertEquals("EXPANDED", heard.get(heard.size() - 1));
        ActivityController<AdActivity> expanded = startedAdActivity(activity);
        assertTrue(GlobalState.isAdExpanded());
        assertTrue(webView.getParent() != adView);
        ViewGroup container = (ViewGroup) webView.getParent();
        boolean closeControl = false;
        for (int i = 0; i < container.getChildCount(); i++) {
            closeControl |= container.getChildAt(i) instanceof CloseControl;
        }
        assertTrue(closeControl);

        expanded.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(expanded.get().isFinishing());
        assertEquals(adView, webView.getParent());
        assertFalse(GlobalState.isAdExpanded());
        assertEquals("close DEFAULT", heard.get(heard.size() - 1));
    }

    @Test
    public void anAdExpandedToAPageHandsSmsAndTelLinksToTheirApps() throws Exception {
        AdView adView = banner();
        AdHost.callJs(adView.getWebView(), "inova_android_mraid", "expand", server.getUrl() + "/missing-page");
        ActivityController<AdActivity> expanded = startedAdActivity(activity);
        WebView page = findWebView(expanded.get().getWindow().getDecorView());
        assertNotNull(page);
        AdHost.runUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null
                && shadowOf(page).getLastLoadDataWithBaseURL().data.contains("missing-page"));

        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "sms:5551234"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(expanded.get()).getNextStartedActivity().getAction());
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:5551234"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(expanded.get()).getNextStartedActivity().getAction());
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aWebVideoGoesFullScreenAndBack() throws Exception {
        AdView adView = banner();
        AdWebView webView = adView.getWebView();
        VideoWebChromeClient chrome = (VideoWebChromeClient) shadowOf(webView).getWebChromeClient();
        View video = new View(activity);
        List<String> hidden = new ArrayList<>();

        chrome.onShowCustomView(video, () -> hidden.add("hidden"));
        assertTrue(chrome.isInFullscreenVideoMode());
        ActivityController<AdActivity> fullscreen = startedAdActivity(activity);
        assertTrue(video.getParent() != null && fullscreen.get().getWindow().getDecorView() == video.getRootView());

        chrome.onHideCustomView();
        assertFalse(chrome.isInFullscreenVideoMode());
        assertEquals("[hidden]", hidden.toString());
        assertTrue(fullscreen.get().isFinishing());
        assertTrue(video.getParent() == null);
    }

    @Test
    public void anArticleGetsItsInlineAdPlacedWhereThePageReportsIt() throws Exception {
        VerveWebView article = new VerveWebView(activity);
        activity.setContentView(article);
        VerveWebViewInternal page = article.getWebView();
        StringBuilder html = new StringBuilder("<html><head></head><body>");
        for (int i = 0; i < 10; i++) {
            html.append("<p>Paragraph ").append(i).append(" of the forecast story.</p>");
        }
        page.loadDataWithBaseURL(null, html.append("</body></html>").toString(), "text/html", "UTF-8", null);

        String loaded = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(loaded.contains("vrv-inline-ad") && loaded.indexOf("vrv-inline-ad") > loaded.indexOf("Paragraph 4"));
        assertTrue(loaded.contains("v2_detect_ad_pos_script_internal.js") && loaded.contains("bodyOnLoad(true)"));

        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        AdHost.runUntil(() -> page.getInlineAdView() != null && page.getInlineAdView().getWebView() != null);
        String sent = server.getRequests("/ad").get(0);
        assertTrue(sent, sent.contains("placement=adsdkexample") && sent.contains("w=300") && sent.contains("h=250"));
        assertEquals(page.getParent(), page.getInlineAdPlaceholder().getParent());
        // the ad asks for its size before it is shown: the answer comes at once
        android.webkit.WebView inlineAd = page.getInlineAdView().getWebView();
        AdHost.callJs(inlineAd, "inova_android_vrvsdk", "requestNewBounds", "{\"x\":0,\"y\":0,\"width\":300,\"height\":100}", "{}", "cb-1");
        String reply = String.valueOf(shadowOf(inlineAd).getLastLoadedUrl());
        assertTrue(reply, reply.contains("executeRequestNewBoundsCallback(true") && reply.contains("'cb-1'"));

        AdHost.callJs(page, "MiddleAdAndroidBridge", "onImageSizeKnown", "{\"top\":400,\"bottom\":650,\"left\":10,\"right\":310}");
        float density = activity.getResources().getDisplayMetrics().density;
        AdHost.runUntil(() -> page.getInlineAdPlaceholder().getY() == 400 * density);
        assertEquals(10 * density, page.getInlineAdPlaceholder().getX(), 0.5f);
    }
}
