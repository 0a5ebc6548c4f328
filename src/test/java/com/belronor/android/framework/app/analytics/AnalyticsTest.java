package com.belronor.android.framework.app.analytics;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.adobe.mobile.Config;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.MasterActivity;
import com.belronor.android.weather.ui.fragment.HomeFragment;
import com.garrotor.advert.AdHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AdHost.startServer();
        AdHost.app().getSharedPreferences("WSIAppUiSettings", 0).edit().putBoolean("first_user_experience_passed", true).commit();
        // Adobe's own debug log shows each hit it queues
        Config.setDebugLogging(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The hits Adobe queued so far, as their query strings. */
    public static List<String> hits() {
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ADBMobile")) {
            if (item.msg.contains("Analytics - Request Queued")) {
                hits.add(item.msg);
            }
        }
        return hits;
    }

    public static boolean hasHit(String... parts) {
        for (String hit : hits()) {
            boolean all = hit.contains("appname=Weather") && hit.contains("version=1.0") && hit.contains("region=");
            for (String part : parts) {
                all &= hit.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pagesAdEventsAndOpenedHeadlinesGoToAdobeWithTheAppsCommonValues() throws Exception {
        AdHost.app().getSharedPreferences("WSIAppAdvertisingSettings", 0).edit()
                .putString("advertising", "{\"HOME\": [{\"provider\": \"admob\", \"id\": \"ca-app-pub-1/home\"}]}").commit();
        AdHost.app().getSharedPreferences(HomeFragment.PREFS_HEADLINES, Context.MODE_PRIVATE).edit()
                .putString(HomeFragment.KEY_FEED_URL, server.getUrl() + "/feeds/headlines.xml").commit();
        MasterActivity activity = Robolectric.buildActivity(MasterActivity.class).setup().get();
        AdHost.runUntil(() -> hasHit("pageName=HOME"));
        AdHost.runUntil(() -> hasHit("action=" + AnalyticEvent.AD_SERVED.getAnalyticTag(), "ca-app-pub-1%2Fhome"));

        ViewPager pager = activity.findViewById(R.id.home_headlines_pager);
        AdHost.runUntil(() -> pager.getAdapter() != null);
        View playlistCard = pager.getChildAt(0);
        playlistCard.performClick();
        AdHost.runUntil(() -> hasHit("Action=WebView", "Title=Radar%20playlist", "playlist.xml"));
        AdHost.runUntil(() -> hasHit("pageName=MULTI_GRAPHIC_HEADLINE"));
        assertTrue(hits().size() >= 4);
    }
}
