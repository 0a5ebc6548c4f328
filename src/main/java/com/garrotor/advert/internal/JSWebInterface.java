package com.garrotor.advert.internal;

import android.webkit.JavascriptInterface;

/**
 *
 *         The Javascript interface used to add communication between the JS side of the webview and the java side
 */
public class JSWebInterface {

    /**
     * The callback definition
     */
    public interface OnImageSizeKnown {
        /**
         * Invoked when the ad image size is known by the webview
         *
         * @param imgRectInJson image rectangle in json format
         */
        void onImageSizeKnown(String imgRectInJson);

        /**
         * Invoked on animation tick
         *
         * @param widthPx new frame width
         * @param heightPx new frame height
         */
        void onAnimationTick(int widthPx, int heightPx);

        /**
         * Invoked when the resize is done
         */
        void onResized();

        /**
         * Invoked when the animation is finished
         */
        void onAnimationEnd();
    }

    private final OnImageSizeKnown callback;

    /**
     * Constructor
     * @param callback for java callbacks
     */
    public JSWebInterface(OnImageSizeKnown callback) {
        this.callback = callback;
    }

    /**
     * javascript interface
     *
     * @param imgRectInJson image rectangle in json format
     * @see OnImageSizeKnown#onImageSizeKnown(String)
     */
    @JavascriptInterface
    public void onImageSizeKnown(String imgRectInJson) {
        // A null callback turns every JS call into a no-op.
        if (callback != null) {
            callback.onImageSizeKnown(imgRectInJson);
        }
    }

    /**
     * javascript interface
     *
     * @param widthPx  new webview content width
     * @param heightPx new webview content height
     * @see OnImageSizeKnown#onAnimationTick(int, int)
     */
    @JavascriptInterface
    public void onAnimationTick(int widthPx, int heightPx) {
        if (callback != null) {
            callback.onAnimationTick(widthPx, heightPx);
        }
    }

    /**
     * javascript interface
     *
     * @see OnImageSizeKnown#onResized()
     */
    @JavascriptInterface
    public void onResized() {
        if (callback != null) {
            callback.onResized();
        }
    }

    /**
     * javascript interface
     *
     * @see OnImageSizeKnown#onAnimationEnd()
     */
    @JavascriptInterface
    public void onAnimationEnd() {
        if (callback != null) {
            callback.onAnimationEnd();
        }
    }
}
