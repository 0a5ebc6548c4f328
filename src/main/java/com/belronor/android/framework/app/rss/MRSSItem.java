package com.belronor.android.framework.app.rss;

import android.content.Context;

import com.belronor.android.framework.app.rss.model.MediaContent;

import java.util.ArrayList;
import java.util.List;

/**
 * An item with media objects (Media RSS).
 */
public class MRSSItem extends RSSItem {
    public static final int MEDIUM_IMAGE = 1;
    public static final int MEDIUM_AUDIO = 2;
    public static final int MEDIUM_VIDEO = 3;
    private static final String[] MEDIUMS = {"", "image", "audio", "video"};

    final List<MediaContent> contents = new ArrayList<>();

    /** An item of a Media RSS feed is one only when it has a thumbnail or a content. */
    @Override
    public boolean isMRSSItem() {
        return thumbnail != null || !contents.isEmpty();
    }

    public List<MediaContent> getContents() {
        return contents;
    }

    /**
     * The first content of the medium (MEDIUM_VIDEO: 3), told by its medium attribute or its MIME
     * type; null when there is none.
     */
    public MediaContent getVideoContent(Context context, int medium) {
        String name = MEDIUMS[medium];
        for (MediaContent content : contents) {
            String type = content.getType() != null ? content.getType().toLowerCase() : "";
            if (name.equals(content.getMedium()) || (content.getMedium() == null && (type.startsWith(name + "/")
                    || (medium == MEDIUM_VIDEO && type.contains("mpegurl"))))) {
                return content;
            }
        }
        return null;
    }

    /** The item's guid, else its first media URL. */
    public String getUniqueId() {
        return guid != null ? guid : contents.isEmpty() ? null : contents.get(0).getUrl();
    }
}
