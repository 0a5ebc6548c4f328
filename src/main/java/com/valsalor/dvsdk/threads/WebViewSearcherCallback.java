/*
 * Reports whether WebViewSearcherThread found a WebView inside the inspected view, or that it gave
 * up.
 */
package com.valsalor.dvsdk.threads;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

public interface WebViewSearcherCallback {
    public void viewSearchSucceeded(WeakReference<WebView> webView);
    public void viewSearchFailed();
}
