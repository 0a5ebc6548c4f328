/*
 * Moves and resizes an ad view and its web view to bounds given in dip. The change is applied
 * either at once or through a one-second animation. applyBounds passes the four values through
 * Utils.pixFromDip. It then either sets the sizes and translation directly or starts a
 * ResizeAnimation that steps sizes and margins frame by frame. lastX and lastY carry the previous
 * pixel position between calls, so each animation starts where the last applied bounds ended; the
 * first call starts from 0,0.
 */
package com.garrotor.advert;

import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.garrotor.advert.internal.InlineAdView;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.internal.vrvtypes.ResizeBounds;

class AdBoundsApplier {
    /**
     * Pixel position applied by the previous applyBounds call, used as the start point of the next
     * animation; it is updated on both paths.
     */
    private int lastX = 0;
    private int lastY = 0;

    void applyBounds(Context context, AdView adView, ResizeBounds newBounds, boolean animate) {
        int width = Utils.pixFromDip(context, newBounds.getWidth());
        int height = Utils.pixFromDip(context, newBounds.getHeight());
        int x = Utils.pixFromDip(context, newBounds.getX());
        int y = Utils.pixFromDip(context, newBounds.getY());

        // Inline ad views are never animated; for them the animate flag is ignored and the bounds
        // are applied immediately.
        if (animate && !(adView instanceof InlineAdView)) {
            // The animation runs on the web view but writes the layout params of both the web view
            // and adView on each frame.
            ResizeAnimation animation = new ResizeAnimation(adView, width, height, x, y, lastX, lastY);
            adView.getWebView().startAnimation(animation);
        } else {
            // Both the web view and its container get the same pixel size, then the position is
            // applied as a translation rather than as margins.
            adView.getWebView().getLayoutParams().height = height;
            adView.getWebView().getLayoutParams().width = width;
            adView.getLayoutParams().height = height;
            adView.getLayoutParams().width = width;
            adView.getWebView().requestLayout();

            adView.setTranslationX(x);
            adView.setTranslationY(y);
            adView.requestLayout();
        }

        // Stored after either path so that a later animated call interpolates from this position.
        lastX = x;
        lastY = y;
    }

    private class ResizeAnimation extends Animation {
        private final static int DURATION_MS = 1000;

        private final int startHeight;
        private final int startWidth;
        private final int startX;
        private final int startY;
        private final int targetHeight;
        private final int targetWidth;
        private final int targetX;
        private final int targetY;
        private AdView adView;

        /**
         * The start size is read from the view's current measured width and height at
         * construction, while the start position comes from the caller.
         */
        ResizeAnimation(AdView adView, int targetWidth, int targetHeight, int targetX, int targetY, int startX, int startY) {
            this.adView = adView;

            this.targetHeight = targetHeight;
            this.targetWidth = targetWidth;
            this.startHeight = adView.getHeight();
            this.startWidth = adView.getWidth();
            this.startX = startX;
            this.startY = startY;
            this.targetX = targetX;
            this.targetY = targetY;

            // Plays once over 1000 ms.
            setDuration(DURATION_MS);
            setRepeatCount(0);
        }

        @Override
        protected void applyTransformation(float curveX, Transformation transformation) {
            // Linear interpolation truncated to int; e.g. startHeight 100, targetHeight 300 and
            // curveX 0.5 give 200.
            int newHeight = (int) (startHeight + (targetHeight - startHeight) * curveX);
            int newWidth = (int) (startWidth + (targetWidth - startWidth) * curveX);

            int newX = (int) (startX + (targetX - startX) * curveX);
            int newY = (int) (startY + (targetY - startY) * curveX);

            // Layout params must be MarginLayoutParams or the cast throws. Positive y sets the
            // top margin and negative y the bottom margin, so y = -40 gives bottomMargin 40.
            if (newY > 0) {
                ((ViewGroup.MarginLayoutParams) adView.getLayoutParams()).topMargin = newY;
                ((ViewGroup.MarginLayoutParams) adView.getLayoutParams()).bottomMargin = 0;
            } else {
                ((ViewGroup.MarginLayoutParams) adView.getLayoutParams()).topMargin = 0;
                ((ViewGroup.MarginLayoutParams) adView.getLayoutParams()).bottomMargin = newY * -1;
            }

            // Same scheme for x: positive x sets leftMargin, otherwise rightMargin takes -x, so x
            // = -15 gives rightMargin 15 and x = 0 clears both.
            if (newX > 0) {
                ((ViewGroup.MarginLayoutParams) adView.getLayoutParams()).leftMargin = newX;
                ((ViewGroup.MarginLayoutParams) adView.getLayoutParams()).rightMargin = 0;
            } else {
                ((ViewGroup.MarginLayoutParams) adView.getLayoutParams()).leftMargin = 0;
                ((ViewGroup.MarginLayoutParams) adView.getLayoutParams()).rightMargin = newX * -1;
            }

            // A dimension that does not change is left untouched, so its existing layout param
            // value is kept rather than overwritten with the measured pixel size.
            if (startHeight != targetHeight) {
                adView.getWebView().getLayoutParams().height = newHeight;
                adView.getLayoutParams().height = newHeight;
            }

            if (startWidth != targetWidth) {
                adView.getWebView().getLayoutParams().width = newWidth;
                adView.getLayoutParams().width = newWidth;
            }

            // Both views request layout so the changed params take effect for this frame.
            adView.getWebView().requestLayout();
            adView.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        /**
         * Tells the animation framework that this animation changes the view's bounds.
         */
        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
