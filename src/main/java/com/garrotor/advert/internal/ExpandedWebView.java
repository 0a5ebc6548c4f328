/*
 * A full-screen AdWebView, marked as interstitial, that runs JavaScript without caching and routes
 * link navigation through a UrlHandler. Each navigation builds a fresh handler with three openers
 * registered in order: a click opener that reports to the observer's clicked listener, then SMS
 * and telephone openers that tell the ad view when the user leaves the application. URLs that no
 * opener claims fall through to AdWebViewClient. Friendly views are kept as weak references until
 * IAS is initialised, after which they go straight to the base class.
 */
package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garrotor.advert.AdView;
import com.garrotor.advert.internal.urlhandling.SMSUrlOpener;
import com.garrotor.advert.internal.urlhandling.TelUrlOpener;
import com.garrotor.advert.internal.urlhandling.UrlHandler;
import com.garrotor.advert.internal.urlhandling.UrlOpener;
import com.garrotor.advert.internal.webvideo.VideoWebChromeClient;
import com.garrotor.advert.internal.webvideo.VideoWebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *
 *         This is the webview used for interstitials and when an ad was expanded by the user
 */
@SuppressWarnings("deprecation")
public class ExpandedWebView extends AdWebView implements VideoWebView.VideoWebViewAvidListener {

    /**
     * May be null. Each use checks it, so clicks and leave-application events are then dropped.
     */
    private final ExpandedAdClickListenerObserver clickListenerObserver;

    /**
     * @see AdWebView
     *
     * @param context
     * @param mraidBridge
     * @param listener if not null, the interstitial will notify about ad clicks
     */
    public ExpandedWebView(Activity context, final MRAIDBridge mraidBridge, ExpandedAdClickListenerObserver listener) {
        super(context);
        // Marks the view as interstitial before the listener and web settings are set up.
        setIsInterstitial();
        clickListenerObserver = listener;
        setAvidListener(this);
        setUpWebView(mraidBridge);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView(final MRAIDBridge mraidBridge) {
        setWebChromeClient(new VideoWebChromeClient(this));

        setWebViewClient(new AdWebViewClient(mraidBridge) {
            // handles API < 21
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                 // Short-circuits: the superclass only sees the URL when no opener claims it.
                 return createUrlHandler(view, url).handleUrl(url) || super.shouldOverrideUrlLoading(view, url);
            }

            //handles API >= 21
            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A null request or request URL leaves url null, and ClickUrlOpener returns false
                // for a null URL.
                String url = null;
                if(request != null && request.getUrl() != null) {
                    url = request.getUrl().toString();
                }
                return createUrlHandler(view, url).handleUrl(url) || super.shouldOverrideUrlLoading(view, request);
            }

            private UrlHandler createUrlHandler(final WebView view, final String url) {
                UrlOpener.UrlOpenerListener urlOpenerListener = new UrlOpener.UrlOpenerListener() {

                    @Override
                    public void onLeaveApplication() {
                        // Without an observer there is no ad view to notify.
                        if (clickListenerObserver == null) {
                            return;
                        }
                        // The ad view may already have been released, in which case no one is
                        // notified.
                        AdView adView = (AdView) clickListenerObserver.getAdViewReference().get();
                        if (adView != null) {
                            adView.onLeaveApplication();
                        }
                    }
                };
                // A new handler per navigation binds the openers to the current activity context.
                UrlHandler urlHandler = new UrlHandler();
                urlHandler.addUrlOpener(new ClickUrlOpener());
                urlHandler.addUrlOpener(new SMSUrlOpener(ExpandedWebView.this.getActivityContext(), urlOpenerListener));
                urlHandler.addUrlOpener(new TelUrlOpener(ExpandedWebView.this.getActivityContext(), urlOpenerListener));

                return urlHandler;
            }

            /**
             * Get the MRAID state after loading.
             *
             * @return MRAID state
             */
            @Override
            public MRAIDBridge.InternalState getMraidLoadedState() {
                // A load that finishes while still in EXPANDED_WEBVIEW_LOADING, which
                // ExpandedAdActivity sets before loadExpandUrl, becomes EXPANDED. Any other state
                // maps to WEBVIEW_DESTROYED.
                return mraidBridge.getStateType() == MRAIDBridge.InternalState.EXPANDED_WEBVIEW_LOADING ?
                    MRAIDBridge.InternalState.EXPANDED : MRAIDBridge.InternalState.WEBVIEW_DESTROYED;
            }

            class ClickUrlOpener extends UrlOpener {

                public ClickUrlOpener() {
                    super(null);
                }

                @Override
                public boolean openUrl(String url) {
                    // Returns the clicked listener's answer. A true result makes
                    // shouldOverrideUrlLoading return true, so the WebView does not load the URL
                    // itself.
                    if (clickListenerObserver != null && url != null) {
                        return clickListenerObserver.getAdClickedListener().onAdClicked(null, Uri.parse(url));
                    }

                    return false;
                }

            }
        });

        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings webSettings = getSettings();
        // With the wide viewport off, the page lays out at the view's own width instead of a
        // desktop-width viewport.
        webSettings.setUseWideViewPort(false);
        webSettings.setJavaScriptEnabled(true);

        // plugin state is only set up to API 18
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webSettings.setPluginState(WebSettings.PluginState.ON);
        }

        // disable caching
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        mraidBridge.initJavascriptInterface(this);
    }

    /**
     * Filled only until IAS is initialised; after that, registerFriendlyView forwards views to the
     * base class and does not add them here.
     */
    private final List<WeakReference<View>> friendlyViews = new ArrayList<>();

    @Override
    public void registerFriendlyView(View v) {
        if (isIasInitialized()) {
            super.registerFriendlyView(v);
        } else {
            // init prunes entries whose views were collected before the new one is added, so dead
            // references do not pile up.
            init();
            friendlyViews.add(new WeakReference<>(v));
        }
    }

    // drops references to views that were already collected
    private void init() {
        for (Iterator<WeakReference<View>> iterator = friendlyViews.iterator(); iterator.hasNext(); ) {
            WeakReference<View> viewWeakReference = iterator.next();
            if (viewWeakReference == null || viewWeakReference.get() == null){
                iterator.remove();
            }
        }
    }

    @Override
    public List<WeakReference<View>> onRequireFriendlyViews() {
        // Returns the live list, so later registrations before IAS starts are visible to the
        // caller.
        return friendlyViews;
    }
}
