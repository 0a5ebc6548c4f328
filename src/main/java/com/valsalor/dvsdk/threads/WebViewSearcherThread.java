/*
 * Searches the inspected view's subtree for WebView instances and reports them through the
 * callback. Each run calls the failure callback once the try counter has reached 200, then
 * searches anyway and increments the counter. The webViewFound flag, set on the first success,
 * skips the traversal on later runs of the same instance. Within a single traversal, every WebView
 * encountered triggers viewSearchSucceeded, because the flag is only checked before traversal
 * starts.
 */
package com.valsalor.dvsdk.threads;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.managers.ErrorManager;
import com.valsalor.dvsdk.utils.LayoutTraverserUtil;
import com.valsalor.dvsdk.utils.LayoutTraverserUtilImpl;
import com.valsalor.dvsdk.utils.LogsDispatcher;

import java.lang.ref.WeakReference;

public class WebViewSearcherThread extends Thread {
    private final WeakReference<View> inspectedView;
    private final LayoutTraverserUtil layoutTraverserUtil;
    private final WebViewSearcherCallback webViewSearcherCallback;
    private boolean webViewFound;
    private final LogsDispatcher logsDispatcher;
    /**
     * Number of runs after which viewSearchFailed is reported.
     */
    private static final int MAX_TRY_NUMBER = 200;
    private int tryCounter = 0;

    public WebViewSearcherThread(WeakReference<View> inspectedView, LayoutTraverserUtil layoutTraverserUtil, LogsDispatcher logsDispatcher, ErrorManager errorManager, WebViewSearcherCallback webViewSearcherCallback){
        this.inspectedView = inspectedView;
        this.layoutTraverserUtil = layoutTraverserUtil;
        this.webViewSearcherCallback = webViewSearcherCallback;
        this.logsDispatcher = logsDispatcher;
    }

    @Override
    public void run(){
        logsDispatcher.dispatchMessage("WebViewSearcherThread running", LogLevel.DEBUG);
        // The search below still runs in the same call after failure is reported.
        if(tryCounter >= MAX_TRY_NUMBER){
            // Report failure once the maximum number of tries is reached
            if(webViewSearcherCallback!=null) webViewSearcherCallback.viewSearchFailed();
        }
        asynchronousInspectedViewToFindWebView(inspectedView);
        // Incremented on every run, including runs after a success.
        tryCounter++;
    }

    // Looks for a WebView inside the inspectedView
    private void asynchronousInspectedViewToFindWebView(WeakReference<View> inspectedView){
        // instanceof is false for a cleared reference, so a collected or non-group view is skipped
        // silently.
        if(!webViewFound && inspectedView.get() instanceof ViewGroup){
            logsDispatcher.dispatchMessage("asynchronousInspectedViewToFindWebView ", LogLevel.DEBUG);
            layoutTraverserUtil.traverse((ViewGroup)inspectedView.get(), new LayoutTraverserUtilImpl.LayoutTraverserProcessor() {
                @Override
                public void process(View view) {
                    logsDispatcher.dispatchMessage("found view of type "+view.getClass().toString(), LogLevel.DEBUG);
                    // Each WebView in the subtree reports success, not only the first one found.
                    if (view instanceof WebView) {
                        webViewFound = true;
                        WeakReference<WebView> foundWebView = new WeakReference<WebView>((WebView)view);
                        if(webViewSearcherCallback!=null) webViewSearcherCallback.viewSearchSucceeded(foundWebView);
                    }
                }
            });
        }
    }
}
