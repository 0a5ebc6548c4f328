package com.belronor.android.framework.app.headlines;

import android.content.Context;

/**
 * A headline that comes with a video from a Media RSS feed.
 */
public interface MRSSFeedHolder {
    /** The video's URL, or null when the headline has none. */
    String getVideoUrl(Context context);
}
