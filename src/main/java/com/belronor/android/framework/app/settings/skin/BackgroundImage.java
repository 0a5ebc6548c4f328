package com.belronor.android.framework.app.settings.skin;

/**
 * A background picture of a skin: its drawable resource.
 */
public class BackgroundImage {
    public final int imageResourceId;

    public BackgroundImage(int imageResourceId) {
        this.imageResourceId = imageResourceId;
    }
}
