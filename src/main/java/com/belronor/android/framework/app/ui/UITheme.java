package com.belronor.android.framework.app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belronor.android.framework.app.settings.skin.BackgroundImage;
import com.belronor.android.framework.app.ui.widget.cards.CardUtil;

/**
 * The look of the app's screens: their main background, a picture or else a plain colour.
 */
public class UITheme {
    private final BackgroundImage mMainBackgroundImage;

    /**
     * @param mainBackgroundImage the main background picture, or null for the plain colour
     */
    public UITheme(BackgroundImage mainBackgroundImage) {
        mMainBackgroundImage = mainBackgroundImage;
    }

    public BackgroundImage getMainBackgroundImageInfo(Context context) {
        return mMainBackgroundImage;
    }

    /** The background: the picture resource, or (-1) a screen-wide bitmap of the colour. */
    public Bitmap getMainBackgroundBitmap(Context context, int imageResourceId, int backgroundColor) {
        Bitmap bitmap = imageResourceId != -1 ? BitmapFactory.decodeResource(context.getResources(), imageResourceId) : null;
        if (bitmap == null) {
            int side = Math.max(1, CardUtil.getScreenWidthPixels());
            bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(backgroundColor);
        }
        return bitmap;
    }
}
