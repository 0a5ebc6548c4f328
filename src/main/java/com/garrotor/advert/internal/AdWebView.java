/*
 * A WebView for ad HTML that injects environment info and two controller scripts into each page it
 * builds. It fetches expand URLs on a background task and keeps its own back/forward history. The
 * AdWebViewClient set on it reports finished pages to onPageFinished, which appends them to
 * history unless goBack or goForward set the skip flag first. Touches outside the MRAID default
 * frame are dropped when they fall in an ignore zone placed relative to the bridge's current
 * position. The bridge, client and size listener are held weakly.
 */
package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrotor.advert.R;
import com.garrotor.advert.internal.mraidtypes.Position;
import com.garrotor.advert.internal.webvideo.VideoWebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Android WebView implementation enchanced by Verve specific functionality.
 * 
 */
public class AdWebView extends VideoWebView implements AdWebViewClient.PageFinishedListener {

	/**
	 * URLs of finished pages; historyIndex marks the one shown and is -1 until a page finishes.
	 */
	private final ArrayList<String> history = new ArrayList<String>();

	private int historyIndex = -1;

	/**
	 * Set by goBack and goForward so the page they load is not appended again; the next
	 * onPageFinished clears it.
	 */
	private boolean skipNultHistoryRecord = false;

	private String environmentInfo;

	private String baseUrl = null;

	/**
	 * The HTML as given to loadDataWithBaseURL, before injection, so replaying it injects the
	 * scripts only once.
	 */
	private String lastLoadedData;

	private AdWebViewLoadTask loadTask = null;

	private List<AdTouchZone> touchIgnoreZones;

	private WeakReference<WebViewClient> webViewClientRef = new WeakReference<WebViewClient>(null);
	private WeakReference<OnSizeChangeListener> sizeChangeListenerRef = new WeakReference<OnSizeChangeListener>(null);
	private WeakReference<MRAIDBridge> mraidBridgeRef = new WeakReference<MRAIDBridge>(null);

	/**
	 * Constructs the WebView.
	 * 
	 * @param activity
	 *            activity to initialize with
	 */
	public AdWebView(Activity activity) {
		super(activity);
	}

	private AdWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private AdWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMraidBridge(MRAIDBridge mraidBridge) {
		this.mraidBridgeRef = new WeakReference<MRAIDBridge>(mraidBridge);
	}

	public void setEnvironmentInfo(String info) {
		this.environmentInfo = info;
	}

	/**
	 * @param touchIgnoreZones
	 *            the touchIgnoreZones to set
	 */
	public void setTouchIgnoreZones(List<AdTouchZone> touchIgnoreZones) {
		this.touchIgnoreZones = touchIgnoreZones;
	}

	@Override
	public void destroy() {
		init();
		super.destroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (touchIgnoreZones != null && !touchIgnoreZones.isEmpty()) {
			final float x = ev.getRawX();
			final float y = ev.getRawY();

			final MRAIDBridge mraidBridge = (mraidBridgeRef != null && mraidBridgeRef.get() != null ? mraidBridgeRef.get() : null);

			// Without a live bridge no zone can be placed, so the touch is delivered normally.
			if (mraidBridge == null) {
				return super.dispatchTouchEvent(ev);
			}

			// Raw screen pixels are converted to dip to compare with the bridge positions.
			final float pixToDipX = Utils.dipFromPix(getContext(), (int) x);
			final float pixToDipY = Utils.dipFromPix(getContext(), (int) y);

			final Position defaultPositionObj = mraidBridge.getDefaultPositionObj();
			final int ddX = defaultPositionObj.getX();
			final int ddY = defaultPositionObj.getY();
			final int ddWidth = defaultPositionObj.getWidth();
			final int ddHeight = defaultPositionObj.getHeight();
			
			// Bounds are half-open, so a touch at exactly ddX + ddWidth is outside. Touches inside
			// the default frame are delivered even when a zone overlaps it.
			final boolean insideAdFrame = (pixToDipX >= ddX && pixToDipX < (ddX + ddWidth) && pixToDipY >= ddY && pixToDipY < (ddHeight + ddY));

			if (insideAdFrame) {
				return super.dispatchTouchEvent(ev);
			}

			final Position currentPositionObj = mraidBridge.getCurrentPositionObj();
			final int dX = currentPositionObj.getX();
			final int dY = currentPositionObj.getY();

			// touches inside an ignore zone (relative to the current position) are swallowed
			for (int i = 0; i < touchIgnoreZones.size(); i++) {
				final AdTouchZone adTouchZone = touchIgnoreZones.get(i);

				final int offsetX = adTouchZone.getOrigin().x;
				final int offsetY = adTouchZone.getOrigin().y;
				final int sizeWidth = adTouchZone.getSize().getWidth();
				final int sizeHeight = adTouchZone.getSize().getHeight();

				final boolean isOfsetAfterEdgeLeft = (pixToDipX >= (offsetX + dX));
				final boolean isPositionBeforeEdgeRight = (pixToDipX < (offsetX + dX + sizeWidth));
				final boolean isPositionBetweeenVerticalEdges = (pixToDipY >= (offsetY + dY) && pixToDipY < (offsetY + dY + sizeHeight));

				// Example: current position (10, 20) and a zone at origin (0, 0) sized 50 x 30; a
				// touch at dip (30, 40) lies in [10, 60) by [20, 50) and is swallowed.
				final boolean touchInIgnoreZone = (isOfsetAfterEdgeLeft && isPositionBeforeEdgeRight && isPositionBetweeenVerticalEdges);

				if (touchInIgnoreZone) {
					return false;
				}
			}
		}

		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void invalidate() {
		super.invalidate();
	}

	private void init() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	@SuppressLint("NewApi")
	private void startLoadTask(String url) {
		// Only one load task is kept; starting a new one cancels the previous.
		init();

		loadTask = new AdWebViewLoadTask(new PageLoadCallback(), url);
		try {
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} catch (RejectedExecutionException e) {
			Logger.logError("Cannot Execute task: " + e.getMessage());
			// A task the pool rejects is handed a null result directly instead of running.
			loadTask.deliverResult((String) null);
		}

	}

	private void setBaseUrl(String baseUrl) {
		// The first non-null URL is kept, even after a different expand URL loads.
		if (this.baseUrl == null && baseUrl != null) {
			this.baseUrl = baseUrl;
		}
	}
	
	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		// A direct load cancels any pending expand task and becomes the content goBack replays at
		// the first history entry.
		init();
		lastLoadedData = data;
		loadHtml(baseUrl, data, mimeType, encoding, historyUrl);
	}
	
	private void loadHtml(String baseUrl, String data, String mimeType, String encoding, String handlerId) {
		setBaseUrl(baseUrl);
		final StringBuilder loadScript = new StringBuilder();
		loadScript.append("<script type=\"text/javascript\">");

		if (!TextUtils.isEmpty(environmentInfo)) {
			loadScript.append(environmentInfo);
		}

		loadScript.append(Utils.loadTemplate(getContext(), R.raw.vrvsdk_controller));
		loadScript.append(Utils.loadTemplate(getContext(), R.raw.mraid_controller));
		loadScript.append("</script>");

		Logger.logDebug("MRAID injecting javascript");
		// Data containing a literal "<html>" gets the script after each "<head>", and nothing is
		// injected if none exists. Other data is wrapped: "<div>ad</div>" becomes "<!DOCTYPE
		// html><html><head><script ...>...</script></head><body><div>ad</div></body></html>".
		// "<html lang=...>" takes the wrapping path.
		String adHtml = data.contains("<html>") ? data.replace("<head>", "<head>" + loadScript.toString()) : "<!DOCTYPE html>" + "<html><head>" + loadScript.toString() + "</head><body>" + data
				+ "</body></html>";
		loadDataDirect(baseUrl, adHtml, mimeType, encoding, handlerId);
	}
	
	private void loadDataDirect(String baseUrl, String data, String mimeType, String encoding, String handlerId) {
		setBaseUrl(baseUrl);
		// Calls the superclass directly, because this class's override would cancel the task,
		// replace lastLoadedData and inject again.
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, handlerId);
	}
	
	public void loadExpandUrl(String url) {
		if (url == null) {
			return;
		}
		
		// "about:blank" is loaded in place as empty data, which also makes the empty string the
		// replayed content; other URLs are fetched and handled in PageLoadCallback.
		if (url.equals("about:blank")) {
			loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
		} else {
			setBaseUrl(url);
			startLoadTask(url);
		}
	}

	/*
	 * Adds current url to history list. Removes unused elements
	 */
	private void addToHistory(String url) {
		// A repeated finish of the URL already at the end, such as a reload, adds nothing.
		if (history.size() > 0 && historyIndex == history.size() - 1) {
			// filter same pages
			if (url.equals(history.get(history.size() - 1))) {
				return;
			}
		}

		historyIndex++;

		// Forward entries are dropped before appending: with [A, B, C] at index 0, finishing D
		// removes C, then B, giving [A, D] at index 1.
		if (history.size() != historyIndex) {
			for (int i = history.size() - 1; i >= historyIndex; i--) {
				Logger.logDebug("remove item from history list - pos:" + i);
				history.remove(i);
			}
		}
		history.add(url);
	}

	@Override
	public boolean canGoBack() {
		return historyIndex > 0;
	}

	@Override
	public boolean canGoForward() {
		return historyIndex + 1 < history.size();
	}

	@Override
	public void goBack() {
		// Call only when canGoBack is true, or the index goes negative. Entry 0 is the ad HTML, so
		// it is rebuilt from lastLoadedData instead of loaded by URL.
		historyIndex--;
		String url = history.get(historyIndex);
		skipNultHistoryRecord = true;
		if (historyIndex == 0) {
			Logger.logDebug("goBack to pos:" + historyIndex + " - show currentad_html");
			loadDataWithBaseURL(baseUrl, lastLoadedData, "text/html", "utf-8", baseUrl);
		} else {
			Logger.logDebug("goBack to pos:" + historyIndex + " url:" + url);
			loadUrl(url);
		}
	}

	@Override
	public void goForward() {
		historyIndex++;
		String url = history.get(historyIndex);
		skipNultHistoryRecord = true;
		if (historyIndex == 0) {
			Logger.logDebug("goForward to pos:" + historyIndex + " - show currentad_html");
			loadDataWithBaseURL(baseUrl, lastLoadedData, "text/html", "utf-8", baseUrl);
		} else {
			Logger.logDebug("goForward to pos:" + historyIndex + " url:" + url);
			loadUrl(url);
		}
	}

	@Override
	public WebViewClient getWebViewClient() {
		return webViewClientRef.get();
	}

	@Override
	protected void onWebViewClientSet(WebViewClient client) {
		super.onWebViewClientSet(client);
		// The client must be an AdWebViewClient, since the cast that follows registers this view
		// as its page-finished listener.
		webViewClientRef = new WeakReference<WebViewClient>(client);
		((AdWebViewClient)client).setPageFinishedListener(new WeakReference<AdWebViewClient.PageFinishedListener>(this));
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (!skipNultHistoryRecord) {
			addToHistory(url);
		} else {
			skipNultHistoryRecord = false;
		}
	}

	private class PageLoadCallback implements AdWebViewLoadTask.LoadTaskListener {

		@Override
		public void loadFailed(String url) {
			// A failed fetch shows the error template with the URL in place of "###URL###",
			// without the injected scripts.
			String adHtml = Utils.loadTemplate(getContext(), R.raw.template_error_page);
			adHtml = adHtml.replace("###URL###", Utils.fromHtml(url).toString());
			loadDataDirect(null, adHtml, "text/html", "UTF-8", null);
		}

		@Override
		public void loadSuccesfull(String url, String data) {
			// Fetched HTML is injected and loaded with its URL as history URL; lastLoadedData
			// still holds the original ad HTML.
			loadHtml(url, data, "text/html", "UTF-8", url);
		}
	}
	
	public interface OnSizeChangeListener {
		public void onWebViewSizeChanged(int w, int h, int oldw, int oldh);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		OnSizeChangeListener onSizeChangeListener = sizeChangeListenerRef.get();
		if(onSizeChangeListener != null) {
			onSizeChangeListener.onWebViewSizeChanged(w, h, oldw, oldh);
		}
	}
	
	public void setOnSizeChangeListener(WeakReference<OnSizeChangeListener> listener) {
		// The reference itself must not be null, since onSizeChanged calls get on it.
		this.sizeChangeListenerRef = listener;
	}

	public void setBackgroundTransparent() {
		setBackgroundColor(Color.TRANSPARENT);
	}
}
