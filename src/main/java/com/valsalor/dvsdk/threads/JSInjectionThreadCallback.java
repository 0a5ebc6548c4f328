/*
 * Callbacks through which TagThread reports injection progress: impression id received, tag info
 * received, all injections finished, or failure, each with the inspected view.
 */
package com.valsalor.dvsdk.threads;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

public interface JSInjectionThreadCallback {
    void tagInjectorSucceeded(WeakReference<WebView> inspectedView, String jsImpressionId);

    void tagInjectorFinishedAllInjections(WeakReference<WebView> inspectedView);

    void tagInjectorFinishedTagInfoInjection(WeakReference<WebView> inspectedView, String tagInfo);

    void tagInjectorFailed(WeakReference<WebView> inspectedView);
}
