package com.belronor.android.weather.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.settings.ui.WSIAppUiSettings;
import com.belronor.android.framework.app.ui.navigation.Navigator;
import com.belronor.android.framework.utils.DateFormatHeadlineUtil;
import com.belronor.android.framework.utils.DestinationEndPoint;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.fragment.HomeFragment;
import com.belronor.android.weather.ui.videoplayer.AutoplayView;
import com.belronor.android.weather.ui.videoplayer.WSIVideoPlayerTextureView;
import com.belronor.android.weather.ui.videoplayer.torolib.ExoMediaPlayer;
import com.adobe.mobile.Config;
import com.belronor.android.framework.app.analytics.AnalyticsTest;
import com.garrotor.advert.AdHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

// native graphics, so that text is laid out in lines as on a device
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class HeadlinesTest {
    private StubServer server;
    private MasterActivity activity;

    private static WSIApp app() {
        return (WSIApp) RuntimeEnvironment.getApplication();
    }

    @Before
    public void setUp() throws Exception {
        server = new StubServer(AdHost.SERVER_FILES, 0);
        // the device's decoder: how long each media lasts (ms) and takes to prepare
        media("ad.mp4", 5000);
        media("storm.mp4", 95000);
        media("loop1.mp4", 3000);
        media("loop2.mp4", 3000);
        media("loop3.mp4", 3000);
        app().getSettingsManager().getSettings(WSIAppUiSettings.class).setFirstUserExperienceFlowPassed();
        // Adobe's own debug log shows each hit it queues
        Config.setDebugLogging(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void media(String name, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(feed(name)), new ShadowMediaPlayer.MediaInfo(durationMs, 100));
    }

    private String feed(String name) {
        return server.getUrl() + "/feeds/" + name;
    }

    /** Home's headlines come from the stand-in's feed, their videos' pre-roll from the ad tag (or none). */
    private void homeFeed(String adTagUrl) {
        app().getSharedPreferences(HomeFragment.PREFS_HEADLINES, Context.MODE_PRIVATE).edit()
                .putString(HomeFragment.KEY_FEED_URL, feed("headlines.xml"))
                .putString(HomeFragment.KEY_AD_TAG_URL, adTagUrl).apply();
    }

    private void start() {
        activity = Robolectric.buildActivity(MasterActivity.class, new Intent(app(), MasterActivity.class)).setup().get();
    }

    private void open(DestinationEndPoint screen, Bundle params) {
        activity.getNavigator().navigateTo(screen, params, Navigator.NavigationAction.OPEN_VIA_PAGE);
        idle(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private WSIVideoPlayerTextureView player(int playerId) {
        return activity.findViewById(playerId).findViewById(R.id.video_player);
    }

    private static String playing(WSIVideoPlayerTextureView player) {
        ExoMediaPlayer media = player.getMediaPlayer();
        return media != null && player.isPlaying() ? media.getUri().getLastPathSegment() : null;
    }

    @Test
    public void homeShowsTheFeedPlaysTheFirstVideoInlineAndATapOpensTheHeadline() throws Exception {
        homeFeed(feed("preroll.xml"));
        start();
        final ViewPager pager = activity.findViewById(R.id.home_headlines_pager);
        waitFor(() -> pager.getAdapter() != null);
        assertEquals(3, pager.getAdapter().getCount());

        AutoplayView autoplay = activity.findViewById(R.id.home_autoplay_card_holder).findViewById(R.id.autoplay_view);
        WSIVideoPlayerTextureView inline = autoplay.findViewById(R.id.video_player);
        // the compositor hands the card its surface: the video plays inline, over its preview
        inline.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 180);
        idle(500);
        assertEquals("storm.mp4", playing(inline));
        assertEquals(View.GONE, autoplay.getPreviewImage().getVisibility());

        // the carousel's first card (the playlist) opens its screen; the inline video stops
        pager.getChildAt(0).performClick();
        idle(0);
        assertEquals(DestinationEndPoint.MULTI_GRAPHIC_HEADLINE, activity.getNavigator().getCurrentDestination());
        assertEquals(null, playing(inline));
    }

    @Test
    public void theInlineVideosScreenStartsWhereTheInlineVideoWas() throws Exception {
        homeFeed(feed("preroll.xml"));
        start();
        waitFor(() -> ((ViewPager) activity.findViewById(R.id.home_headlines_pager)).getAdapter() != null);
        View card = ((android.view.ViewGroup) activity.findViewById(R.id.home_autoplay_card_holder)).getChildAt(0);
        WSIVideoPlayerTextureView inline = card.findViewById(R.id.video_player);
        inline.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 180);
        idle(12400);
        assertEquals("storm.mp4", playing(inline));

        card.performClick();
        idle(0);
        assertEquals(DestinationEndPoint.VIDEO_HEADLINE, activity.getNavigator().getCurrentDestination());
        final WSIVideoPlayerTextureView player = player(R.id.multi_graphic_video_player);
        waitFor(() -> "ad.mp4".equals(playing(player)));
        idle(5500);
        assertEquals("storm.mp4", playing(player));
        assertTrue(String.valueOf(player.getCurrentPosition()), player.getCurrentPosition() >= 12000);
    }

    @Test
    public void aPlaylistLeftBeforeTheAnswerToItsAdRequestHearsNoPlayer() throws Exception {
        homeFeed(null);
        // the playlist's first video can't be played
        ShadowMediaPlayer.addException(DataSource.toDataSource(feed("loop1.mp4")), new java.io.IOException("gone"));
        start();
        final ViewPager pager = activity.findViewById(R.id.home_headlines_pager);
        waitFor(() -> pager.getAdapter() != null);
        pager.getChildAt(0).performClick();
        // one task at a time: the screen opens, its playlist comes in and its (tagless) ad request goes out
        for (int i = 0; i < 500 && !(activity.findViewById(R.id.multi_graphic_headline_view) != null
                && ((ListView) activity.findViewById(R.id.multi_graphic_headline_view)).getAdapter().getCount() > 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // left before the answer to the ad request comes
        activity.onBackPressed();
        Thread.sleep(200);
        idle(1000);
        assertEquals(DestinationEndPoint.HOME, activity.getNavigator().getCurrentDestination());
    }

    @Test
    public void theCarouselTellsAPeriodWithinADayAndLiveVideosOpenTheFullScreenPlayer() throws Exception {
        homeFeed(null);
        start();
        final ViewPager pager = activity.findViewById(R.id.home_headlines_pager);
        waitFor(() -> pager.getAdapter() != null);
        pager.setCurrentItem(2, false);
        idle(0);
        View heat = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView title = pager.getChildAt(i).findViewById(R.id.card_headline_title);
            if ("Heat advisory".contentEquals(title.getText())) {
                heat = pager.getChildAt(i);
            }
        }
        assertEquals("3:00 PM - 6:00 PM", ((TextView) heat.findViewById(R.id.card_headline_timestamp)).getText().toString());

        pager.setCurrentItem(1, false);
        idle(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView title = pager.getChildAt(i).findViewById(R.id.card_headline_title);
            if ("Live coverage".contentEquals(title.getText())) {
                pager.getChildAt(i).performClick();
            }
        }
        idle(0);
        assertEquals(DestinationEndPoint.VIDEO_PLAYER, activity.getNavigator().getCurrentDestination());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_live_label).getVisibility());
    }

    @Test
    public void aVideoScreenOpenedWithoutItsVideoClosesItself() {
        start();
        for (DestinationEndPoint screen : new DestinationEndPoint[]{DestinationEndPoint.VIDEO_HEADLINE,
                DestinationEndPoint.VIDEO_PLAYER}) {
            open(screen, null);
            assertEquals(DestinationEndPoint.HOME, activity.getNavigator().getCurrentDestination());
        }
    }

    @Test
    public void aPeriodOverDaysShowsItsDates() {
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        start.set(2099, Calendar.JULY, 1, 15, 0, 0);
        Calendar end = (Calendar) start.clone();
        end.set(2099, Calendar.JULY, 3, 9, 0, 0);
        assertEquals("Jul 1, 3:00 PM - Jul 3, 9:00 AM", DateFormatHeadlineUtil.getFormatedMutihourDuration(
                start.getTime(), end.getTime(), TimeZone.getTimeZone("GMT")));
        assertEquals("", DateFormatHeadlineUtil.getFormatedMutihourDuration(start.getTime(), null, TimeZone.getTimeZone("GMT")));
    }

    @Test
    public void aVideoHeadlinePlaysItsPreRollThenTheVideoWhichPausesResumesAndCompletes() throws Exception {
        start();
        Bundle params = new Bundle();
        params.putString("param_video_url", feed("storm.mp4"));
        params.putString("param_ads_video_url", feed("preroll.xml"));
        params.putString("param_headline_details_title", "Storm video");
        params.putString("param_headline_details_description", "The storm crosses the bay.");
        open(DestinationEndPoint.VIDEO_HEADLINE, params);
        assertEquals("Storm video", ((TextView) activity.findViewById(R.id.configuration_screen_header_title)).getText().toString());
        final WSIVideoPlayerTextureView player = player(R.id.multi_graphic_video_player);
        waitFor(() -> "ad.mp4".equals(playing(player)));

        idle(5500);
        assertEquals("storm.mp4", playing(player));
        idle(10000);
        player.performClick();
        activity.findViewById(R.id.video_controller_pause).performClick();
        assertEquals(null, playing(player));
        long pausedAt = player.getCurrentPosition();
        assertTrue(pausedAt >= 10000);
        // the share played so far goes to analytics under the video's title
        AdHost.runUntil(() -> AnalyticsTest.hasHit("Action=VideoView", "Title=Storm%20video", "Percentage=11"));

        idle(2000);
        activity.findViewById(R.id.video_controller_pause).performClick();
        assertEquals("storm.mp4", playing(player));
        assertTrue(player.getCurrentPosition() >= pausedAt && player.getCurrentPosition() < pausedAt + 1000);
        idle(90000);
        assertEquals(ExoMediaPlayer.STATE_ENDED, player.getMediaPlayer().getPlaybackState());
        AdHost.runUntil(() -> AnalyticsTest.hasHit("Action=VideoView", "Title=Storm%20video", "Percentage=100"));
    }

    @Test
    public void aPlaylistPlaysItsItemsInTurnWithTheirAdsAndWrapsAroundToTheFirst() throws Exception {
        start();
        Bundle params = new Bundle();
        params.putString("param_multi_graphic_headline_mrss_url", feed("playlist.xml"));
        params.putString("param_multi_graphic_headline_title", "Radar playlist");
        params.putString("param_multi_graphic_headline_description", new String(new char[400]).replace("\0", "Rain moves in. "));
        params.putString("param_ads_video_url", feed("preroll.xml"));
        open(DestinationEndPoint.MULTI_GRAPHIC_HEADLINE, params);
        final ListView list = activity.findViewById(R.id.multi_graphic_headline_view);
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 3);
        String[] durations = {"2:05", "1:02:05", "0:09"};
        for (int i = 0; i < durations.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(durations[i], ((TextView) row.findViewById(R.id.headline_item_duration)).getText().toString());
        }

        final WSIVideoPlayerTextureView player = player(R.id.multi_graphic_video_player);
        for (String item : new String[]{"loop1.mp4", "loop2.mp4", "loop3.mp4", "loop1.mp4"}) {
            waitFor(() -> "ad.mp4".equals(playing(player)));
            idle(5500);
            assertEquals(item, playing(player));
            idle(3500);
        }
        TextView moreLess = activity.findViewById(R.id.more_less_button);
        TextView description = activity.findViewById(R.id.multi_graphic_headline_description);
        assertEquals(View.VISIBLE, moreLess.getVisibility());
        moreLess.performClick();
        assertEquals(Integer.MAX_VALUE, description.getMaxLines());
        assertEquals(activity.getString(R.string.multigraphics_less_button), moreLess.getText().toString());
        moreLess.performClick();
        assertEquals(3, description.getMaxLines());
    }

    @Test
    public void aPlaylistThatFailsToLoadLeavesTheListHidden() throws Exception {
        start();
        Bundle params = new Bundle();
        params.putString("param_multi_graphic_headline_mrss_url", feed("gone.xml"));
        params.putString("param_multi_graphic_headline_title", "Gone");
        open(DestinationEndPoint.MULTI_GRAPHIC_HEADLINE, params);
        Thread.sleep(500);
        idle(100);
        assertEquals(DestinationEndPoint.MULTI_GRAPHIC_HEADLINE, activity.getNavigator().getCurrentDestination());
        assertEquals(View.GONE, activity.findViewById(R.id.multi_graphic_headline_view).getVisibility());
        assertEquals(1, server.getRequests("/feeds/gone.xml").size());
    }

    @Test
    public void theFullScreenPlayerResumesFromTheSavedPositionInPortraitAndLandscape() throws Exception {
        start();
        Bundle params = new Bundle();
        params.putString("param_video_url", feed("storm.mp4"));
        params.putLong("param_video_saved_position", 30000);
        params.putString("param_multi_graphic_headline_title", "Storm video");
        params.putLong("param_multi_graphic_headline_date_time", 1797087600000L);
        params.putString("param_multi_graphic_headline_description", "The storm crosses the bay.");
        open(DestinationEndPoint.VIDEO_PLAYER, params);
        final WSIVideoPlayerTextureView player = player(R.id.fragment_video_player_content);
        waitFor(() -> "storm.mp4".equals(playing(player)));
        assertTrue(player.getCurrentPosition() >= 30000);
        assertEquals("Storm video", ((TextView) activity.findViewById(R.id.video_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_timestamp).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_description).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.video_live_label).getVisibility());

        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.master_content);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        screen.onConfigurationChanged(landscape);
        assertEquals(View.GONE, activity.findViewById(R.id.video_player_fragment_metadata_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.video_player_fragment_close_button).getVisibility());
        landscape.orientation = Configuration.ORIENTATION_PORTRAIT;
        screen.onConfigurationChanged(landscape);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_player_fragment_metadata_bar).getVisibility());
    }
}
