package com.belronor.android.framework.app.rss.model;

/**
 * A media object of an item (media:content): its URL, MIME type, medium and duration in seconds
 * (0 when the feed gives none, as for a live stream).
 */
public class MediaContent {
    private final String mUrl;
    private final String mType;
    private final String mMedium;
    private final float mDuration;

    public MediaContent(String url, String type, String medium, float duration) {
        mUrl = url;
        mType = type;
        mMedium = medium;
        mDuration = duration;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getType() {
        return mType;
    }

    public String getMedium() {
        return mMedium;
    }

    public float getDuration() {
        return mDuration;
    }
}
