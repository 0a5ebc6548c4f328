package com.belronor.android.framework.app.rss;

import android.util.Xml;

import com.belronor.android.framework.app.rss.model.MediaContent;
import com.belronor.android.framework.app.rss.model.MediaThumbnail;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A loaded feed: its items, in the feed's order. RSS 2.0 with Media RSS: media:thumbnail and
 * media:content (also inside media:group) make an item a Media RSS item; dcterms:valid
 * ("start=...; end=...", W3C dates) gives its valid period.
 */
public class RSSFeed {
    private static final String PUB_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";
    private static final String W3C_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

    private final RSSFeedConfigInfo mConfigInfo;
    private final List<RSSItem> mRssItems;

    RSSFeed(RSSFeedConfigInfo configInfo, List<RSSItem> rssItems) {
        mConfigInfo = configInfo;
        mRssItems = rssItems;
    }

    public RSSFeedConfigInfo getConfigInfo() {
        return mConfigInfo;
    }

    public List<RSSItem> getRssItems() {
        return mRssItems;
    }

    static RSSFeed parse(RSSFeedConfigInfo configInfo, String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        List<RSSItem> items = new ArrayList<>();
        MRSSItem item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // the qualified name ("media:content"), whether the parser reports prefixes apart or not
            String name = parser.getPrefix() != null ? parser.getPrefix() + ":" + parser.getName() : parser.getName();
            if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                item = new MRSSItem();
            } else if (event == XmlPullParser.END_TAG && "item".equals(name) && item != null) {
                items.add(item);
                item = null;
            } else if (event == XmlPullParser.START_TAG && item != null) {
                readItemElement(parser, name, item);
            }
        }
        return new RSSFeed(configInfo, items);
    }

    private static void readItemElement(XmlPullParser parser, String name, MRSSItem item) throws Exception {
        switch (name) {
            case "title":
                item.title = parser.nextText().trim();
                break;
            case "description":
                item.description = parser.nextText().trim();
                break;
            case "link":
                item.link = parser.nextText().trim();
                break;
            case "guid":
                item.guid = parser.nextText().trim();
                break;
            case "pubDate":
                item.pubDateMillis = parseDate(PUB_DATE_FORMAT, parser.nextText()).getTime();
                break;
            case "media:thumbnail":
                item.thumbnail = new MediaThumbnail(parser.getAttributeValue(null, "url"));
                break;
            case "media:content":
                String duration = parser.getAttributeValue(null, "duration");
                item.contents.add(new MediaContent(parser.getAttributeValue(null, "url"),
                        parser.getAttributeValue(null, "type"), parser.getAttributeValue(null, "medium"),
                        duration != null ? Float.parseFloat(duration) : 0));
                break;
            case "dcterms:valid":
                for (String part : parser.nextText().split(";")) {
                    String[] pair = part.trim().split("=", 2);
                    if ("start".equals(pair[0])) {
                        item.validStart = parseDate(W3C_DATE_FORMAT, pair[1]);
                    } else if ("end".equals(pair[0])) {
                        item.validEnd = parseDate(W3C_DATE_FORMAT, pair[1]);
                    }
                }
                break;
            default:
                break;
        }
    }

    private static Date parseDate(String format, String text) throws ParseException {
        return new SimpleDateFormat(format, Locale.US).parse(text.trim());
    }
}
