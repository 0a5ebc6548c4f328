package com.belronor.android.weather.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.belronor.android.framework.radar.RadarStatusManager;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.fragment.HomeFragment;
import com.garrotor.advert.AdHost;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.valsalor.dvsdk.utils.RequestUrlBuilderImpl;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * Starts the app as the host would: starts the stand-in server on the files under
 * src/test/resources/server and points the app's settings at it, runs MasterActivity (and the
 * services the app starts) until home's feed and ad are in, prints the texts its window shows and
 * writes target/screen.png. Run with: mvn -q test -Dtest=StartApp [-Dscreen=DESTINATION]
 * [-DfirstRunPassed=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the stand-in server, with the ad SDK's Admin_ endpoints pointed at it
        StubServer server = AdHost.startServer();
        try {
            pointAt(app, server.getUrl());
            Intent intent = new Intent(app, MasterActivity.class);
            if (System.getProperty("screen") != null) {
                intent.putExtra(MasterActivity.EXTRA_SCREEN, System.getProperty("screen"));
            }
            if (Boolean.getBoolean("firstRunPassed")) {
                app.getSharedPreferences("WSIAppUiSettings", 0).edit()
                        .putBoolean("first_user_experience_passed", true).commit();
            }
            MasterActivity activity = Robolectric.buildActivity(MasterActivity.class, intent).setup().get();
            ServiceController<VerveSupportService> supportService = null;
            long end = System.currentTimeMillis() + 15000;
            do {
                // the system hands the ad SDK's support service the intents the app started it with
                Intent started;
                while ((started = shadowOf(app).getNextStartedService()) != null) {
                    if (started.getComponent().getClassName().equals(VerveSupportService.class.getName())) {
                        if (supportService == null) {
                            supportService = Robolectric.buildService(VerveSupportService.class).create();
                        }
                        supportService.withIntent(started).startCommand(0, 1);
                    }
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            } while (System.currentTimeMillis() < end && !homeIsIn(activity, server));
            System.out.println("The stand-in server was asked for: " + server.getRequests("/"));
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            server.stop();
        }
    }

    /** The other settings the README names, each pointing its code at the stand-in server. */
    private static void pointAt(Application app, String url) {
        app.getSharedPreferences(HomeFragment.PREFS_HEADLINES, 0).edit()
                .putString(HomeFragment.KEY_FEED_URL, url + "/feeds/headlines.xml")
                .putString(HomeFragment.KEY_AD_TAG_URL, url + "/feeds/preroll.xml").commit();
        app.getSharedPreferences(RadarStatusManager.INTENT_RADAR_STATUS, 0).edit()
                .putString(RadarStatusManager.PREF_KEY_STATUS_URL, url + "/201303/%s/%s/radarinfo/status").commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ELNOTEC_CLOUD_URL", url).commit();
        app.getSharedPreferences("dvSettings", 0).edit()
                .putString(RequestUrlBuilderImpl.BOOTSTRAP_URL_KEY, url + "/mobinit.json").commit();
    }

    /** Home's headlines and ad are in and the ad SDK asked for its configuration (or home is not shown). */
    private static boolean homeIsIn(MasterActivity activity, StubServer server) {
        ViewPager pager = activity.findViewById(R.id.home_headlines_pager);
        ViewGroup ad = activity.findViewById(R.id.home_ad_holder);
        return pager == null || (pager.getAdapter() != null && pager.getAdapter().getCount() > 0
                && !server.getRequests("/ad").isEmpty() && ad.getChildCount() > 0
                && !server.getRequests("/config").isEmpty());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
