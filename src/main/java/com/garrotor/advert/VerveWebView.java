package com.garrotor.advert;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.garrotor.advert.internal.VerveWebViewInternal;

/**
 * An article view with an inline ad: scrolls a web view whose page gets the inline ad fragment;
 * the inline ad view is placed over the fragment and follows the scrolling.
 */
public class VerveWebView extends ScrollView {

    public interface OnVerveWebViewScrollListener {
        void onScrollChanged(VerveWebView view, int x, int y, int oldx, int oldy);

        void onVerveWebViewSizeChanged(VerveWebView view, int w, int h, int oldw, int oldh);
    }

    private final VerveWebViewInternal webView;
    private OnVerveWebViewScrollListener scrollListener;

    public VerveWebView(Context context) {
        this(context, null);
    }

    public VerveWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        RelativeLayout content = new RelativeLayout(context);
        webView = attrs != null ? new VerveWebViewInternal(context, attrs) : new VerveWebViewInternal(context);
        content.addView(webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        webView.setInlineAdContainer(this);
        webView.setVerveInternalLoadListener(new VerveWebViewInternal.OnVerveWebViewInternalLoaded() {
            @Override
            public void onVerveWebViewInternalLoaded() {
                webView.setInlineAdHandlerScrollListener(VerveWebView.this);
            }
        });
    }

    /**
     * The web view that loads the article (loadDataWithBaseURL) and holds the ad settings.
     */
    public VerveWebViewInternal getWebView() {
        return webView;
    }

    public void setScrollListener(OnVerveWebViewScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (scrollListener != null) {
            scrollListener.onVerveWebViewSizeChanged(this, w, h, oldw, oldh);
        }
    }
}
