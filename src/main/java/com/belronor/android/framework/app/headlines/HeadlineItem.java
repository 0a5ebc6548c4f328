package com.belronor.android.framework.app.headlines;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.rss.MRSSItem;
import com.belronor.android.framework.app.rss.RSSItem;
import com.belronor.android.framework.app.rss.model.MediaContent;
import com.belronor.android.framework.app.ui.navigation.Navigator;
import com.belronor.android.framework.utils.Constants;
import com.belronor.android.framework.utils.DestinationEndPoint;
import com.belronor.android.framework.utils.WSIAppComponentsProvider;
import com.belronor.android.weather.R;

import java.util.Calendar;
import java.util.Date;

/**
 * A headline from a feed item. Its interaction opens what it holds: a video playlist (a
 * media:content that is itself a feed), a live video in the full-screen player, another video on
 * the video headline screen, or else its link.
 */
public class HeadlineItem implements MRSSFeedHolder {
    private static final String PLAYLIST_TYPE = "application/rss+xml";

    private final RSSItem mItem;
    private final String mAdTagUrl;

    /**
     * @param adTagUrl the ad tag the headline's videos play their pre-roll from, or null
     */
    public HeadlineItem(RSSItem item, String adTagUrl) {
        mItem = item;
        mAdTagUrl = adTagUrl;
    }

    public String getTitle() {
        return mItem.getTitle();
    }

    public String getDescription() {
        return mItem.getDescription();
    }

    public boolean hasPlayableContent() {
        return getVideoUrl(null) != null;
    }

    @Override
    public String getVideoUrl(Context context) {
        MediaContent video = getVideoContent(context);
        return video != null ? video.getUrl() : null;
    }

    /** A live video: one whose feed gives no duration. */
    public boolean isLive() {
        MediaContent video = getVideoContent(null);
        return video != null && video.getDuration() <= 0;
    }

    public String getThumbnailUrl() {
        return mItem.getThumbnail() != null ? mItem.getThumbnail().getUrl() : null;
    }

    /** A bundled thumbnail; feed headlines have none (-1), theirs comes from its URL. */
    public int getThumbnail(Context context) {
        return -1;
    }

    public int getIcon(Context context) {
        return R.drawable.missing_thumb;
    }

    public long getStartTimeMillis() {
        return mItem.getPubDateMillis();
    }

    public Date getBindToDateAndTimeStart() {
        return mItem.getValidStart();
    }

    public Date getBindToDateAndTimeEnd() {
        return mItem.getValidEnd();
    }

    /** Bound to hours of one day (GMT). */
    public boolean isMultiHour() {
        return getBindToDateAndTimeStart() != null && getBindToDateAndTimeEnd() != null
                && dayOf(getBindToDateAndTimeStart()) == dayOf(getBindToDateAndTimeEnd());
    }

    /** Bound to a period over more than one day (GMT). */
    public boolean isMultiDate() {
        return getBindToDateAndTimeStart() != null && getBindToDateAndTimeEnd() != null
                && dayOf(getBindToDateAndTimeStart()) != dayOf(getBindToDateAndTimeEnd());
    }

    public void performInteraction(HeadlinesContext context, Navigator.NavigationAction action) {
        performInteraction(context, action, 0);
    }

    /** As above; a video's screen starts it at the given position (ms), where its inline play was. */
    public void performInteraction(HeadlinesContext context, Navigator.NavigationAction action, long videoSavedPosition) {
        WSIApp app = context.getWSIApp();
        String videoUrl = getVideoUrl(app);
        MediaContent playlist = getPlaylist();
        app.getAnalyticsProvider().onRSSItemOpened(playlist != null ? playlist.getUrl()
                : videoUrl != null ? videoUrl : mItem.getLink(), getTitle());
        Bundle params = new Bundle();
        params.putString("param_ads_video_url", mAdTagUrl);
        params.putString("param_headline_guid", mItem.getGuid());
        if (playlist != null) {
            params.putString("param_multi_graphic_headline_mrss_url", playlist.getUrl());
            params.putString("param_multi_graphic_headline_title", getTitle());
            params.putString("param_multi_graphic_headline_description", getDescription());
            context.getNavigator().navigateTo(DestinationEndPoint.MULTI_GRAPHIC_HEADLINE, params, action);
        } else if (videoUrl != null) {
            params.putString("param_video_url", videoUrl);
            params.putLong("param_video_saved_position", videoSavedPosition);
            params.putString("param_video_guid", mItem.asMRSSItem().getUniqueId());
            if (isLive()) {
                params.putString("param_multi_graphic_headline_title", getTitle());
                params.putString("param_multi_graphic_headline_description", getDescription());
                params.putLong("param_multi_graphic_headline_date_time", getStartTimeMillis());
                params.putBoolean("param_multi_graphic_headline_is_live", true);
                context.getNavigator().navigateTo(DestinationEndPoint.VIDEO_PLAYER, params, action);
            } else {
                params.putString("param_headline_details_title", getTitle());
                params.putString("param_headline_details_description", getDescription());
                context.getNavigator().navigateTo(DestinationEndPoint.VIDEO_HEADLINE, params, action);
            }
        } else if (mItem.getLink() != null) {
            app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mItem.getLink())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private MediaContent getVideoContent(Context context) {
        return mItem.isMRSSItem() ? mItem.asMRSSItem().getVideoContent(context, MRSSItem.MEDIUM_VIDEO) : null;
    }

    private MediaContent getPlaylist() {
        if (mItem.isMRSSItem()) {
            for (MediaContent content : mItem.asMRSSItem().getContents()) {
                if (PLAYLIST_TYPE.equals(content.getType())) {
                    return content;
                }
            }
        }
        return null;
    }

    private static long dayOf(Date date) {
        Calendar calendar = Calendar.getInstance(Constants.GMT);
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) * 1000L + calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Where headlines are shown: the app, and its screens' navigation.
     */
    public interface HeadlinesContext extends WSIAppComponentsProvider {
        WSIApp getWSIApp();
    }
}
