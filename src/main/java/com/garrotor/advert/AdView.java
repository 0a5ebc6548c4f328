package com.garrotor.advert;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.garrotor.advert.internal.AdTouchZone;
import com.garrotor.advert.internal.AdWebView;
import com.garrotor.advert.internal.AdWebViewClient;
import com.garrotor.advert.internal.ExpandedAdClickListenerObserver;
import com.garrotor.advert.internal.MRAIDBridge;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.internal.VRVSDKBridge;
import com.garrotor.advert.internal.VRVSDKBridgeResponseHelper;
import com.garrotor.advert.internal.vrvtypes.ResizeBounds;
import com.garrotor.advert.internal.webvideo.VideoWebChromeClient;

import org.json.JSONObject;

import java.util.List;

/**
 * A banner ad: requests an ad for its keyword and size from the ad server and shows the ad's HTML
 * in an MRAID web view, with the vrvsdk bridge for the ad's extra commands.
 */
public class AdView extends FrameLayout {

    protected boolean isInterstitialAdView = false;
    protected boolean overrideUrlLoading = true;
    protected FullscreenAdSize fullscreenAdSize = FullscreenAdSize.PHONE;
    protected AdSize adSize = AdSize.BANNER;
    protected MRAIDBridge mraidBridge;

    private String adKeyword;
    private AdListener adListener;
    private AdClickedListener adClickedListener;
    private MRAIDListener mraidListener;
    private OnLeaveApplicationListener onLeaveAppListener;
    private AdRequestNewBoundsCallback adResizeCallback;

    private AdWebView webView;
    private VRVSDKBridge vrvsdkBridge;
    private AdRequestTask requestTask;
    private AdRequest adRequest;
    private JSONObject stylingMetadata;
    private View interactionView;
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, VerveAdApi api) {
        super(context);
    }

    protected boolean detectHardwareAcceleration(Context context) {
        return isHardwareAccelerated();
    }

    public void setAdKeyword(String adKeyword) {
        this.adKeyword = adKeyword;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setAdClickedListener(AdClickedListener adClickedListener) {
        this.adClickedListener = adClickedListener;
    }

    public void setMraidListener(MRAIDListener mraidListener) {
        this.mraidListener = mraidListener;
    }

    public void setOnLeaveAppListener(OnLeaveApplicationListener onLeaveAppListener) {
        this.onLeaveAppListener = onLeaveAppListener;
    }

    public void setAdResizeCallback(AdRequestNewBoundsCallback adResizeCallback) {
        this.adResizeCallback = adResizeCallback;
    }

    /**
     * Requests an ad; the ad listener hears the outcome.
     */
    public void requestAd(AdRequest adRequest) {
        cancelAdRequest();
        this.adRequest = adRequest;
        Size size = isInterstitialAdView ? fullscreenSize() : new Size(adSize.getWidth(), adSize.getHeight());
        adRequest.setSize(size);
        requestTask = new AdRequestTask(getContext().getPackageName(), adKeyword, new AdListener() {
            @Override
            public void onAdError(AdError error) {
                requestTask = null;
                if (adListener != null) {
                    adListener.onAdError(error);
                }
            }

            @Override
            public void onNoAdReturned(AdResponse response) {
                requestTask = null;
                if (adListener != null) {
                    adListener.onNoAdReturned(response);
                }
            }

            @Override
            public void onAdLoaded(AdResponse response) {
                requestTask = null;
                adLoaded(response);
            }

            @Override
            public void onAdPageFinished() {
            }
        }, getContext().getApplicationContext(), getContext().getSharedPreferences("verveapi", Context.MODE_PRIVATE));
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adRequest);
    }

    private Size fullscreenSize() {
        Point screen = Utils.getScreenSize(getContext());
        return new Size(Utils.dipFromPix(getContext(), screen.x), Utils.dipFromPix(getContext(), screen.y));
    }

    public void cancelAdRequest() {
        if (requestTask != null) {
            requestTask.cancelRequest(true);
            requestTask = null;
        }
    }

    protected void adLoaded(AdResponse adResponse) {
        showAd(adResponse);
        // one tracking beacon for the shown ad, its request id the token
        new TrackingBeaconTask(AdRequest.beaconEndpoint(getContext()), adResponse.getAdTrackParams().get("r"),
                getContext().getApplicationContext(), getContext().getSharedPreferences("verveapi", Context.MODE_PRIVATE))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adRequest);
        if (adListener != null) {
            adListener.onAdLoaded(adResponse);
        }
    }

    protected void adPageFinished() {
        if (adListener != null) {
            adListener.onAdPageFinished();
        }
    }

    /**
     * Replaces the current ad's web view with a new one showing the ad.
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void showAd(final Ad ad) {
        destroyWebView();
        webView = new AdWebView(findActivity(getContext()));
        mraidBridge = new MRAIDBridge(this, webView, isInterstitialAdView, mraidListener,
                new ExpandedAdClickListenerObserver(this, adClickedListener));
        mraidBridge.getDeviceSupport().setHardwareAccelerated(detectHardwareAcceleration(getContext()));
        if (isInterstitialAdView) {
            webView.setIsInterstitial();
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new VideoWebChromeClient(webView));
        webView.setWebViewClient(new AdWebViewClient(mraidBridge) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                adPageFinished();
            }

            @Override
            public MRAIDBridge.InternalState getMraidLoadedState() {
                return MRAIDBridge.InternalState.DEFAULT;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return overrideUrlLoading(view, url);
            }

            @Override
            public boolean overrideUrlLoading(WebView view, String url) {
                if (!overrideUrlLoading || url == null) {
                    return false;
                }
                Uri uri = Uri.parse(url);
                if (adClickedListener == null || !adClickedListener.onAdClicked(ad, uri)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if (!(getContext() instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    getContext().startActivity(intent);
                    onLeaveApplication();
                }
                return true;
            }
        });
        mraidBridge.initJavascriptInterface(webView);
        vrvsdkBridge = new VRVSDKBridge(this, webView, VRVSDKBridgeResponseHelper.generateLocationInfo(adRequest));
        vrvsdkBridge.initJavascriptInterface(webView);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        String markup = ad instanceof AdResponse ? ((AdResponse) ad).getMarkup() : "";
        webView.loadDataWithBaseURL(null, markup, "text/html", "UTF-8", null);
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof Activity)) {
            throw new IllegalStateException("AdView needs an Activity context");
        }
        return (Activity) context;
    }

    private void destroyWebView() {
        if (webView != null) {
            if (vrvsdkBridge != null) {
                vrvsdkBridge.onAdViewDetached();
                vrvsdkBridge.destroyAudioVolumeObserver();
            }
            if (mraidBridge != null) {
                mraidBridge.setState(MRAIDBridge.InternalState.WEBVIEW_DESTROYED);
            }
            removeView(webView);
            webView.destroy();
            webView = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (interactionView != null && scrollChangedListener != null) {
            interactionView.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        }
        destroyWebView();
        super.onDetachedFromWindow();
    }

    public AdWebView getWebView() {
        return webView;
    }

    public void registerFriendlyView(View view) {
        if (webView != null) {
            webView.registerFriendlyView(view);
        }
    }

    public void pause() {
        if (webView != null) {
            webView.pause();
        }
    }

    public void resume() {
        if (webView != null) {
            webView.resume();
        }
    }

    public void onLeaveApplication() {
        if (onLeaveAppListener != null) {
            onLeaveAppListener.onLeaveApplication();
        }
    }

    public void setBackgroundTransparent() {
        setBackgroundColor(Color.TRANSPARENT);
        if (webView != null) {
            webView.setBackgroundTransparent();
        }
    }

    public boolean getMediaPlaybackRequiresUserAction() {
        return webView != null && webView.getSettings().getMediaPlaybackRequiresUserGesture();
    }

    public void setTouchIgnoreZones(List<AdTouchZone> zones) {
        if (webView != null) {
            webView.setTouchIgnoreZones(zones);
        }
    }

    public boolean isStylingMetadataSet() {
        return stylingMetadata != null;
    }

    public JSONObject getStylingMetadata() {
        return stylingMetadata;
    }

    public boolean isAdResizeCallbackSet() {
        return adResizeCallback != null;
    }

    /**
     * Asks the app's resize callback for new bounds; the answer comes back through
     * {@link CompletionHandler#complete}.
     */
    public void invokeAdResizeCallback(ResizeBounds bounds, boolean animate, String callbackId) {
        adResizeCallback.onAdRequestNewBounds(bounds, animate, new CompletionHandler(callbackId, this, bounds, animate));
    }

    void onBoundsChangeCompleted(String callbackId, boolean successful, ResizeBounds availableBounds, ResizeBounds requestedBounds, boolean animate) {
        if (successful) {
            new AdBoundsApplier().applyBounds(getContext(), this, requestedBounds, animate);
        }
        if (vrvsdkBridge != null) {
            vrvsdkBridge.sendBoundsRequestCallback(successful, successful ? null : "Bounds not available.", availableBounds, callbackId);
        }
    }

    /**
     * The scrolling view the ad sits in: the ad learns the scroll position through the vrvsdk
     * scroll data.
     */
    public void setViewInteraction(final View scrollView) {
        if (interactionView != null && scrollChangedListener != null) {
            interactionView.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        }
        interactionView = scrollView;
        scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                sendScrollData();
            }
        };
        scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
    }

    private void sendScrollData() {
        if (vrvsdkBridge == null || interactionView == null) {
            return;
        }
        Context c = getContext();
        int[] frame = new int[2];
        interactionView.getLocationOnScreen(frame);
        int[] ad = new int[2];
        getLocationOnScreen(ad);
        View content = interactionView instanceof ViewGroup && ((ViewGroup) interactionView).getChildCount() > 0
                ? ((ViewGroup) interactionView).getChildAt(0) : interactionView;
        boolean inside = false;
        for (Object parent = getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
            inside |= parent == interactionView;
        }
        vrvsdkBridge.onScrollData(
                new Point(Utils.dipFromPix(c, frame[0]), Utils.dipFromPix(c, frame[1])),
                new Size(Utils.dipFromPix(c, interactionView.getWidth()), Utils.dipFromPix(c, interactionView.getHeight())),
                new Size(Utils.dipFromPix(c, content.getWidth()), Utils.dipFromPix(c, content.getHeight())),
                new Point(Utils.dipFromPix(c, interactionView.getScrollX()), Utils.dipFromPix(c, interactionView.getScrollY())),
                new Point(Utils.dipFromPix(c, ad[0] - frame[0] + interactionView.getScrollX()), Utils.dipFromPix(c, ad[1] - frame[1] + interactionView.getScrollY())),
                new Size(Utils.dipFromPix(c, getWidth()), Utils.dipFromPix(c, getHeight())),
                inside);
    }
}
