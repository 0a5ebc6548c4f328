package com.garrotor.advert;

import android.support.annotation.Nullable;

import com.garrotor.advert.internal.vrvtypes.ResizeBounds;

import java.lang.ref.WeakReference;

/**
 * Completion handler class is used by {@link AdRequestNewBoundsCallback} to
 * test if requested ad bounds change can be applied. It is not recommended to
 * store completion handler instances in external objects, since it holds weak
 * references to Ad view {@link AdView}, so they may get garbage collected and
 * can't be used further.
 */
public class CompletionHandler {
    private String callbackId;
    private WeakReference<AdView> adViewRef;
    private ResizeBounds bounds;
    private boolean animate;

    /**
     * The ad view is held weakly, so a handler kept by the host app does not keep the view alive.
     */
    CompletionHandler(String callbackId, AdView adView, ResizeBounds bounds, boolean animate) {
        this.callbackId = callbackId;
        adViewRef = new WeakReference<>(adView);
        this.bounds = bounds;
        this.animate = animate;
    }

    /**
     * Call complete method after bounds change is applied and new size is tested.
     *
     * @param successful Boolean value specifying if bounds change was successful
     * @param availableBounds bounds that are available to be applied to the ad
     */
    public void complete(boolean successful, @Nullable ResizeBounds availableBounds) {
        // Once the view has been collected this does nothing. The originally requested bounds and
        // animate flag are passed back with the caller's result.
        if (adViewRef != null && adViewRef.get() != null) {
            adViewRef.get().onBoundsChangeCompleted(callbackId, successful, availableBounds, bounds, animate);
        }
    }
}
