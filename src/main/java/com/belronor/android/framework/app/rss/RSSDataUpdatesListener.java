package com.belronor.android.framework.app.rss;

import java.util.Map;

/**
 * Hears the loading of feeds: before it starts, the feeds loaded, or that it failed.
 */
public interface RSSDataUpdatesListener {
    void onPreUpdate(RSSDataType type);

    void onUpdated(RSSDataType type, Map<RSSFeedConfigInfo, RSSFeed> rssData);

    void onUpdateFailed(RSSDataType type);
}
