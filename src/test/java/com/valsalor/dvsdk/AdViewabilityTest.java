package com.valsalor.dvsdk;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garrotor.advert.AdHost;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.AdView;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.configuration.ConfigFixture;
import com.garrotor.advert.internal.AdWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The ad SDK's web views start and stop this measurement SDK as the viewability configuration
 * says.
 */
@RunWith(RobolectricTestRunner.class)
public class AdViewabilityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        AdHost.reset();
        server = AdHost.startServer();
        DvsdkHost.pointAt(server);
    }

    @After
    public void tearDown() throws Exception {
        DVSDK.stopTracking();
        DvsdkHost.reset();
        server.stop();
    }

    private AdWebView showBanner() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AdView adView = new AdView(activity);
        adView.setAdKeyword("banner-home");
        activity.setContentView(adView);
        adView.requestAd(new AdRequest());
        AdHost.runUntil(() -> adView.getWebView() != null);
        return adView.getWebView();
    }

    @Test
    public void theAdWebViewIsMeasuredWhileItLives() throws Exception {
        AdHost.setStatic(VerveAdSDK.class, "configuration",
                ConfigFixture.configuration("viewability_config", "dv=1, ias=1, dv_api_key=DvKey42"));
        AdWebView webView = showBanner();
        DvsdkHost.runUntil(() -> !server.getRequests("/mobVisit.json").isEmpty());
        assertTrue(server.getRequests("/mobinit.json").get(0).contains("apikey=DvKey42"));
        assertTrue(DVSDK.isRunning());
        assertTrue(webView.isIasInitialized());

        webView.destroy();
        DvsdkHost.runUntil(() -> {
            for (String request : server.getRequests("/event.gif")) {
                if (request.contains("isbxdms=")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void withoutDvInTheConfigurationNothingIsMeasured() throws Exception {
        AdHost.setStatic(VerveAdSDK.class, "configuration", ConfigFixture.configuration("viewability_config", "dv=0, ias=0"));
        AdWebView webView = showBanner();
        DvsdkHost.runUntil(() -> true);
        assertTrue(server.getRequests("/mobinit.json").isEmpty());
        assertTrue(!webView.isIasInitialized() && !DVSDK.isRunning());
    }
}
