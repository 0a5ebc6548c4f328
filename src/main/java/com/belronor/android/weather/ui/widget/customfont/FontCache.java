package com.belronor.android.weather.ui.widget.customfont;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * The fonts of the app's assets, each loaded once.
 */
public final class FontCache {
    private static final Map<String, Typeface> fonts = new HashMap<>();

    private FontCache() {
    }

    /** The font of the asset file, or null when there is none. */
    public static synchronized Typeface getTypeface(String fileName, Context context) {
        if (!fonts.containsKey(fileName)) {
            Typeface font;
            try {
                font = Typeface.createFromAsset(context.getAssets(), fileName);
            } catch (RuntimeException e) {
                font = null;
            }
            fonts.put(fileName, font);
        }
        return fonts.get(fileName);
    }
}
