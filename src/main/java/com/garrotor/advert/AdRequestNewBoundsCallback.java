package com.garrotor.advert;

import com.garrotor.advert.internal.vrvtypes.ResizeBounds;

/**
 * Implementation of this interface must be defined via {@link VerveAdApi} setAdRequestNewBoundsCallback method,
 * which can be used by ad SDK to ask for ad size changes.
 *
 */
public interface AdRequestNewBoundsCallback {

    /**
     * Certain ad formats may require the parent view's container to expand or shrink to accommodate
     * the size change on the webview. In this case onAdRequestNewBounds will be called.
     * The implementation of this interface is recommended to apply the requested size to the ad container.
     *
     * @param bounds Specifies new size for ad container
     * @param animate Specifies if this action should be animated
     * @param handler Instance of {@link CompletionHandler}. Test size change on it and call {@link CompletionHandler#complete(boolean, ResizeBounds)}
     *                to continue in case if needed bounds can be set. If it can't be set, empty bounds must by set to handler and called
     *                complete to reset it back to the original size.
     */
    void onAdRequestNewBounds(ResizeBounds bounds, boolean animate, CompletionHandler handler);
}
