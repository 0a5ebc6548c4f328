package com.belronor.android.framework.app.rss;

import com.belronor.android.framework.app.rss.model.MediaThumbnail;

import java.util.Date;

/**
 * An item of a feed.
 */
public class RSSItem {
    String title;
    String description;
    String link;
    String guid;
    long pubDateMillis;
    Date validStart;
    Date validEnd;
    MediaThumbnail thumbnail;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    public String getGuid() {
        return guid;
    }

    public long getPubDateMillis() {
        return pubDateMillis;
    }

    /** The start of the period the item is valid in (dcterms:valid), or null. */
    public Date getValidStart() {
        return validStart;
    }

    public Date getValidEnd() {
        return validEnd;
    }

    public MediaThumbnail getThumbnail() {
        return thumbnail;
    }

    /** Whether the item has media objects (then it is an {@link MRSSItem}). */
    public boolean isMRSSItem() {
        return false;
    }

    public MRSSItem asMRSSItem() {
        return (MRSSItem) this;
    }
}
