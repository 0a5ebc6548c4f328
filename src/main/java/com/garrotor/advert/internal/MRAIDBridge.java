package com.garrotor.advert.internal;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.garrotor.advert.AdView;
import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.MRAIDState;
import com.garrotor.advert.internal.mraidtypes.ExpandProperties;
import com.garrotor.advert.internal.mraidtypes.Position;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * The native side of an ad's MRAID API: keeps the ad's state, answers the ad's expand, close,
 * open and property calls (JS object {@value #JS_INTERFACE_NAME}), and tells the ad about state
 * and size changes through the injected mraid controller.
 */
public class MRAIDBridge {
	static final String JS_INTERFACE_NAME = "inova_android_mraid";

	/**
	 * Whoever shows the ad's current (expanded or full screen) presentation.
	 */
	public interface MraidHandler {
		void onClose();

		Context getVisibleContext();

		void onUseCustomCloseChanged(boolean useCustomClose);
	}

	public enum InternalState {
		LOADING(MRAIDState.LOADING),
		DEFAULT(MRAIDState.DEFAULT),
		EXPANDED_WEBVIEW_LOADING(MRAIDState.EXPANDED),
		EXPANDED(MRAIDState.EXPANDED),
		HIDDEN(MRAIDState.HIDDEN),
		WEBVIEW_DESTROYED(MRAIDState.HIDDEN);

		private final MRAIDState mraidState;

		InternalState(MRAIDState mraidState) {
			this.mraidState = mraidState;
		}

		public MRAIDState getMraidState() {
			return mraidState;
		}
	}

	public static class DeviceSupport {
		private boolean hardwareAccelerated;

		public void setHardwareAccelerated(boolean hardwareAccelerated) {
			this.hardwareAccelerated = hardwareAccelerated;
		}

		public boolean isHardwareAccelerated() {
			return hardwareAccelerated;
		}
	}

	private final WeakReference<AdView> adViewRef;
	private final boolean interstitial;
	private final MRAIDListener listener;
	private final ExpandedAdClickListenerObserver clickListenerObserver;
	private final DeviceSupport deviceSupport = new DeviceSupport();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private AdWebView container;
	private MraidHandler mraidHandler;
	private InternalState state = InternalState.LOADING;
	private ExpandProperties expandProperties = new ExpandProperties(-1, -1);
	private boolean useCustomClose;
	private Position defaultPosition = new Position(0, 0, 0, 0);

	public MRAIDBridge(AdView adView, AdWebView container, boolean interstitial, MRAIDListener listener, ExpandedAdClickListenerObserver clickListenerObserver) {
		this.adViewRef = new WeakReference<>(adView);
		this.container = container;
		this.interstitial = interstitial;
		this.listener = listener;
		this.clickListenerObserver = clickListenerObserver;
	}

	public MraidHandler getMraidHandler() {
		return mraidHandler;
	}

	public void setMraidHandler(MraidHandler mraidHandler) {
		this.mraidHandler = mraidHandler;
	}

	public InternalState getStateType() {
		return state;
	}

	public void setState(InternalState state) {
		this.state = state;
	}

	/**
	 * Sets the state and tells the ad and the app's MRAID listener.
	 */
	public void setStateAndNotify(InternalState newState) {
		setState(newState);
		injectJavascript("mraid.fireStateChangeEvent('" + newState.getMraidState().name().toLowerCase(Locale.ROOT) + "');");
		if (listener != null) {
			listener.onStateChange(newState.getMraidState());
		}
	}

	/**
	 * The page has loaded: the ad learns its placement, sizes and that MRAID is ready.
	 */
	public void onReady() {
		if (state == InternalState.DEFAULT) {
			defaultPosition = getCurrentPositionObj();
		}
		Position position = getCurrentPositionObj();
		injectJavascript("mraid.setPlacementType('" + (interstitial ? "interstitial" : "inline") + "');"
				+ "mraid.fireSizeChangeEvent(" + position.getWidth() + "," + position.getHeight() + ");"
				+ "mraid.fireReadyEvent();");
	}

	/**
	 * The ad asked for mraid.js; the controller is already injected into the page, so it only gets
	 * an empty script.
	 */
	public void onMraidJsRequested() {
		Logger.logDebug("MRAID - mraid.js requested, controller is injected");
	}

	public void initJavascriptInterface(AdWebView webView) {
		webView.setMraidBridge(this);
		webView.addJavascriptInterface(new MraidJavascriptInterface(), JS_INTERFACE_NAME);
	}

	public Position getDefaultPositionObj() {
		return defaultPosition;
	}

	/**
	 * The ad's web view on the screen, in dips.
	 */
	public Position getCurrentPositionObj() {
		View view = container;
		if (view == null) {
			return new Position(0, 0, 0, 0);
		}
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		Context context = view.getContext();
		return new Position(Utils.dipFromPix(context, location[0]), Utils.dipFromPix(context, location[1]),
				Utils.dipFromPix(context, view.getWidth()), Utils.dipFromPix(context, view.getHeight()));
	}

	public DeviceSupport getDeviceSupport() {
		return deviceSupport;
	}

	public boolean isAdViewDestroyed() {
		return adViewRef.get() == null || state == InternalState.WEBVIEW_DESTROYED || container == null || container.isDestroyed();
	}

	public AdWebView getContainer() {
		return container;
	}

	public void setContainer(AdWebView container) {
		this.container = container;
	}

	/**
	 * Closes the expanded ad (back to default) or hides a full screen ad.
	 */
	public void close() {
		if (state == InternalState.EXPANDED || state == InternalState.EXPANDED_WEBVIEW_LOADING) {
			GlobalState.setAdExpanded(false);
			setStateAndNotify(InternalState.DEFAULT);
		} else if (interstitial && state == InternalState.DEFAULT) {
			setStateAndNotify(InternalState.HIDDEN);
		} else {
			return;
		}
		if (mraidHandler != null) {
			mraidHandler.onClose();
		}
		if (listener != null) {
			listener.onClose(state.getMraidState());
		}
	}

	public boolean getUseCustomClose() {
		return useCustomClose;
	}

	public ExpandProperties getExpandPropertiesObject() {
		return expandProperties;
	}

	public void onSizeChange(int width, int height) {
		Context context = container != null ? container.getContext() : null;
		if (context != null) {
			injectJavascript("mraid.fireSizeChangeEvent(" + Utils.dipFromPix(context, width) + "," + Utils.dipFromPix(context, height) + ");");
		}
	}

	/**
	 * Opens the expanded ad: with a url in a new web view, without one by moving this ad's web
	 * view into the expanded screen.
	 */
	void expand(String url) {
		AdView adView = adViewRef.get();
		if (state != InternalState.DEFAULT || interstitial || adView == null || GlobalState.isAdExpanded()) {
			return;
		}
		GlobalState.setAdExpanded(true);
		boolean reparent = url == null || url.isEmpty();
		setState(reparent ? InternalState.EXPANDED : InternalState.EXPANDED_WEBVIEW_LOADING);
		AdActivity.start(adView.getContext(), ExpandedAdActivity.class,
				new ExpandedAdActivity.ExpandedAdActivityData(this, reparent ? null : url, reparent ? container : null, clickListenerObserver));
		if (reparent) {
			setStateAndNotify(InternalState.EXPANDED);
		}
	}

	/**
	 * Opens a link of the ad: the app's click listener first, else the browser.
	 */
	void open(String url) {
		if (url == null) {
			return;
		}
		Uri uri = Uri.parse(url);
		if (clickListenerObserver != null && clickListenerObserver.getAdClickedListener() != null
				&& clickListenerObserver.getAdClickedListener().onAdClicked(null, uri)) {
			return;
		}
		AdView adView = adViewRef.get();
		Context context = mraidHandler != null && mraidHandler.getVisibleContext() != null ? mraidHandler.getVisibleContext()
				: adView != null ? adView.getContext() : null;
		if (context != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			if (!(context instanceof android.app.Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Logger.logWarning("MRAID - no activity to open: " + url);
				return;
			}
			if (adView != null) {
				adView.onLeaveApplication();
			}
		}
	}

	private void injectJavascript(final String script) {
		final AdWebView webView = container;
		if (webView != null && !webView.isDestroyed()) {
			webView.loadUrl("javascript:" + script);
		}
	}

	/**
	 * Called by the mraid controller in the ad's page (on the web view's JS thread).
	 */
	private class MraidJavascriptInterface {
		@JavascriptInterface
		public void expand(final String url) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					MRAIDBridge.this.expand(url);
				}
			});
		}

		@JavascriptInterface
		public void close() {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					MRAIDBridge.this.close();
				}
			});
		}

		@JavascriptInterface
		public void open(final String url) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					MRAIDBridge.this.open(url);
				}
			});
		}

		@JavascriptInterface
		public void useCustomClose(final boolean customClose) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					useCustomClose = customClose;
					if (mraidHandler != null) {
						mraidHandler.onUseCustomCloseChanged(customClose);
					}
				}
			});
		}

		@JavascriptInterface
		public void setExpandProperties(String json) {
			try {
				JSONObject properties = new JSONObject(json);
				expandProperties = new ExpandProperties(properties.optInt("width", -1), properties.optInt("height", -1));
				useCustomClose = properties.optBoolean("useCustomClose", useCustomClose);
			} catch (JSONException e) {
				Logger.logWarning("MRAID - invalid expand properties: " + json);
			}
		}
	}
}
