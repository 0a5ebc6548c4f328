/*
 * Chrome client for the video web view that drives HTML5 fullscreen video and handles page-level
 * browser callbacks. Showing and hiding the custom fullscreen view is delegated to a provider
 * built from this client, after which the fullscreen mode flag changes and every registered
 * listener is told whether fullscreen opened or closed. A fullscreen activity attaches through
 * attachFullscreenActivity and registers as one of those listeners. New-window requests are sent
 * through a throwaway WebView back to the originating view, JavaScript console errors are reported
 * in the background and all console output is logged, and JS dialogs are cancelled when the view's
 * context is not an Activity.
 */
package com.garrotor.advert.internal.webvideo;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.garrotor.advert.internal.AdWebView;
import com.garrotor.advert.internal.AdWebViewClient;
import com.garrotor.advert.internal.JSExceptionReportTask;
import com.garrotor.advert.internal.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class VideoWebChromeClient extends WebChromeClient {

    /**
     * Matched against the lowercased message; console errors containing it are still logged but
     * never reported.
     */
    private static final String MRAID_UNDEFINED_MESSAGE = "mraid is not defined";

    // Internal boolean to keep track of fullscreen video player status
    private boolean fullscreenVideoMode = false;

    /**
     * Built once in the constructor; every custom-view and fullscreen-activity operation is
     * forwarded to it.
     */
    private final VideoWebChromeClientProvider provider;

    private VideoWebView webView;

    /**
     * registerFullscreenListener prevents duplicates, and listeners are notified in registration
     * order.
     */
    private final List<VideoFullscreenListener> fullscreenListeners = new ArrayList<VideoFullscreenListener>();

    protected MediaPlayer.OnCompletionListener completionListener;
    /**
     * Set by getVideoLoadingProgressView and cleared by destroyVideoLoadingProgressView.
     */
    protected View loadingProgressView;

    public VideoWebChromeClient(VideoWebView webView) {
        super();

        this.webView = webView;

        // webView is assigned first, so the host view is already set when the provider receives
        // this client.
        this.provider = VideoFactory.createChromeClientProvider(this);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Load the new window's url through a temporary WebView that forwards it to the origin view
        WebView tempWebView = new WebView(view.getContext().getApplicationContext());
        // The temporary view only captures the first URL it is asked to load and passes it to the
        // origin view.
        tempWebView.setWebViewClient(new NewWindowWebViewClient(view));

        // Per the WebView API, resultMsg.obj holds a WebViewTransport; handing it the temporary
        // view and sending the message makes WebView load the new window into it, and returning
        // true reports that a window was created.
        WebView.WebViewTransport wvt = (WebView.WebViewTransport) resultMsg.obj;
        wvt.setWebView(tempWebView);
        resultMsg.sendToTarget();
        return true;
    }

    private static class NewWindowWebViewClient extends WebViewClient {
        private WebView originWebView;

        public NewWindowWebViewClient(WebView originWebView) {
            this.originWebView = originWebView;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView tempWebView, String url) {
            Logger.logDebug("intercept opening new window for " + url);

            // Returning true keeps the temporary view from loading the URL itself.
            openUrlInParent(tempWebView, url);
            return true;
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView tempWebView, WebResourceRequest request) {
            // A null request or request URL passes a null target on to openUrlInParent.
            openUrlInParent(tempWebView, request != null && request.getUrl() != null ? request.getUrl().toString() : null);
            return true;
        }

        /**
         * If the origin is an AdWebView whose client is an AdWebViewClient, that client gets the
         * URL first and the origin loads it only when overrideUrlLoading returns false; any other
         * origin always loads it.
         */
        private void openUrlInParent(WebView tempWebView, String targetUrl) {
            boolean requiresManualLoading = true;
            if(originWebView instanceof AdWebView) {
                WebViewClient client = ((AdWebView)originWebView).getWebViewClient();
                if(client instanceof AdWebViewClient) {
                    // If true, can skip manual loading because the click will be handled from inside the client
                    requiresManualLoading = !((AdWebViewClient)client).overrideUrlLoading(originWebView, targetUrl);
                }
            }

            if(requiresManualLoading) {
                originWebView.loadUrl(targetUrl);
            }

            // Dropping the origin and destroying the temporary view end that view's single use.
            originWebView = null;
            tempWebView.destroy();
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        //JS logs and console info
        String sendToLog = "";

        // Only ERROR-level messages are reported. Example: "Uncaught TypeError: x is undefined"
        // matches the error pattern, the greedy replace keeps the last word ending in "error",
        // here TypeError, and the text after the first colon becomes o, giving "e=TypeError&o=x is
        // undefined Line Number 12 of <source>".
        if ((cm.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) && !cm.message().toLowerCase().contains(MRAID_UNDEFINED_MESSAGE)) {

            if (cm.message().matches(".*[eE]rror.*")) {
                String errorTmp = cm.message().replaceAll(".*(\\b[a-zA-Z]*[eE]rror).*", "$1");
                sendToLog = "e=" + errorTmp.trim() + "&o=" + cm.message().substring(cm.message().indexOf(':') + 1).trim();
            } else {
                // A message without the word "error" is reported whole as e, with o left empty.
                sendToLog = "e=" + cm.message().trim() + "&o=";
            }
            sendToLog += " Line Number " + cm.lineNumber() + " of " + cm.sourceId();

            // The report runs on the shared thread pool; if the pool rejects it, the failure is
            // only logged.
            JSExceptionReportTask task = new JSExceptionReportTask(sendToLog);

            try {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (RejectedExecutionException ex) {
                Logger.logError("Cannot Execute task: " + ex.getMessage());
            }
        }

        // output message
        String msg = cm.message() +
                "  --> level: " + cm.messageLevel().name() +
                " -- From line " + cm.lineNumber() + " of " + cm.sourceId();
        // TIP, DEBUG, LOG and WARNING messages go to the warning log; ERROR and any other level go
        // to the error log.
        switch (cm.messageLevel()) {
            case TIP:
            case DEBUG:
            case LOG:
            case WARNING:
                Logger.logWarning("ChromeClient", msg);
                break;
            case ERROR:
            default:
                Logger.logError("ChromeClient", msg);
                break;
        }

        // Returning true tells WebView the client has handled the message.
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }

    /**
     * Dialogs need an Activity context; otherwise the script's result is cancelled as if dismissed
     * and true is returned so the caller skips the default dialog.
     */
    private boolean cancelIfNoActivity(Context context, JsResult result) {
        boolean canceled = false;
        if (!(context instanceof Activity)) {
            result.cancel();
            canceled = true;
        }
        return canceled;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        Context context = view.getContext();
        // Returning true after cancelling tells WebView the alert was handled, so no dialog is
        // attempted.
        if(cancelIfNoActivity(context, result)) {
            Logger.logWarning("Cannot create alert dialog with message: \"" + message + "\"");
            return true;
        } else {
            return super.onJsAlert(view, url, message, result);
        }
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        Context context = view.getContext();
        if(cancelIfNoActivity(context, result)) {
            Logger.logWarning("Cannot create confirm dialog with message: \"" + message + "\"");
            return true;
        } else {
            return super.onJsConfirm(view, url, message, result);
        }
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message,
                              String defaultValue, JsPromptResult result) {
        Context context = view.getContext();
        // The prompt's default value is never used on the cancel path; the script receives a
        // cancelled result.
        if(cancelIfNoActivity(context, result)) {
            Logger.logWarning("Cannot create prompt dialog with message: \"" + message + "\"");
            return true;
        } else {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        completionListener = l;
    }

    public MediaPlayer.OnCompletionListener getOnCompletionListener() {
        return completionListener;
    }


    public boolean isInFullscreenVideoMode() {
        return fullscreenVideoMode;
    }


    protected VideoWebView getHostWebView() {
        return webView;
    }

    /**
     * Each call builds a new indeterminate spinner on the host view's context and replaces the
     * stored reference.
     */
    @Override
    public View getVideoLoadingProgressView() {

        ProgressBar progressBar = new ProgressBar(webView.getContext());
        progressBar.setIndeterminate(true);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        loadingProgressView = progressBar;

        return progressBar;
    }

    public void destroyVideoLoadingProgressView() {

        // getVideoLoadingProgressView must have run since the last destroy; the spinner is hidden,
        // removed from its parent when it has one, and then forgotten.
        loadingProgressView.setVisibility(View.GONE);

        ViewParent parent = loadingProgressView.getParent();

        if(parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(loadingProgressView);
        }

        loadingProgressView = null;
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientiation, CustomViewCallback callback) {
        // The requested orientation is ignored; both overloads end in the same path.
        onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // The provider shows the view before the mode flag changes, so listeners hear of
        // fullscreen only once the view is in place.
        super.onShowCustomView(view, callback);

        provider.onShowCustomView(view, callback);

        setFullscreenMode(true);
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();

        // The provider removes the fullscreen view before listeners are told fullscreen closed,
        // which finishes an attached fullscreen activity.
        provider.onHideCustomView();

        setFullscreenMode(false);
    }

    /**
     * Listeners are notified on every call, even when the state does not change.
     */
    private void setFullscreenMode(boolean state) {
        fullscreenVideoMode = state;

        notifyFullscreenListeners();
    }

    /**
     * Listeners and the provider are kept; only the host view and completion listener are dropped,
     * so getWebView returns null afterwards.
     */
    public void destroy() {
        webView = null;
        completionListener = null;
    }

    public VideoWebView getWebView() {
        return webView;
    }

    public void registerFullscreenListener(VideoFullscreenListener listener) {
        // Repeated registration of an equal listener is ignored.
        if(!fullscreenListeners.contains(listener)) {
            fullscreenListeners.add(listener);
            Logger.logDebug("Video fullscreen listener registered");
        }
    }

    public void unregisterFullscreenListener(VideoFullscreenListener listener) {
        if(fullscreenListeners.remove(listener)) {
            Logger.logDebug("Video fullscreen listener unregistered");
        }
    }

    private void notifyFullscreenListeners() {
        Logger.logDebug("Video fullscreen - notifying " + fullscreenListeners.size() + " listeners.");
        // The empty check only skips the loop; the count is still logged.
        if(fullscreenListeners.size() == 0) {
            return;
        }

        for(VideoFullscreenListener listener : fullscreenListeners) {
            if(fullscreenVideoMode) {
                listener.onFullscreenOpened();
            } else {
                listener.onFullscreenClosed();
            }
        }
    }

    /**
     * A false result from the provider makes FullscreenVideoActivity finish without creating its
     * video handler.
     */
    protected boolean attachFullscreenActivity(FullscreenVideoActivity activity) {
        return provider.addFullscreenVideoView(activity);
    }

    /**
     * These calls forward straight to the provider and neither change fullscreenVideoMode nor
     * notify listeners.
     */
    protected void removeFullscreenView() {
        provider.removeFullscreenVideoView();
    }

    protected void pauseFullscreenView() {
        provider.pauseFullscreenVideoView();
    }

    protected void showFullscreenMediaControls() {
        provider.showFullscreenMediaControls();
    }
}
