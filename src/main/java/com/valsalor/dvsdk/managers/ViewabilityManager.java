/*
 * Contract for measuring how visible a view is and reporting it through a callback.
 */
package com.valsalor.dvsdk.managers;

import android.view.View;

import java.lang.ref.WeakReference;

public interface ViewabilityManager {
    void startViewabilityCheck(WeakReference<View> webViewReference, boolean isActivityFocused, ViewabilityManagerCallback viewabilityManagerCallback);
}
