package com.belronor.android.framework.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belronor.android.framework.app.rss.model.MediaThumbnail;
import com.belronor.android.weather.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures from their URLs into image views: the placeholder shows until the picture comes,
 * the error picture when it can't be had. A view that was given another URL meanwhile keeps that.
 */
public final class WSIPicasso {
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private WSIPicasso() {
    }

    public static void load(final String url, final ImageView view, int placeholderResId, final int errorResId,
                            boolean centerCrop) {
        view.setTag(R.id.wsi_picasso_url, url);
        view.setImageResource(placeholderResId);
        if (centerCrop) {
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try (InputStream in = connection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    bitmap = null;
                }
                final Bitmap loaded = bitmap;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(view.getTag(R.id.wsi_picasso_url))) {
                            if (loaded != null) {
                                view.setImageBitmap(loaded);
                            } else {
                                view.setImageResource(errorResId);
                            }
                        }
                    }
                });
            }
        });
    }

    public static void load(MediaThumbnail thumbnail, ImageView view, int placeholderResId) {
        load(thumbnail != null ? thumbnail.getUrl() : null, view, placeholderResId, placeholderResId, false);
    }

    public static void loadThumbnail(String url, ImageView view) {
        loadThumbnail(url, view, R.drawable.missing_thumb);
    }

    public static void loadThumbnail(String url, ImageView view, int placeholderResId) {
        load(url, view, placeholderResId, placeholderResId, true);
    }
}
