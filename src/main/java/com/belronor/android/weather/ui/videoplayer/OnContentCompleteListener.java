package com.belronor.android.weather.ui.videoplayer;

/**
 * Hears that the content video played to its end.
 */
public interface OnContentCompleteListener {
    void onContentComplete();
}
