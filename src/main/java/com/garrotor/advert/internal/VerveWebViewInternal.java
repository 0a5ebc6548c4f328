/*
 * Extends WebView so that HTML given to loadDataWithBaseURL gets an inline ad fragment spliced in
 * at a percentage of the content, plus a position-detection script and a JavaScript bridge. When
 * the page first reports full progress, an InlineAdView is inflated into a placeholder and added
 * to the WebView's RelativeLayout parent. InlineAdHandler then receives bridge, size, scroll and
 * resize events, moves that placeholder and triggers ad refreshes. Settings from XML attributes or
 * setters must be in place before loading. destroy tears down the handler, the bridge and the
 * placeholder.
 */
package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garrotor.advert.AdClickedListener;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.Category;
import com.garrotor.advert.R;
import com.garrotor.advert.VerveWebView;

import java.lang.ref.WeakReference;

public class VerveWebViewInternal extends WebView {
	private static final int DEFAULT_INJECT_PERCENTAGE = 50;
	private static final String DEFAULT_KEYWORD = "adsdkexample";
	private static final boolean DEBUG_ENABLED = false;
	private static final String JS_BRIDGE_NAME = "MiddleAdAndroidBridge";
	private static final boolean FORCE_RELOAD = false;
	private static final boolean SHOW_PLACEHOLDER = false;
	private static final Category DEFAULT_CATEGORY = Category.HOME_PAGE;

	/**
	 * Set to true the first time page progress reaches 100 and never reset, so it stays true
	 * across later loads.
	 */
	private boolean loaded = false;

	private int injectPercentage = DEFAULT_INJECT_PERCENTAGE;
	private String adKeyword = DEFAULT_KEYWORD;
	private boolean limitUserTrackingEnabled = false;
	private Category adCategory = DEFAULT_CATEGORY;
	private boolean doAnimate = false;
	private boolean waitForUserViewPort = false;

	private InlineAdHandler inlineAdHandler;
	private InlineAdView inlineAdView;

	/**
	 * Wrapper around inlineAdView, added as a sibling in the parent RelativeLayout and moved with
	 * setX/setY or animate rather than laid out inside the page.
	 */
	FrameLayout inlineAdPlaceholder;

	private WebViewSizeChangedForJS sizeChangedListener;
	private OnVerveWebViewInternalLoaded loadListener;
	private AdClickedListener adClickedListener;
	private AdListener adListener;

	/**
	 * Held weakly so this view does not keep the outer VerveWebView alive; it is read only once,
	 * in setUpInlineAd.
	 */
	private WeakReference<VerveWebView> adContainer;

	public void setInlineAdContainer(VerveWebView adContainer) {
		this.adContainer = new WeakReference<>(adContainer);
	}

	public void setVerveInternalLoadListener(OnVerveWebViewInternalLoaded verveInternalLoadListener) {
		this.loadListener = verveInternalLoadListener;
	}

	public VerveWebViewInternal(Context context) {
		super(context);

		configureWebView();
	}
	
	public VerveWebViewInternal(Context context, AttributeSet attrs) {
		super(context, attrs);

		setAttributes(attrs);
		configureWebView();
	}

	public VerveWebViewInternal(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setAttributes(attrs);
		configureWebView();
	}

	private void setAttributes(AttributeSet attrs){
		// Attributes are skipped in edit mode. Outside it, all are read from the
		// "com.garrotor.advert" namespace, and a missing or empty ad_keyword keeps the
		// default.
		if (!isInEditMode()) {
			doAnimate = attrs.getAttributeBooleanValue("com.garrotor.advert", "animate", false);
			waitForUserViewPort = attrs.getAttributeBooleanValue("com.garrotor.advert", "wait_for_user_viewport", false);

			injectPercentage = attrs.getAttributeIntValue("com.garrotor.advert", "ad_placement", DEFAULT_INJECT_PERCENTAGE);
			String keyWordAttr = attrs.getAttributeValue("com.garrotor.advert", "ad_keyword");
			if (!TextUtils.isEmpty(keyWordAttr))
				adKeyword = keyWordAttr;
		}
	}

	public void setAdClickedListener(AdClickedListener adClickedListener) {
		this.adClickedListener = adClickedListener;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setInjectPercentage(int injectPercentage) {
		this.injectPercentage = injectPercentage;
	}

	public void setAdKeyword(String keyword) {
		this.adKeyword = keyword;
	}

	public void setLimitUserTrackingEnabled(boolean limitUserTrackingEnabled) {
		this.limitUserTrackingEnabled = limitUserTrackingEnabled;
	}

	public void setDoAnimate(boolean doAnimate) {
		this.doAnimate = doAnimate;
	}

	public void setAdCategory(Category adCategory) {
		this.adCategory = adCategory;
	}

	public void setWaitForUserViewPort(boolean waitForUserViewPort) {
		this.waitForUserViewPort = waitForUserViewPort;
	}

	public InlineAdHandler getInlineAdHandler(){
		return inlineAdHandler;
	}

	public InlineAdView getInlineAdView(){
		return inlineAdView;
	}

	public FrameLayout getInlineAdPlaceholder() { return inlineAdPlaceholder; }

	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType,
				      				String encoding, String historyUrl) {
		// The HTML is rewritten first because buildInlineHtml also registers the JavaScript
		// bridge, and an object added with addJavascriptInterface is only visible to page scripts
		// after the next load, which is the super call below.
		String modData = buildInlineHtml(data);
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
				// The inlineAdView null check limits ad setup to the first completion that creates
				// the view. If the fragment asset was empty, no handler exists and setUpInlineAd
				// returns early, so the load listener fires on every completed load.
				if (progress >= 100) {
					loaded = true;

					if (inlineAdView == null) {
						setUpInlineAd();
						if (loadListener != null)
							loadListener.onVerveWebViewInternalLoaded();
					}
				}
			}
		});
		super.loadDataWithBaseURL(baseUrl, modData, mimeType, encoding, historyUrl);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void configureWebView() {
		getSettings().setJavaScriptEnabled(true);
		getSettings().setLoadWithOverviewMode(false);
	}

	@SuppressLint("AddJavascriptInterface")
	private void addJavascriptBridge(boolean animate) {
		if (inlineAdHandler == null)
			inlineAdHandler = new InlineAdHandler(this, animate, waitForUserViewPort);
		addJavascriptInterface(new JSWebInterface(inlineAdHandler), JS_BRIDGE_NAME);

		sizeChangedListener = inlineAdHandler;
	}

	private void setUpInlineAd() {
		if (inlineAdHandler == null)
			return;
		// Inflated with a null root, so its layout comes only from the RelativeLayout params set
		// below.
		inlineAdPlaceholder = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.rectangle_adview_inline, null);

		inlineAdView = (InlineAdView) inlineAdPlaceholder.findViewById(R.id.adview_rectangle);
		inlineAdView.setAdKeyword(adKeyword);
		inlineAdView.setVisibility(View.INVISIBLE);
		inlineAdView.setOnInlineAdLoadedListener(new InlineAdView.OnInlineAdLoadedListener() {
			@Override
			public void onInlineAdLoaded() {
				if (inlineAdHandler != null)
					inlineAdHandler.enableAd();
			}
		});
		inlineAdView.setAdResizeCallback(inlineAdHandler);
		inlineAdView.setListeners(adClickedListener, adListener);

		if (adContainer != null && adContainer.get() != null)
			inlineAdView.setViewInteraction(adContainer.get());

		inlineAdHandler.setListener(new InlineAdHandler.PositionListener() {
			private final boolean animateSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;

			@Override
			public void onPositionChanged(final int x, final int y, final boolean animate) {
				// Posting to the placeholder's queue runs the move on the UI thread whatever
				// thread the handler calls from. Animation needs ViewPropertyAnimator from API 12
				// (HONEYCOMB_MR1); otherwise the placeholder jumps straight to the position.
				inlineAdPlaceholder.post(new Runnable() {
					@Override
					public void run() {
						if (animate && animateSupported) {
							inlineAdPlaceholder.animate()
									.x(x)
									.y(y);
						} else {
							inlineAdPlaceholder.setX(x);
							inlineAdPlaceholder.setY(y);
						}
					}
				});
			}
		});

		// Full width and aligned left, so only the x and y from the position listener place the
		// ad. The cast below requires the WebView's parent to be a RelativeLayout.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		((RelativeLayout)getParent()).addView(inlineAdPlaceholder, params);

		inlineAdHandler.setRefreshListener(new InlineAdHandler.RefreshListener() {
			@Override
			public void onRefresh() {
				loadAd();
			}
		});
		loadAd();
	}

	/**
	 * A new AdRequest is built on every call, so category or tracking changes made after setup
	 * apply to the next refresh, while the keyword was fixed on the view during setup.
	 */
	private void loadAd() {
		AdRequest adRequest = new AdRequest();
		adRequest.setCategory(adCategory);
		adRequest.setLimitUserTrackingEnabled(limitUserTrackingEnabled);
		inlineAdView.requestAd(adRequest);
	}

	/**
	 * Inserts the fragment asset at the position InlineAdInjectionPosHandler computes for
	 * injectPercentage; a result of -1 leaves the HTML as it is.
	 */
	private String buildInlineHtml(String htmlData) {
		String inline_html = Utils.readAsset(getContext(), "v2_story_inline_fragment_internal.html");

		if (!TextUtils.isEmpty(inline_html) && !TextUtils.isEmpty(htmlData)) {
			// On phones in portrait, the first div style attribute match in the fragment is
			// replaced with auto left and right margins, centring the media content.
			if (!Utils.isTablet(getContext()) && !Utils.isLandscape(getContext())) {
				final String mediaContentMargin = "\"margin-left: auto; margin-right: auto;\"";
				inline_html = inline_html.replaceFirst("(<div.*style\\s*=\\s*)['\"].*['\"]", "$1" + mediaContentMargin);
			}
		}
		InlineAdInjectionPosHandler iip = new InlineAdInjectionPosHandler(htmlData);
		final int injectPos = iip.getInjectionPositionForPercentage(injectPercentage);

		if (injectPos != -1) {
			StringBuilder html = new StringBuilder( htmlData );
			html.insert(injectPos, inline_html != null ? inline_html : "");
			htmlData = html.toString();
		}

		// Only literal <head> and <body> tags without attributes are rewritten, the body becoming
		// <body onLoad="bodyOnLoad(true)">. The bridge, and with it the handler that setUpInlineAd
		// needs, exists only when the fragment is non-empty.
		if (!TextUtils.isEmpty(inline_html)) {
			htmlData = htmlData.replace("<head>", "<head>\n<script type=\"text/javascript\" src=\"file:///android_asset/v2_detect_ad_pos_script_internal.js\"></script>")
				.replace("<body>", String.format("<body onLoad=\"bodyOnLoad(%s)\">", true));
			addJavascriptBridge(doAnimate);
		}
		return htmlData;
	}

	/**
	 * Does nothing until the inline ad is set up, so it belongs after the load listener reports
	 * completion.
	 */
	public void setInlineAdHandlerScrollListener(VerveWebView scrollView) {
		if (inlineAdView != null)
			scrollView.setScrollListener(inlineAdHandler);
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		if (sizeChangedListener != null) {
			sizeChangedListener.onWebViewSizeChanged(w, h, ow, oh);
		}
	}

	@Override
	public void destroy() {
		// The handler and bridge are released before the placeholder is detached and the WebView
		// destroyed. The placeholder is removed only if setup created the ad view.
		releaseInlineAd();

		if (inlineAdView != null) {
			((ViewGroup)inlineAdPlaceholder.getParent()).removeView(inlineAdPlaceholder);
		}

		super.destroy();
	}

	private void releaseInlineAd() {
		// A second call finds the handler null and does nothing.
		if (inlineAdHandler != null){
			inlineAdHandler.clearListeners();
			removeJavascriptInterface(JS_BRIDGE_NAME);
			sizeChangedListener = null;
			inlineAdHandler = null;
		}
	}

	public int getInjectPercentage() {
		return injectPercentage;
	}

	public String getAdKeyword() {
		return adKeyword;
	}

	public boolean isLimitUserTrackingEnabled() {
		return limitUserTrackingEnabled;
	}

	public Category getAdCategory() {
		return adCategory;
	}

	public boolean isDoAnimate() {
		return doAnimate;
	}

	public boolean isWaitForUserViewPort() {
		return waitForUserViewPort;
	}

	public interface WebViewSizeChangedForJS {
		void onWebViewSizeChanged(int w, int h, int ow, int oh);
	}

	public interface OnVerveWebViewInternalLoaded {
		void onVerveWebViewInternalLoaded();
	}
}
