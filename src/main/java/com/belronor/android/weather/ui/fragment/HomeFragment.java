package com.belronor.android.weather.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.belronor.android.framework.app.advertising.AdViewController;
import com.belronor.android.framework.app.headlines.HeadlineItem;
import com.belronor.android.framework.app.rss.RSSDataType;
import com.belronor.android.framework.app.rss.RSSDataUpdatesListener;
import com.belronor.android.framework.app.rss.RSSFeed;
import com.belronor.android.framework.app.rss.RSSFeedConfigInfo;
import com.belronor.android.framework.app.rss.RSSItem;
import com.belronor.android.framework.app.settings.advertising.WSIAppAdvertisingSettings;
import com.belronor.android.framework.app.ui.fragment.WSIAppFragment;
import com.belronor.android.framework.app.ui.navigation.Navigator;
import com.belronor.android.framework.app.ui.widget.cards.headline.HeadlineCardPagerAdapter;
import com.belronor.android.framework.app.ui.widget.cards.headline.HeadlineCarouselAutoplayItem;
import com.belronor.android.framework.utils.DestinationEndPoint;
import com.belronor.android.framework.utils.Ui;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.videoplayer.autoplay.AutoplayableComponent;
import com.belronor.android.weather.ui.viewholder.VideoObjectHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The home screen: the screen's ad slot, the buttons to the locations and settings screens, the
 * first video headline playing inline in its autoplay card, and the carousel of the other
 * headlines. The headlines come from the feed the "headlines" preferences name (headlinesFeedUrl,
 * with the videos' ad tag in headlinesAdTagUrl).
 */
public class HomeFragment extends WSIAppFragment implements RSSDataUpdatesListener {
    public static final String PREFS_HEADLINES = "headlines";
    public static final String KEY_FEED_URL = "headlinesFeedUrl";
    public static final String KEY_AD_TAG_URL = "headlinesAdTagUrl";

    private AdViewController mAdViewController;
    private RSSFeedConfigInfo mFeedConfigInfo;
    private HeadlineCarouselAutoplayItem mAutoplayCard;

    @Override
    protected int getLayout() {
        return R.layout.fragment_home;
    }

    @Override
    protected DestinationEndPoint getScreenId() {
        return DestinationEndPoint.HOME;
    }

    @Override
    protected void initializeContent(LayoutInflater inflater, View content) {
        super.initializeContent(inflater, content);
        ViewGroup adHolder = Ui.viewById(content, R.id.home_ad_holder);
        mAdViewController = new AdViewController(getActivity(), adHolder,
                mWsiApp.getSettingsManager().getSettings(WSIAppAdvertisingSettings.class).getAdvertising(getScreenId()));
        mAdViewController.activate();
        openOnClick(content, R.id.home_locations_button, DestinationEndPoint.LOCATIONS);
        openOnClick(content, R.id.home_settings_button, DestinationEndPoint.SETTINGS_OTHER);

        SharedPreferences prefs = mWsiApp.getSharedPreferences(PREFS_HEADLINES, Context.MODE_PRIVATE);
        String feedUrl = prefs.getString(KEY_FEED_URL, null);
        if (feedUrl != null) {
            RSSFeedConfigInfo.Builder builder = new RSSFeedConfigInfo.Builder().url(feedUrl).contentType("");
            String adTagUrl = prefs.getString(KEY_AD_TAG_URL, null);
            if (adTagUrl != null) {
                builder.addRSSFeedPlayerParameters("AdTag", adTagUrl);
            }
            mFeedConfigInfo = builder.build();
            mWsiApp.getGlobalRSSDataProvider().registerListener(this);
            mWsiApp.getGlobalRSSDataProvider().updateRssData(RSSDataType.MRSS_HEADLINE, Collections.singleton(mFeedConfigInfo));
        }
    }

    private void openOnClick(View content, int buttonId, final DestinationEndPoint screen) {
        Ui.viewById(content, buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mComponentsProvider.getNavigator().navigateTo(screen, null, Navigator.NavigationAction.OPEN_VIA_PAGE);
            }
        });
    }

    @Override
    public void onPreUpdate(RSSDataType type) {
    }

    @Override
    public void onUpdated(RSSDataType type, Map<RSSFeedConfigInfo, RSSFeed> rssData) {
        RSSFeed feed = rssData.get(mFeedConfigInfo);
        if (feed == null || getView() == null || mAutoplayCard != null) {
            return;
        }
        HeadlineItem.HeadlinesContext headlinesContext = (HeadlineItem.HeadlinesContext) getActivity();
        List<HeadlineItem> carousel = new ArrayList<>();
        for (RSSItem rssItem : feed.getRssItems()) {
            HeadlineItem item = new HeadlineItem(rssItem, mFeedConfigInfo.getPlayerParameter("AdTag"));
            if (mAutoplayCard == null && item.hasPlayableContent()) {
                mAutoplayCard = new HeadlineCarouselAutoplayItem(getActivity(), item, true, headlinesContext, null, item.isLive());
                ViewGroup cardHolder = Ui.viewById(getView(), R.id.home_autoplay_card_holder);
                View cardView = mAutoplayCard.getView(cardHolder);
                cardHolder.addView(cardView);
                mAutoplayCard.getAutoplayableComponent().setVideoObjectHolder(new VideoObjectHolder(cardView));
                if (isResumed()) {
                    mAutoplayCard.onStart();
                }
            } else {
                carousel.add(item);
            }
        }
        ViewPager pager = Ui.viewById(getView(), R.id.home_headlines_pager);
        pager.setAdapter(new HeadlineCardPagerAdapter(carousel, headlinesContext));
    }

    @Override
    public void onUpdateFailed(RSSDataType type) {
    }

    public AutoplayableComponent getAutoplayableComponent() {
        return mAutoplayCard != null ? mAutoplayCard.getAutoplayableComponent() : null;
    }

    @Override
    public void onResume() {
        super.onResume();
        mAdViewController.onResume();
        if (mAutoplayCard != null) {
            mAutoplayCard.onStart();
        }
    }

    @Override
    public void onPause() {
        if (mAutoplayCard != null) {
            mAutoplayCard.onStop();
        }
        mAdViewController.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mWsiApp.getGlobalRSSDataProvider().unregisterListener(this);
        if (mAutoplayCard != null) {
            mAutoplayCard.getAutoplayableComponent().releasePlayer();
            mAutoplayCard = null;
        }
        mAdViewController.onDestroy();
        super.onDestroyView();
    }
}
