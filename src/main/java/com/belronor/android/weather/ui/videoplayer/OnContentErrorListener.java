package com.belronor.android.weather.ui.videoplayer;

/**
 * Hears that the content video failed.
 */
public interface OnContentErrorListener {
    void onContentError();
}
