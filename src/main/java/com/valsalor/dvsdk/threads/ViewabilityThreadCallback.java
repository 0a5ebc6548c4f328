/*
 * Tells a listener that a ViewabilityThread has processed one viewability result for its view.
 */
package com.valsalor.dvsdk.threads;

import android.view.View;

import java.lang.ref.WeakReference;

public interface ViewabilityThreadCallback {
    public void viewabilityCheckFinished(WeakReference<View> viewWrapper);
}
