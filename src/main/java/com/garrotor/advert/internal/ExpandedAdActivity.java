/*
 * Shows an MRAID ad expanded in a full-screen activity. It either moves an existing AdWebView out
 * of its parent into this activity, or creates a new ExpandedWebView that loads a URL. onCreate
 * reads ExpandedAdActivityData from the intent, builds a translucent root layout with a centred
 * container, sizes that container from the bridge's expand properties, and adds the web view and a
 * close control. On close, a moved web view is put back into its original parent with its saved
 * layout params before the activity finishes. On destroy, a created web view is destroyed and the
 * bridge gets its previous container back; a moved one is destroyed only if the ad itself is gone.
 */
package com.garrotor.advert.internal;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garrotor.advert.internal.mraidtypes.ExpandProperties;

import java.lang.ref.WeakReference;

public class ExpandedAdActivity extends AdActivityBase implements AdWebView.OnSizeChangeListener, MRAIDBridge.MraidHandler {

	private MRAIDBridge mraidBridge;
	private AdWebView webView;
	private RelativeLayout adContainer;
	private CloseControl closeControl;
	
	/**
	 * Starts as an empty reference, so onClose can call get() even when nothing was saved. The
	 * weak reference means the activity does not keep the original parent alive.
	 */
	private WeakReference<ViewGroup> parentRef = new WeakReference<ViewGroup>(null);
	/**
	 * The bridge's container from before getOrCreateWebView replaced it with the new web view.
	 * onDestroy hands it back when the view was created here and the ad view still exists.
	 */
	private AdWebView originalContainer;
	private ViewGroup.LayoutParams originalLayoutParams;
	/**
	 * True when the web view came from the intent data. Such a view is returned to its parent on
	 * close instead of being destroyed.
	 */
	private boolean reparented;
	
	private String url;
	
	private MRAIDOrientationHandler orientationHandler;
	
	private ExpandedAdClickListenerObserver clickListenerObserver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Activity activity = getActivity();
		
		final ExpandedAdActivityData data = (ExpandedAdActivityData) getIntentData();
		if (data != null) {
			url = data.getUrl();
			webView = data.getWebView();
			mraidBridge = data.getMraidBridge();
			clickListenerObserver = data.getAdClickListenerObserver();
			// The view must be detached before it can be added to adContainer. Its parent and
			// layout params are saved first, so onClose can reinsert it as it was.
			if (webView != null) { // reparented to activity
				reparented = true;
				ViewGroup parent = (ViewGroup)webView.getParent();
				parentRef = new WeakReference<ViewGroup>(parent);
				originalLayoutParams = webView.getLayoutParams();
				parent.removeView(webView);
			} else { // we have to create the web view
				reparented = false;
				// mraidBridge was read from the data just above, because creating the view
				// registers it as the bridge's container.
				getOrCreateWebView();
			}
		}
		
		// Also reached when no intent data was passed: the expanded flag is cleared and the
		// activity finishes without building a layout.
		if (mraidBridge == null) {
			// Missing requirements - Cancel expansion
			GlobalState.setAdExpanded(false);
			activity.finish();
		} else {
			// requestWindowFeature has to run before setContentView below, which is why the window
			// is set up first.
			activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			if (Build.VERSION.SDK_INT >= 11)
				mraidBridge.getDeviceSupport().setHardwareAccelerated(true);

			// Makes this activity the bridge's handler for close, custom-close changes and the
			// visible context.
			mraidBridge.setMraidHandler(this);

			activity.setContentView(createLayout());

			setUpContent();
			// getOrCreateWebView returns the view already placed by setUpContent, so no second
			// view is made. Its size changes reach the bridge through onWebViewSizeChanged.
			getOrCreateWebView().setOnSizeChangeListener(new WeakReference<AdWebView.OnSizeChangeListener>(this));
			
			orientationHandler = new MRAIDOrientationHandler(getActivity(), mraidBridge);
		}
	}

	private ViewGroup createLayout() {
		final Activity activity = getActivity();
		RelativeLayout layout = new RelativeLayout(activity);
		RelativeLayout.LayoutParams wrapContentAndCenter = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(wrapContentAndCenter);
		// An alpha of 70 out of 255 gives a translucent black backdrop around a smaller ad.
		layout.setBackgroundColor(Color.argb(70, 0, 0, 0));
		
		adContainer = new RelativeLayout(activity);
		// Placeholder params only; updateLayoutParams replaces them once the expand size is known.
		wrapContentAndCenter = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		adContainer.setLayoutParams(wrapContentAndCenter);
		
		layout.addView(adContainer);
		
		return layout;
	}

	
	@Override
	protected void handleOnResume() {
		if (webView != null)
			webView.onActivityResume();
	}
	
	@Override
	protected void handleOnPause() {
		if (webView != null) {
			Activity activity = getActivity();
			// A moved view gets the plain pause. A created view is also told whether the activity
			// is finishing and which configuration changes are in progress.
			if (reparented)
				webView.onActivityPause();
			else
				webView.onActivityPause(activity.isFinishing(), activity.getChangingConfigurations());
		}
	}

	@Override
	public OrientationHandlerInterface getOrientationHandler() {
		// Falls back to the base handler when onCreate finished early and never built one.
		return (orientationHandler != null) ? orientationHandler : super.getOrientationHandler();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Screen size changes on rotation, so the container is re-clamped and re-centred against
		// the new bounds.
		updateLayoutParams();
	} 
	
	private boolean isAdDestroyed() {
		return ((mraidBridge == null) || mraidBridge.isAdViewDestroyed());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// A view created here belongs to this activity and is always destroyed. A moved view is
		// destroyed only when the bridge reports its ad view destroyed, or there is no bridge.
		if (!reparented) {
			destroyWebView();
			if ((mraidBridge != null) && !mraidBridge.isAdViewDestroyed())
				mraidBridge.setContainer(originalContainer);
		} else {
			if (isAdDestroyed())
				destroyWebView();
			// Clearing the field keeps this activity from touching a view that now lives in its
			// original parent.
			webView = null; // prevent this activity from destroying the un-parented webview
		}
	}
	
	private void destroyWebView() {
		if (webView != null) {
			webView.onActivityDestroy();
			webView = null;
		}
	}
	
	private void setUpContent() {
		final Activity activity = getActivity();
		final AdWebView expandedView = getOrCreateWebView();
		
		updateLayoutParams();

		// Index 0 keeps the web view beneath the close control that is added next.
		adContainer.addView(expandedView, 0, 
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		// The default close indicator shows unless the ad asked for a custom close;
		// onUseCustomCloseChanged keeps it in step later.
		closeControl = new CloseControl(activity, "top-right", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mraidBridge.close();
			}
		}, !mraidBridge.getUseCustomClose());
		adContainer.addView(closeControl);
		
		// Only a created view has a URL. The state is set to EXPANDED_WEBVIEW_LOADING first, so
		// the web view client's getMraidLoadedState maps the finished load to EXPANDED.
		if (url != null) {
			mraidBridge.setState(MRAIDBridge.InternalState.EXPANDED_WEBVIEW_LOADING);
			expandedView.loadExpandUrl(url);
		}
		
		expandedView.registerFriendlyView(closeControl);
		
		if (reparented) {
			expandedView.onExpand(getActivity());
		}
	}
	
	/**
	 * Example: with a 1080x1920 screen and an expand size of 400x600 dp at density 3, the width of
	 * 1200 px is clamped to 1080 and the height of 1800 px stays. Negative sizes also fall back to
	 * the screen size, and the default size fills the parent. Either way the container is centred.
	 */
	private void updateLayoutParams() {
		final Activity activity = getActivity();
		Point screenSize = Utils.getScreenSize(activity);
		int screenWidth = screenSize.x;
		int screenHeight = screenSize.y;
		
		ExpandProperties expandPropertiesObject = mraidBridge.getExpandPropertiesObject();
		
		RelativeLayout.LayoutParams lp_wrapContentAndCenter;
		
		if (expandPropertiesObject.isDefaultSize()) {
			lp_wrapContentAndCenter = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		} else {
			int exWidthPix = Utils.pixFromDip(activity, expandPropertiesObject.getWidth());
			int exHeightPix = Utils.pixFromDip(activity, expandPropertiesObject.getHeight());
			
			Logger.logDebug("MRAID exWidthPix " + exWidthPix);
			
			if (exWidthPix > screenWidth || exWidthPix < 0)
				exWidthPix = screenWidth; 
			
			if (exHeightPix > screenHeight || exHeightPix < 0)
				exHeightPix = screenHeight; 
			
			lp_wrapContentAndCenter = new RelativeLayout.LayoutParams(exWidthPix, exHeightPix);
		}
		
		lp_wrapContentAndCenter.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp_wrapContentAndCenter.addRule(RelativeLayout.CENTER_VERTICAL);
		adContainer.setLayoutParams(lp_wrapContentAndCenter);
	}
	
	/**
	 * Creates an ExpandedWebView only on the first call and swaps it in as the bridge's container,
	 * remembering the previous one. Later calls return the same view.
	 */
	private AdWebView getOrCreateWebView() {
		if (webView != null) {
			return webView;
		} else {
			webView = new ExpandedWebView(getActivity(), mraidBridge, clickListenerObserver);
			originalContainer = mraidBridge.getContainer();
			mraidBridge.setContainer(webView);
			return webView;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and turned into a bridge close whenever a bridge exists; otherwise it
		// gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mraidBridge != null ) {
			mraidBridge.close();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClose() {
		// The view is first removed from adContainer. If the original parent has been collected,
		// the view is left detached.
		if (reparented) { // reparent webview to original view
			((ViewGroup)webView.getParent()).removeView(webView);
			ViewGroup parent = parentRef.get();
			if (parent != null)
				parent.addView(webView, 0, originalLayoutParams);
		}
		getActivity().finish();
	}
	
	@Override
	public Context getVisibleContext() {
		return getActivity();
	}
	
	@Override
	public void onUseCustomCloseChanged(boolean b) {
		closeControl.setShowDefaultIndicator(!b);
	}

	@Override
	public void onWebViewSizeChanged(int w, int h, int oldw, int oldh) {
		if (mraidBridge != null) {
			mraidBridge.onSizeChange(w, h);
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// A moved view is told it has collapsed; this runs after the base finish.
		if (reparented) {
			webView.onCollapse();
		}
	}

	/**
	 * Carries the activity's inputs through the intent. A non-null webView means the view is
	 * reparented; otherwise url is loaded into a new view.
	 */
	public static class ExpandedAdActivityData {
		private final MRAIDBridge mraidBridge;
		private final String url;
		private final AdWebView webView;
		private final ExpandedAdClickListenerObserver adClickListenerObserver;

		public ExpandedAdActivityData(MRAIDBridge mraidBridge, String url, AdWebView webView, ExpandedAdClickListenerObserver listener) {
			this.mraidBridge = mraidBridge;
			this.url = url;
			this.webView = webView;
			this.adClickListenerObserver = listener;
		}

		public MRAIDBridge getMraidBridge() {
			return mraidBridge;
		}
		
		public String getUrl() {
			return url;
		}
		
		public AdWebView getWebView() {
			return webView;
		}
		
		public ExpandedAdClickListenerObserver getAdClickListenerObserver() {
			return adClickListenerObserver;
		}
		
	}
	
}
