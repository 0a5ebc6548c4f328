/*
 * Loads a raw HTML ad template and fills in its height and body margin placeholders. Each public
 * method picks a template and a size: phone and rectangle variants use the short height, and
 * tablet variants use the tall one. Fullscreen variants never use listing mode. All of them go
 * through buildHtml, which does the loading and the substitution.
 */
package com.garrotor.advert.resources;

import android.content.Context;
import android.support.annotation.RawRes;

import com.garrotor.advert.R;
import com.garrotor.advert.internal.Utils;

public class HtmlTemplate {

    /**
     * Text values put in place of ###HEIGHT###: the short one for phone-size ads and the tall one
     * for tablet ads.
     */
    private static final String HEIGHT_SHORT = "50";
    private static final String HEIGHT_TALL = "90";

    public static String getPhoneRawHtml(Context context, boolean listingMode) {
        return buildHtml(context, R.raw.template_raw, true, listingMode);
    }

    public static String getPhoneRegularHtml(Context context, boolean listingMode) {
        return buildHtml(context, R.raw.template_regular, true, listingMode);
    }

    public static String getPhoneTrackingAdHtml(Context context, boolean listingMode) {
        return buildHtml(context, R.raw.template_tracking_ad, true, listingMode);
    }

    public static String getPhoneFullscreenRawHtml(Context context) {
        return buildHtml(context, R.raw.template_fullscreen_raw, true, false);
    }

    public static String getTabletRawHtml(Context context, boolean listingMode) {
        return buildHtml(context, R.raw.template_raw, false, listingMode);
    }

    public static String getTabletRegularHtml(Context context, boolean listingMode) {
        return buildHtml(context, R.raw.template_regular, false, listingMode);
    }

    public static String getTabletTrackingAdHtml(Context context, boolean listingMode) {
        return buildHtml(context, R.raw.template_tracking_ad, false, listingMode);
    }

    public static String getTabletFullscreenRawHtml(Context context) {
        return buildHtml(context, R.raw.template_fullscreen_raw, false, false);
    }

    /**
     * Rectangle templates pass phoneSizeAd as true, so they also get the short height.
     */
    public static String getRectangleRawHtml(Context context, boolean listingMode) { return buildHtml(context, R.raw.template_rectangle_raw, true, listingMode); }

    public static String getRectangleRegularHtml(Context context, boolean listingMode) {
        return buildHtml(context, R.raw.template_rectangle_regular, true, listingMode);
    }

    public static String getRectangleTrackingAdHtml(Context context, boolean listingMode) {
        return buildHtml(context, R.raw.template_rectangle_tracking_ad, true, listingMode);
    }

    /**
     * String.replace swaps every occurrence of a placeholder, and a template without it comes back
     * unchanged. Listing mode centres the body with automatic side margins; otherwise the body
     * gets zero margin. For example, a tablet ad in listing mode gets height 90 and auto side
     * margins.
     */
    private static String buildHtml(Context context, @RawRes int htmlFileId, boolean phoneSizeAd, boolean listingMode) {
        String template = Utils.loadTemplate(context, htmlFileId);
        template = template.replace("###HEIGHT###", phoneSizeAd ? HEIGHT_SHORT : HEIGHT_TALL);
        template = template.replace("###BODY-MARGIN###", listingMode ? "margin-left: auto; margin-right: auto;" : "margin: 0px;");
        return template;
    }
}
