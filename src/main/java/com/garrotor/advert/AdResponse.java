package com.garrotor.advert;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * The ad server's answer: an {@code <ads>} document whose first {@code <ad width height>} holds
 * the ad's markup; no ad element means no ad.
 */
public class AdResponse implements Ad, IAdTrackParams {

    private String markup;
    private int width;
    private int height;
    private Map<String, String> trackParams = new HashMap<>();

    public void parse(URLConnection connection) throws IOException, XmlPullParserException {
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "ad".equals(parser.getName()) && markup == null) {
                    width = Integer.parseInt(parser.getAttributeValue(null, "width"));
                    height = Integer.parseInt(parser.getAttributeValue(null, "height"));
                    markup = parser.nextText();
                }
            }
        }
    }

    public boolean isEmpty() {
        return markup == null || markup.trim().isEmpty();
    }

    /** The ad's HTML. */
    public String getMarkup() {
        return markup;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public void setAdTrackParams(Map<String, String> trackParams) {
        this.trackParams = trackParams;
    }

    public Map<String, String> getAdTrackParams() {
        return trackParams;
    }
}
