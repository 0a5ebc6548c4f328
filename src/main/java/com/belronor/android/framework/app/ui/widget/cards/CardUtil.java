package com.belronor.android.framework.app.ui.widget.cards;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.widget.TextView;

/**
 * Measures and formats for cards.
 */
public final class CardUtil {
    private CardUtil() {
    }

    public static int getScreenWidthPixels() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /** The time, with its date when asked ("Dec 12, 3:00 PM"). */
    public static String formatTime(Context context, long timeMillis, boolean withDate) {
        return DateUtils.formatDateTime(context, timeMillis,
                DateUtils.FORMAT_SHOW_TIME | (withDate ? DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH : 0));
    }

    /** Whether the text takes more than the lines in the width, in the text view's font. */
    public static boolean isBiggerNumLineText(int width, String text, int maxLines, TextView textView) {
        return getTextLinesNumber(width, text, (int) textView.getTextSize(), textView.getTypeface()) > maxLines;
    }

    /** The lines the text takes in the width, at the text size (px) and typeface. */
    public static int getTextLinesNumber(int width, String text, int textSize, Typeface typeface) {
        if (text == null || text.isEmpty() || width <= 0) {
            return 0;
        }
        TextPaint paint = new TextPaint();
        paint.setTextSize(textSize);
        paint.setTypeface(typeface);
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).build().getLineCount();
    }
}
