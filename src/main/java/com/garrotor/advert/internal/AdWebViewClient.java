package com.garrotor.advert.internal;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.garrotor.advert.internal.webvideo.VideoWebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 *	Android Web View client
 *
 */
public abstract class AdWebViewClient extends VideoWebViewClient {
	
	private boolean readyNotified = false;
	
	/**
	 * Interface for page loading finished callback.
     */
    public interface PageFinishedListener {
    	/**
    	 * Callback called when page loading finished
    	 *
    	 * @param view Web view in which page is loaded
    	 * @param url Loaded URL
    	 */
		public void onPageFinished(final WebView view, final String url);
	}
    
	private WeakReference<PageFinishedListener> pageFinishedListenerRef = new WeakReference<PageFinishedListener>(null);
    
    /**
     *  MRAID Bridge instance
     */
	protected final MRAIDBridge mraidBridge;

 	
 	/**
 	 *  Consturctor taking MRAID bridge instance
     *
 	 * @param mraidBridge MRAID bridge instance
 	 */
 	public AdWebViewClient(final MRAIDBridge mraidBridge) {
 		this.mraidBridge = mraidBridge;
 	}
 	
 	/* (non-Javadoc)
	 * @see com.garrotor.advert.internal.webvideo.VideoWebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
	 */
	@Override
	public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// Resets the flag so each new page load notifies the bridge once.
		readyNotified = false;
	}
 	
 	/**
 	 *  On page finished call appropriate MRAID bridge's callback and notifies {@link PageFinishedListener}
 	 * if set
 	 *
 	 */
	@Override
 	public void onPageFinished(final WebView view, final String url) {		
		super.onPageFinished(view, url);
 		notifyMraidReady();
		notifyPageFinished(view, url);
 	}

	private void notifyPageFinished(final WebView view, final String url) {
		final PageFinishedListener listener = pageFinishedListenerRef.get();
		if(listener != null) {
			listener.onPageFinished(view, url);
		}
	}
 	
 	private void notifyMraidReady() {
 		if(!readyNotified) {
 			// No state change or ready callback is sent once the WebView is destroyed, but the
 			// flag is still set so later finishes stay silent.
 			if(getMraidLoadedState() != MRAIDBridge.InternalState.WEBVIEW_DESTROYED) {
 	 			mraidBridge.setStateAndNotify(getMraidLoadedState());
 	 			mraidBridge.onReady();
 	 		}
 	 		readyNotified = true;
 		}
 	}
 	
	/**
	 * Gets MRAID internal state in which bridge should be put on load finish
     *
	 * @return MRAID internal state
     */
 	public abstract MRAIDBridge.InternalState getMraidLoadedState();

 	/**
 	 * For now does nothing except returning false
     *
 	 * @param view View which URL is loaded
 	 * @param url URL to be loaded
     *
 	 * @return true if the page handle the URL, otherwise false
 	 */
 	public boolean overrideUrlLoading(final WebView view, final String url) {
 		return false;
 	}
 	
 	/**
 	 * Sets page finished listener. Listener weak reference is used
     *
 	 * @param listener listener to be triggered when page is loaded
 	 */
 	public void setPageFinishedListener(final WeakReference<PageFinishedListener> listener) {
 		pageFinishedListenerRef = listener;
 	}

	/* (non-Javadoc)
	 * @see com.garrotor.advert.internal.webvideo.VideoWebViewClient#shouldInterceptRequest(android.webkit.WebView, java.lang.String)
	 */
	@Override
	public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
		if(isMraidJsUrl(url)) {
			requestMraidJs();
			// An empty response stands in for mraid.js, because the bridge supplies the script
			// itself through injection.
			final WebResourceResponse response = new WebResourceResponse("text/html", "utf-8", new InputStream() {

				@Override
				public int read() throws IOException {
					return -1;
				}
			});
			return response;
		} else {
			return super.shouldInterceptRequest(view, url);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.garrotor.advert.internal.webvideo.VideoWebViewClient#shouldInterceptRequest(android.webkit.WebView, android.webkit.WebResourceRequest)
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		// A null request or URL falls through to the default handling.
		final String url = request != null && request.getUrl() != null ? request.getUrl().toString() : null;
		if(!TextUtils.isEmpty(url) && isMraidJsUrl(url)) {
			requestMraidJs();
			final WebResourceResponse response = new WebResourceResponse("text/html", "utf-8", new InputStream() {

				@Override
				public int read() throws IOException {
					return -1;
				}
			});
			return response;
		} else {
			return super.shouldInterceptRequest(view, request);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.garrotor.advert.internal.webvideo.VideoWebViewClient#onLoadResource(android.webkit.WebView, java.lang.String)
	 */
	@Override
	public void onLoadResource(final WebView view, final String url) {
		if(isMraidJsUrl(url)) {
			requestMraidJs();
		}
		super.onLoadResource(view, url);
	}
	
	private boolean isMraidJsUrl(final String url) {
		// Matches by suffix only, so any path or host ending in "mraid.js" is intercepted; a null
		// url throws here.
		return url.endsWith("mraid.js");
	}
	
	private void requestMraidJs() {
		// Posted to the main looper because these callbacks can arrive on a WebView background
		// thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				mraidBridge.onMraidJsRequested();
			}
		});
	}
}
