/*
 * Applies a font and an optional underline, read from the CustomFontTextViewAttributes XML
 * attributes, to a TextView. applyCustomFont reads the font name, style and underline flag, then
 * calls selectTypeface, which looks up "<name>.ttf" in FontCache and falls back to the app's
 * default font name from resources.
 */
package com.belronor.android.weather.ui.widget.customfont;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.belronor.android.framework.app.settings.AppConfigInfo;
import com.belronor.android.weather.R;

public class CustomFontUtils {

    /**
     * Namespace used to read the standard android:textStyle when the custom style attribute is 0.
     */
    public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

    public static void applyCustomFont(TextView customFontTextView, Context context,
            @Nullable AttributeSet attrs) {

        // With null attrs the view keeps its current typeface and paint flags.
        if (attrs != null) {
            TypedArray attributeArray = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.CustomFontTextViewAttributes);

            // index 4 - font name
            String fontName = attributeArray.getString(4);
            if (fontName != null) {
                // index 2 - text style
                int textStyle = attributeArray.getInt(2, 0);
                // 0 counts as unset, so the android:textStyle value is tried, and it stays 0 if
                // that is missing too.
                if (textStyle == 0) {
                    // try to get style from default params
                    textStyle = attrs.getAttributeIntValue(ANDROID_SCHEMA, "textStyle", 0);
                }
                Typeface customFont = selectTypeface(context, fontName, textStyle);
                // A null result leaves the view's current typeface as it is.
                if (customFont != null) customFontTextView.setTypeface(customFont);
            }

            // apply underline (index 5) - if specified
            if (attributeArray.getBoolean(5, false)) {
                customFontTextView.setPaintFlags(
                        customFontTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }

            // Recycled only after every read, since the array must not be used afterwards.
            attributeArray.recycle();
        }
    }

    public static Typeface selectTypeface(Context context, String fontName, int textStyle) {

        Typeface resultTypeface;

        // The name is given without an extension: "MyFont" is looked up as "MyFont.ttf".
        resultTypeface = FontCache.getTypeface(fontName + ".ttf", context);

        if (resultTypeface == null) {
            if (AppConfigInfo.DEBUG) {
                Log.d(CustomFontUtils.class.getSimpleName(),
                      "selectTypeface : can not find font " + fontName + " - applying default font.");
            }
            // fall back to the app default font
            resultTypeface = FontCache.getTypeface(context.getResources()
                    .getString(R.string.default_app_font) + ".ttf", context);
        }

        return resultTypeface;
    }
}
