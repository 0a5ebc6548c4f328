package com.valsalor.dvsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DVSDKVideoTest {

    private StubServer server;
    private Activity activity;
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private final DVCallback callback = new DVCallback() {
        @Override
        public void onAdVideoImpression(String adId) {
            calls.add("impression " + adId);
        }

        @Override
        public void onAdVideoMeasured(String adId) {
            calls.add("measured " + adId);
        }

        @Override
        public void onAdVideoViewed(String adId) {
            calls.add("viewed " + adId);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = DvsdkHost.startServer(DvsdkHost.filesInMode("3"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicInteger finished = new AtomicInteger();
        DVSDKInitCallback initCallback = new DVSDKInitCallback() {
            @Override
            public void initFinished() {
                finished.incrementAndGet();
            }
        };
        DVSDK.init(activity, "video-key", initCallback);
        DvsdkHost.runUntil(() -> finished.get() == 1);
    }

    @After
    public void tearDown() throws Exception {
        DVSDK.stopTracking();
        DvsdkHost.reset();
        server.stop();
    }

    private boolean sent(String parameter) {
        for (String request : server.getRequests("/event.gif")) {
            if (request.contains(parameter)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void videoAdEventsGoOutWithTheirVastParameters() throws Exception {
        View player = new FrameLayout(activity);
        activity.setContentView(player, new ViewGroup.LayoutParams(320, 180));
        ((ShadowViewRootImpl) Shadow.extract(player.getViewRootImpl())).callWindowFocusChanged(true);

        DVSDK.adLoaded(callback, player, new FileInputStream("src/test/resources/vast.xml"), "ad-1");
        DvsdkHost.runUntil(() -> calls.contains("impression ad-1"));
        String visit = server.getRequests("/mobVisit.json").get(0);
        assertTrue(visit, visit.contains("ctx=11&cmp=22"));

        DVSDK.adStarted(player, "ad-1");
        DvsdkHost.runUntil(() -> calls.contains("viewed ad-1") && sent("ismms="));
        assertTrue(calls.contains("measured ad-1"));

        DVSDK.adPaused("ad-1");
        DvsdkHost.runUntil(() -> sent("evt=pause"));
        DVSDK.adResumed(player, "ad-1");
        DVSDK.adMute("ad-1");
        DvsdkHost.runUntil(() -> sent("evt=mute"));

        DVSDK.adVideoFirstQuartile("ad-1");
        DVSDK.adVideoMidpoint("ad-1");
        DVSDK.adVideoThirdQuartile("ad-1");
        DvsdkHost.runUntil(() -> sent("q1ad=") && sent("evt=q1") && sent("q2ad=") && sent("q3ad="));

        Hashtable<String, String> data = new Hashtable<>();
        data.put("player", "fullscreen");
        DVSDK.adVideoEvent("playerExpand", data, "ad-1");
        DvsdkHost.runUntil(() -> sent("&player=fullscreen"));
        int measuredBefore = server.getRequests("/event.gif").size();
        DVSDK.adVideoComplete("ad-1");
        DvsdkHost.runUntil(() -> sent("q4ad=") && sent("evt=q4"));
        assertTrue(server.getRequests("/event.gif").size() > measuredBefore);

        // the flow is gone after complete: a later quartile sends nothing
        int before = server.getRequests("/event.gif").size();
        DVSDK.adVideoFirstQuartile("ad-1");
        DvsdkHost.runUntil(() -> true);
        assertEquals(before, server.getRequests("/event.gif").size());
    }
}
