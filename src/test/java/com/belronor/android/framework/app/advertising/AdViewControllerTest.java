package com.belronor.android.framework.app.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.belronor.android.framework.app.settings.ui.WSIAppUiSettings;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.MasterActivity;
import com.garrotor.advert.AdHost;
import com.garrotor.advert.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * The screens' ad slots: home serves its configured ads through the ad SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class AdViewControllerTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        AdHost.reset();
        server = AdHost.startServer();
        AdHost.app().getSharedPreferences("WSIAppUiSettings", 0).edit().putBoolean("first_user_experience_passed", true).commit();
        AdHost.app().getSharedPreferences("VerveAdSDK.Settings", 0).edit().putBoolean("on", true).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void configure(String homeAds) {
        AdHost.app().getSharedPreferences("WSIAppAdvertisingSettings", 0).edit()
                .putString("advertising", "{\"HOME\": " + homeAds + "}").commit();
    }

    private static ViewGroup holder(MasterActivity activity) {
        return activity.findViewById(R.id.home_ad_holder);
    }

    @Test
    public void homeShowsItsBannerFromTheAdSdkAndFollowsTheScreen() throws Exception {
        ActivityController<MasterActivity> controller = Robolectric.buildActivity(MasterActivity.class,
                new Intent(AdHost.app(), MasterActivity.class)).setup();
        MasterActivity activity = controller.get();
        AdHost.runUntil(() -> holder(activity).getChildCount() == 1);

        String sent = server.getRequests("/ad").get(0);
        assertTrue(sent, sent.contains("placement=weather-home") && sent.contains("w=320") && sent.contains("h=50")
                && sent.contains("category="));
        ViewGroup holder = holder(activity);
        AdView adView = (AdView) holder.getChildAt(0);
        controller.pause();
        assertTrue(adView.getWebView().isPaused());
        controller.resume();
        assertTrue(!adView.getWebView().isPaused());

        controller.pause().stop().destroy();
        assertEquals(0, holder.getChildCount());
    }

    @Test
    public void anAdThatIsNotServedOrRefusedFallsBackToTheNext() throws Exception {
        configure("[{\"provider\": \"unknown\", \"id\": \"x\"}, {\"provider\": \"verve\", \"id\": \"\"},"
                + " {\"provider\": \"verve\", \"id\": \"weather-home\", \"size\": \"large\"},"
                + " {\"provider\": \"verve\", \"id\": \"nothing-here\"}, {\"provider\": \"verve\", \"id\": \"weather-home\"}]");
        MasterActivity activity = Robolectric.buildActivity(MasterActivity.class).setup().get();
        AdHost.runUntil(() -> holder(activity).getChildCount() == 1);
        assertEquals(2, server.getRequests("/ad").size());
        assertTrue(server.getRequests("/ad").get(1).contains("placement=weather-home"));
    }

    @Test
    public void dfpMediatesToTheAdSdkWithItsExtras() throws Exception {
        configure("[{\"provider\": \"dfp\", \"id\": \"/1234/weather/home\", \"params\": {\"vervePartnerKeyword\": \"banner-home\"}}]");
        MasterActivity activity = Robolectric.buildActivity(MasterActivity.class).setup().get();
        AdHost.runUntil(() -> holder(activity).getChildCount() == 1);

        ViewGroup publisherView = (ViewGroup) holder(activity).getChildAt(0);
        assertTrue(publisherView instanceof com.google.android.gms.ads.doubleclick.PublisherAdView);
        assertTrue(publisherView.getChildAt(0) instanceof AdView);
        String sent = server.getRequests("/ad").get(0);
        assertTrue(sent, sent.contains("placement=banner-home"));
    }

    @Test
    public void adMobShowsItsAdAndRevealTargetingGoesIntoTheRequest() throws Exception {
        AdHost.app().getSharedPreferences("WSIAppAdvertisingSettings", 0).edit().putString("advertising",
                "{\"HOME\": [{\"provider\": \"admob\", \"id\": \"ca-app-pub-1/home\"}], \"targeting\": [{\"type\": \"Reveal\", \"key\": \"rk-1\"}]}").commit();
        MasterActivity activity = Robolectric.buildActivity(MasterActivity.class).setup().get();
        AdHost.runUntil(() -> holder(activity).getChildCount() == 1);
        assertTrue(holder(activity).getChildAt(0) instanceof com.google.android.gms.ads.AdView);

        com.belronor.android.framework.app.advertising.targeting.AdTargetingManager targeting =
                new com.belronor.android.framework.app.advertising.targeting.AdTargetingManager(
                        (com.belronor.android.framework.app.WSIApp) AdHost.app());
        android.os.Bundle request = new android.os.Bundle();
        targeting.addTargeting(null, request);
        assertTrue(request.containsKey("reveal"));
        assertTrue(targeting.hasAdTargeting(null));
    }

    @Test
    public void dtbBidsThenDfpServesAndMillennialServesInline() throws Exception {
        configure("[{\"provider\": \"dtb\", \"id\": \"/1234/weather/home\", \"params\": {\"ApplicationId\": \"amzn-app\", \"slotUUID\": \"slot-9\"}}]");
        ActivityController<MasterActivity> controller = Robolectric.buildActivity(MasterActivity.class).setup();
        MasterActivity activity = controller.get();
        AdHost.runUntil(() -> holder(activity).getChildCount() == 1);
        ViewGroup publisherView = (ViewGroup) holder(activity).getChildAt(0);
        assertTrue(publisherView instanceof com.google.android.gms.ads.doubleclick.PublisherAdView);
        assertEquals(1, publisherView.getChildCount());
        controller.pause().stop().destroy();
        assertEquals(0, publisherView.getChildCount());

        configure("[{\"provider\": \"millennial\", \"id\": \"mm-home\", \"size\": \"w300_h250\"}]");
        MasterActivity second = Robolectric.buildActivity(MasterActivity.class).setup().get();
        AdHost.runUntil(() -> holder(second).getChildCount() == 1);
        assertTrue(((android.widget.TextView) holder(second).getChildAt(0)).getText().toString().contains("mm-home"));
    }
}
