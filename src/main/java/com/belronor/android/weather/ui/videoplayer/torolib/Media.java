package com.belronor.android.weather.ui.videoplayer.torolib;

import android.net.Uri;

/**
 * The media a player plays.
 */
public class Media {
    private final Uri mMediaUri;

    public Media(Uri mediaUri) {
        mMediaUri = mediaUri;
    }

    public Uri getMediaUri() {
        return mMediaUri;
    }
}
