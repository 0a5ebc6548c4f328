package com.belronor.android.weather.ui.videoplayer.torolib;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Makes the builders of the framework players that decode a media.
 */
public final class RendererBuilderFactory {
    private RendererBuilderFactory() {
    }

    public static RendererBuilder createRendererBuilder(Context context, Media media, boolean looping) {
        return new RendererBuilder(context.getApplicationContext(), media, looping);
    }

    /**
     * Builds a framework player for its media.
     */
    public static class RendererBuilder {
        private final Context mContext;
        private final Media mMedia;
        private final boolean mLooping;

        RendererBuilder(Context context, Media media, boolean looping) {
            mContext = context;
            mMedia = media;
            mLooping = looping;
        }

        MediaPlayer build() throws IOException {
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(mContext, mMedia.getMediaUri());
            player.setLooping(mLooping);
            return player;
        }
    }
}
