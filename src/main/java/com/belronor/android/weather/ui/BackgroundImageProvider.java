package com.belronor.android.weather.ui;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.settings.skin.BackgroundImage;
import com.belronor.android.framework.app.settings.ui.WSIAppUiSettings;
import com.belronor.android.framework.app.ui.UITheme;
import com.belronor.android.weather.app.settings.skin.WeatherAppSkinSettings;

/**
 * Builds the screens' background images off the main thread and keeps them, one per kind.
 */
public class BackgroundImageProvider {
    private final SparseArray<Bitmap> mCache = new SparseArray<>();

    /**
     * The kind's background when it is built already; else null, and the callback gets it once
     * built.
     */
    public Bitmap getBackgroundImage(final WSIApp app, final int kind, final BackgroundImageBuildCallback callback) {
        synchronized (mCache) {
            if (mCache.get(kind) != null) {
                return mCache.get(kind);
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                UITheme theme = app.getSettingsManager().getSettings(WSIAppUiSettings.class).getUITheme();
                BackgroundImage image = theme.getMainBackgroundImageInfo(app);
                Bitmap bitmap = theme.getMainBackgroundBitmap(app, image != null ? image.imageResourceId : -1,
                        app.getSettingsManager().getSettings(WeatherAppSkinSettings.class).getBackgroundColor());
                synchronized (mCache) {
                    mCache.put(kind, bitmap);
                }
                callback.onCacheImageReady(bitmap);
            }
        }).start();
        return null;
    }

    public interface BackgroundImageBuildCallback {
        void onCacheImageReady(android.graphics.Bitmap bitmapImage);
    }
}
