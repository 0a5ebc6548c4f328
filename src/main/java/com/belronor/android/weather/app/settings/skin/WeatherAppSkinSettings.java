package com.belronor.android.weather.app.settings.skin;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.belronor.android.weather.R;

/**
 * The colours of the app's skin.
 */
public class WeatherAppSkinSettings {
    private final Context mContext;

    public WeatherAppSkinSettings(Context context) {
        mContext = context;
    }

    /** The background colour of the video headline screens' list rows. */
    public int getMultiGraphicHeadlinesSkin() {
        return ContextCompat.getColor(mContext, R.color.wsi_multi_graphic_headline_item_bg);
    }

    public int getBackgroundColor() {
        return ContextCompat.getColor(mContext, R.color.wsi_skin_background);
    }
}
