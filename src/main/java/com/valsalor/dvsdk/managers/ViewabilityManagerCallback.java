/*
 * Receives the view and its measured viewability percentage once a check finishes.
 */
package com.valsalor.dvsdk.managers;

import android.view.View;

public interface ViewabilityManagerCallback {
    void viewabilityCheckFinished(View view, float viewabilityPercentage);
}
