/*
 * String constants grouped by purpose: layout settings (padding, margin, size, background,
 * priority), content settings (autoplay, layer, overlays, location), context and format,
 * destination kinds, feed filtering and paging, label kinds, language codes, device kinds, and
 * interday lows. The class is final and holds only static constants.
 */
package com.belronor.android.framework.app.ui.widget.cards;

public final class CardAttributes {

    public static final String PADDING = "Padding";
    public static final String MARGIN = "Margin";
    public static final String WIDTH = "Width";
    public static final String HEIGHT = "Height";
    public static final String SIZE = "Size";
    public static final String BACKGROUND = "Background";
    public static final String PRIORITY = "Priority";

    public static final String AUTOPLAY = "Autoplay";
    public static final String LAYER = "Layer";
    public static final String OVERLAYS = "Overlays";
    public static final String LOCATION = "Location";

    public static final String CONTEXT = "Context";
    public static final String FORMAT = "Format";


    /**
     * The constant names differ from their values, for example DESTINATIONPAGE holds "Page", so
     * anything compared against these must use the value.
     */
    public static final String DESTINATIONPAGE = "Page";
    public static final String DESTINATIONMAP = "Map";
    public static final String DESTINATIONURL = "URL";

    public static final String FEEDTAG = "FeedTag";
    public static final String STARTAT = "StartAt";
    public static final String MAXITEMS = "MaxItems";
    public static final String TAGS = "Tags";
    public static final String NOTAGS = "NoTags";

    public static final String LABEL_TYPE_TITLE = "Title";
    public static final String LABEL_TYPE_SUBTITLE = "SubTitle";
    public static final String LABEL_TYPE_SEEMORE = "SeeMore";
    public static final String LABEL_TYPE_SUBDESCRIPTION = "SubDescription";

    /**
     * Unlike the capitalized keys above, these values are lowercase two-letter language codes.
     */
    public static final String LABEL_EN = "en";
    public static final String LABEL_ES = "es";

    public static final String DEVICE_PHONE = "phone";
    public static final String DEVICE_TABLET = "tablet";

    public static final String INTERDAYLOWS = "InterdayLows";
}
