/*
 * Tracks where an inline ad's image sits in a scrolling web view and drives its placeholder,
 * resizing and refresh. The page reports the image rectangle through onImageSizeKnown, which is
 * scaled by density into adRect. Scroll and size callbacks update scrollY and visibleHeight, and
 * updateVisibilityState classifies the ad as in view, partial or out of view. A state change
 * either shows the placeholder once enableAd has set canShowAd, or, in viewport mode with
 * NOT_IN_VIEW refresh, resets the page and asks the refresh listener for a new ad. Resize requests
 * are checked against the screen size in dp and then passed to the page through
 * setMiddleAdLoadedSize.
 */
package com.garrotor.advert.internal;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.garrotor.advert.AdRequestNewBoundsCallback;
import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.CompletionHandler;
import com.garrotor.advert.VerveWebView;
import com.garrotor.advert.internal.vrvtypes.ResizeBounds;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages animations, refresh and position notification of an inline ad
 */
class InlineAdHandler implements AdRequestNewBoundsCallback, VerveWebView.OnVerveWebViewScrollListener, JSWebInterface.OnImageSizeKnown, VerveWebViewInternal.WebViewSizeChangedForJS {
    private static final int STATE_OUT_OF_VIEW = 0;
    private static final int STATE_IN_VIEW = 1;
    private static final int STATE_PARTIAL = 2;
    private static final int STATE_UNKNOWN = -1;
    /**
     * Fallback size in dp used by onResized when no bounds are stored. At density 2 it gives a
     * 600x500 px placeholder.
     */
    private static final int DEFAULT_WIDTH = 300;
    private static final int DEFAULT_HEIGHT = 250;

    /**
     * Refresh Type
     */
    public enum RefreshAdType {
        NEVER, NOT_IN_VIEW, TIMER
    }

    interface PositionListener {
        void onPositionChanged(int left, int top, boolean animated);
    }

    interface RefreshListener {
        void onRefresh();
    }

    /**
     * Read once in the constructor. It converts page sizes to pixels and screen pixels back to dp.
     */
    private final float density;
    private final VerveWebViewInternal webView;
    private PositionListener listener;
    private RefreshListener refreshListener;

    private boolean canRefresh = false;
    private ResizeBounds resizeBounds = null;
    private RefreshAdType refreshAdType = RefreshAdType.NEVER;
    /**
     * Height in px of the part of the web view that is on screen, taken from its local visible
     * rect.
     */
    private int visibleHeight;
    /**
     * Latest vertical scroll offset in px, compared against adRect.
     */
    private int scrollY = 0;
    private boolean canShowAd = false;
    private boolean animating = false;
    private boolean placeholderShown = false;
    private boolean imageVisible = false;
    /**
     * Image bounds in px. Stays null until the page first reports them, and updateVisibilityState
     * does nothing until then.
     */
    private Rect adRect;
    /**
     * Starts at -1, the STATE_UNKNOWN value, so the first computed state always counts as a
     * change.
     */
    private int lastVisibilityState = -1;
    private boolean animate = false;
    /**
     * When false, any visibility change shows the ad and refresh never happens.
     */
    private boolean waitForUserViewport;

    /**
     * Constructs the InlineAdHandler
     *
     * @param webView the inline webview
     * @param animate to animate or not
     * @param waitForUserViewPort wait for user viewport to show ad
     */
    public InlineAdHandler(VerveWebViewInternal webView, boolean animate, boolean waitForUserViewPort) {
        this.webView = webView;
        this.animate = animate;
        this.waitForUserViewport = waitForUserViewPort;
        density = webView.getContext().getResources().getDisplayMetrics().density;
    }

    public void onWebViewSizeChanged(int w, int h, int oldw, int oldh) {
        // Zero-sized layouts are skipped; real ones ask the page for a fresh image offset.
        if(w > 0 && h > 0) {
            requestInlineOffset();
        }
    }

    /**
     * @see JSWebInterface.OnImageSizeKnown
     */
    public void onImageSizeKnown(String imgRectInJson) {
        try {
            JSONObject json = new JSONObject(imgRectInJson);
            // getInt drops any fraction. Example: top 100 and bottom 350 at density 2 give a rect
            // from 200 to 700 px.
            float top = json.getInt("top");
            float bottom = json.getInt("bottom");
            float left = json.getInt("left");
            float right = json.getInt("right");
            // A height of zero or less marks the image as not yet visible, so onScrollChanged
            // keeps requesting its offset.
            imageVisible = ((bottom - top) > 0);
            adRect = new Rect((int) (left * density), (int) (top * density), (int) (right * density), (int) (bottom * density));
            updateVisibilityState();
        } catch (JSONException e) {
            AdSdkLogger.logDebug("e: " + e.getMessage());
        }
    }

    /**
     * @see JSWebInterface.OnImageSizeKnown
     */
    public synchronized void onAnimationTick(final int widthPx, final int heightPx) {
        // Set before posting. While it is true, handleVisibilityChange will not refresh, and
        // onAnimationEnd clears it.
        animating = true;
        final FrameLayout placeholder = webView.getInlineAdPlaceholder();
        // The size is applied on the view's UI thread. Sizes in dp are rounded to the nearest px:
        // 250 dp at density 1.5 gives (int)375.5, which is 375.
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (placeholder != null) {
                    placeholder.getLayoutParams().height = (int) (density * heightPx + 0.5f);
                    placeholder.getLayoutParams().width = (int) (density * widthPx + 0.5f);
                    placeholder.requestLayout();
                }
            }
        });
    }

    /**
     * @see JSWebInterface.OnImageSizeKnown
     */
    public void onAnimationEnd() {
        animating = false;
    }

    /**
     * @see JSWebInterface.OnImageSizeKnown
     */
    @Override
    public void onResized() {
        // Uses the last accepted bounds; after a rejected request or a refresh, the 300x250
        // defaults apply.
        int height = DEFAULT_HEIGHT;
        int width = DEFAULT_WIDTH;
        if (resizeBounds != null) {
            height = resizeBounds.getHeight();
            width = resizeBounds.getWidth();
        }

        final FrameLayout placeholder = webView.getInlineAdPlaceholder();
        final int boundsHeight = height;
        final int boundsWidth = width;

        webView.post(new Runnable() {
            @Override
            public void run() {
                placeholder.getLayoutParams().height = (int) (density * boundsHeight + 0.5f);
                placeholder.getLayoutParams().width = (int) (density * boundsWidth + 0.5f);
                placeholder.requestLayout();
            }
        });
    }

    public void onScrollChanged(VerveWebView l, int x, int y, int oldx, int oldy) {
        this.scrollY = y;
        if (!imageVisible) { // only keep getting the image position if the image is not visible
            requestInlineOffset();
        } else {
            notifyListenerPosition();
            updateVisibilityState();
        }
    }

    /**
     * Called whenever adRect may be stale: after size changes, while the image is not visible, and
     * when the ad is enabled.
     */
    private void requestInlineOffset() {
        if (webView != null) {
            webView.loadUrl("javascript: " + "getInlineFragmentOffset();");
        }
    }

    public void onVerveWebViewSizeChanged(VerveWebView l, final int w, final int h, int oldw, int oldh) {
        if(w > 0 && h > 0) {
            // calculate visible webView state
            final Rect scrollBounds = new Rect();
        l.getLocalVisibleRect(scrollBounds);

            // abs keeps the height non-negative whatever order the rect's edges come in.
            visibleHeight = Math.abs(scrollBounds.bottom - scrollBounds.top);

            updateVisibilityState();
        }
    }

    private void updateVisibilityState() {
        if (adRect != null) {
            notifyListenerPosition();
            boolean halfScreen = false;
        	/*
			 * Prioritize: full ad > halfscreen > ad displayed > nothing
			 */
            int visibleState = STATE_OUT_OF_VIEW;
            // In view needs the image strictly inside the viewport, with the viewport's middle
            // below the image's middle. Example with the image at 200–700: scrollY 0 and
            // visibleHeight 1000 give 500 > 450, so in view. Height 800 gives 400, which fails, so
            // the partial check decides.
            if (scrollY < adRect.top && scrollY + visibleHeight > adRect.bottom && scrollY + visibleHeight / 2 > adRect.top + (adRect.bottom - adRect.top) / 2) {
                visibleState = STATE_IN_VIEW;
                Logger.logDebug("a: " + scrollY + visibleHeight / 2);
                Logger.logDebug("b: " + adRect.top + (adRect.bottom - adRect.top) / 2);
                halfScreen = true;
            }

            if (!halfScreen) {
                // Partial when the ranges overlap, counting edges that just touch; otherwise out
                // of view.
                visibleState = (scrollY <= adRect.bottom && scrollY + visibleHeight >= adRect.top) ? STATE_PARTIAL : STATE_OUT_OF_VIEW;
            }

            // Only transitions are acted on, so repeated scroll events in the same state do
            // nothing.
            if (visibleState != lastVisibilityState) {
                handleVisibilityChange(visibleState);
                lastVisibilityState = visibleState;
            }
        }
    }

    private void handleVisibilityChange(int visibleState) {
        if (waitForUserViewport) {
            // only mark ad as visible if the ad image is fully visible on the screen
            if (visibleState == STATE_IN_VIEW) {
                showPlaceholder();
            } else if (canRefresh && visibleState == STATE_OUT_OF_VIEW && refreshAdType == RefreshAdType.NOT_IN_VIEW && !animating) {
                refreshAd();
            }
        } else {
            showPlaceholder();
        }
    }

    private void showPlaceholder() {
        // placeholderShown is set right away rather than inside the runnable, so a second call
        // before the UI thread runs cannot post twice.
        if (canShowAd && !placeholderShown) {

            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.getInlineAdPlaceholder().setVisibility(View.VISIBLE);
                    webView.getInlineAdView().setVisibility(View.VISIBLE);
                    notifyMiddleAdLoaded(animate);
                }
            });

            placeholderShown = true;
        }
    }

    private void notifyMiddleAdLoaded(boolean animate) {

        // A failure to build the JSON is printed and treated like having no bounds.
        String jsonStr = null;
        if (resizeBounds != null) {
            try {
                jsonStr = resizeBounds.getJson();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // With bounds the call is setMiddleAdLoadedSize('<json>', true), passing the JSON as a
        // quoted string; without bounds it is setMiddleAdLoadedSize(undefined, false).
        webView.loadUrl(String.format("javascript: setMiddleAdLoadedSize(%s, %s);", jsonStr == null ? "undefined" : "'" + jsonStr + "'", String.valueOf(animate)));
    }

    void setListener(PositionListener listener) {
        this.listener = listener;
    }

    void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void enableAd() {
        // The page is told first, then the offset is requested, so a visible ad can show as soon
        // as its rect arrives.
        webView.loadUrl("javascript: setCanShowAd();");
        this.canShowAd = true;
        requestInlineOffset();
    }

    /**
     * Drops both listeners; later position and refresh events are then ignored.
     */
    void clearListeners() {
        refreshListener = null;
        listener = null;
    }

    private void notifyListenerPosition() {
        if (adRect != null && listener != null) {
            listener.onPositionChanged(adRect.left, adRect.top, false);
        }
    }

    /**
     * Resets the page and every show-related flag, so the next ad goes through enableAd and
     * showPlaceholder again.
     */
    private void refreshAd() {
        if (refreshListener != null) {
            webView.loadUrl("javascript: resetForNewAd();");
            imageVisible = false;
            placeholderShown = false;
            canShowAd = false;
            resizeBounds = null;
            webView.getInlineAdPlaceholder().setVisibility(View.GONE); // hide the placeholder
            refreshListener.onRefresh();
        } else {
            Logger.logDebug("Cannot refresh ad on - NOT_IN_VIEW: no listener");
        }
    }

    /**
     * @see AdRequestNewBoundsCallback
     */
    public void onAdRequestNewBounds(final ResizeBounds resizeBounds, final boolean animation, CompletionHandler completionHandler) {

        // The limits are the screen size in dp. Example: 1080x1920 px at density 3 gives a maximum
        // of 360x640. A 320x480 request is accepted; 400x300 is rejected, and the handler gets
        // false with a ResizeBounds built from 0, 0, 360 and 640.
        DisplayMetrics dm = webView.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int maxHeight = (int) (dm.heightPixels / density);
        int maxWidth = (int) (screenWidth / density);

        if (resizeBounds.getHeight() > 0 && resizeBounds.getWidth() > 0 && resizeBounds.getHeight() <= maxHeight && resizeBounds.getWidth() <= maxWidth) {
            this.resizeBounds = resizeBounds;
            // Valid bounds are stored and accepted at once; the page gets them now when the
            // placeholder is shown, else once it is shown.
            if (placeholderShown) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyMiddleAdLoaded(animation);
                    }
                });
            }
            completionHandler.complete(true, null);
        } else {
            // A rejection also drops any earlier bounds, so onResized and setMiddleAdLoadedSize go
            // back to their defaults.
            this.resizeBounds = null;
            completionHandler.complete(false, new ResizeBounds(0, 0, maxWidth, maxHeight));
        }
    }

}
