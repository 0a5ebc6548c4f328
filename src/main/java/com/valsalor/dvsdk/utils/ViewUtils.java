/*
 * Checks whether a view is on screen and how much of it shows.
 */
package com.valsalor.dvsdk.utils;

import android.view.View;

public interface ViewUtils {
    boolean isHidden(View v);
    float getViewabilityPercentage(View view);
}
