package com.belronor.android.framework.app.rss.model;

/**
 * An item's picture (media:thumbnail).
 */
public class MediaThumbnail {
    private final String mUrl;

    public MediaThumbnail(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}
