package com.garrotor.advert.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.garrotor.advert.AdHost;
import com.garrotor.advert.AdView;
import com.garrotor.advert.Category;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The DFP banner adapter, as the ad network creates and calls it with the app's extras.
 */
@RunWith(RobolectricTestRunner.class)
public class MediationTest {

    private StubServer server;
    private final List<String> heard = new ArrayList<>();
    private final CustomEventBannerListener listener = new CustomEventBannerListener() {
        @Override
        public void onAdLoaded(View view) {
            heard.add(view instanceof AdView ? "loaded" : "loaded other");
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            heard.add("failed " + errorCode);
        }

        @Override
        public void onAdClicked() {
            heard.add("clicked");
        }

        @Override
        public void onAdOpened() {
        }

        @Override
        public void onAdClosed() {
        }

        @Override
        public void onAdLeftApplication() {
        }
    };

    @Before
    public void setUp() throws Exception {
        AdHost.reset();
        server = AdHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void requestBanner(String serverParameter, Bundle extras) throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        new VWDFPCustomEventBanner_Android().requestBannerAd(activity, listener, serverParameter, new AdSize(320, 50), null, extras);
        AdHost.runUntil(() -> true);
    }

    @Test
    public void theBannerAdapterLoadsTheAdOfTheExtrasKeyword() throws Exception {
        AdHost.app().getSharedPreferences("VerveAdSDK.Settings", 0).edit().putBoolean("on", true).commit();
        DFPExtras extras = new DFPExtras();
        extras.setPartnerKeyword("banner-home");
        extras.setCategory(Category.WEATHER);
        requestBanner(null, extras.toBundle());
        AdHost.runUntil(() -> !heard.isEmpty());

        assertEquals("[loaded]", heard.toString());
        String sent = server.getRequests("/ad").get(0);
        assertTrue(sent, sent.contains("placement=banner-home") && sent.contains("w=320"));

        heard.clear();
        requestBanner("nothing-here", extras.toBundle());
        AdHost.runUntil(() -> !heard.isEmpty());
        assertEquals("[failed " + com.google.android.gms.ads.AdRequest.ERROR_CODE_NO_FILL + "]", heard.toString());
    }

    @Test
    public void nothingIsRequestedWhileTheSdkIsOff() throws Exception {
        DFPExtras extras = new DFPExtras();
        extras.setPartnerKeyword("banner-home");
        requestBanner(null, extras.toBundle());
        Thread.sleep(200);
        AdHost.runUntil(() -> true);
        assertTrue(server.getRequests("/ad").isEmpty() && heard.isEmpty());
    }

    @Test
    public void theMoPubAdapterFallsBackToTheAppsKeywordWhenTheServerGivesNone() throws Exception {
        AdHost.app().getSharedPreferences("VerveAdSDK.Settings", 0).edit().putBoolean("on", true).commit();
        AdHost.app().getSharedPreferences("VerveSupportSettings.SupportSettings", 0).edit()
                .putString("verve_sdk_partner_keyword", "banner-home").commit();
        java.util.Map<String, String> serverExtras = new java.util.HashMap<>();
        serverExtras.put("ad_width", "320");
        serverExtras.put("ad_height", "50");
        new VWMoPubCustomEventBanner_Android().loadBanner(Robolectric.setupActivity(Activity.class),
                new com.mopub.mobileads.CustomEventBanner.CustomEventBannerListener() {
                    @Override
                    public void onBannerLoaded(View bannerView) {
                        heard.add("loaded");
                    }

                    @Override
                    public void onBannerFailed(com.mopub.mobileads.MoPubErrorCode errorCode) {
                        heard.add("failed " + errorCode);
                    }

                    @Override
                    public void onBannerClicked() {
                    }

                    @Override
                    public void onLeaveApplication() {
                    }
                }, null, serverExtras);
        AdHost.runUntil(() -> !heard.isEmpty());
        assertEquals("[loaded]", heard.toString());
        assertTrue(server.getRequests("/ad").get(0).contains("placement=banner-home"));
    }
}
