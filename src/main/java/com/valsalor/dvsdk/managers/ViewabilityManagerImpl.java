/*
 * Measures a view's viewability synchronously with ViewUtils and reports it to the caller's
 * callback on the calling thread.
 */
package com.valsalor.dvsdk.managers;

import android.view.View;

import com.valsalor.dvsdk.utils.ViewUtils;

import java.lang.ref.WeakReference;

public class ViewabilityManagerImpl implements ViewabilityManager {

    private final ViewUtils viewUtils;

    public ViewabilityManagerImpl(ViewUtils viewUtils) {
        this.viewUtils = viewUtils;
    }

    @Override
    public void startViewabilityCheck(WeakReference<View> webViewReference, boolean isActivityFocused, ViewabilityManagerCallback viewabilityManagerCallback) {
        // a hidden view or an unfocused activity counts as 0% viewable
        if (webViewReference != null && webViewReference.get() != null) {
            if ((viewUtils.isHidden(webViewReference.get()) || !isActivityFocused)) {
                viewabilityManagerCallback.viewabilityCheckFinished(webViewReference.get(), 0);
            } else {
                viewabilityManagerCallback.viewabilityCheckFinished(webViewReference.get(), viewUtils.getViewabilityPercentage(webViewReference.get()));
            }
        }
    }
}
