package com.belronor.android.framework.app.rss;

/**
 * The kinds of feed data the app loads.
 */
public enum RSSDataType {
    MRSS_HEADLINE
}
