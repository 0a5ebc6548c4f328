/*
 * Implements ViewUtils using the view's global visible rectangle. isHidden reports a view with no
 * on-screen part. getViewabilityPercentage returns the visible area divided by the full drawing
 * area as a fraction, where 0.5 means half of the view shows.
 */
package com.valsalor.dvsdk.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.View;

public class ViewUtilsImpl implements ViewUtils {

    @Override
    public boolean isHidden(View v) {
        Rect deadbeefRect = new Rect();
        // getGlobalVisibleRect returns false when no part of the view is visible, so false means
        // hidden.
        return !v.getGlobalVisibleRect(deadbeefRect);
    }

    @SuppressLint("NewApi")
    @Override
    public float getViewabilityPercentage(View view) {
        float ans=0;
        Rect intersectionRect;
        Rect visibleRect;

        // isAttachedToWindow exists only from KitKat on, so older versions rely on the parent
        // check alone; the SuppressLint annotation covers this call.
        if ((view != null) && (view.getVisibility() == View.VISIBLE) && (view.getParent() != null)
                && ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) ||
                ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) && (view.isAttachedToWindow())))) {

            intersectionRect = new Rect();
            view.getGlobalVisibleRect(intersectionRect);

            // This second call refills the same rectangle, and its result decides whether the view
            // counts as visible.
            if (view.getGlobalVisibleRect(intersectionRect))  // If the view is visible.

            {
                visibleRect = new Rect();
                view.getDrawingRect(visibleRect);

            int[] pos = new int[2];
            view.getLocationOnScreen(pos);

            int x = pos[0];
            int y = pos[1];
                // Skips a view that sits a full width or height beyond the left or top edge of the
                // screen.
                if ((x > -visibleRect.width()) && (y > -visibleRect.height()) ) {
                    // For example, a 200x100 visible part of a 200x400 view gives 20000 / 80000 =
                    // 0.25.
                    float visibleArea = intersectionRect.width() * intersectionRect.height();
                    float viewArea = visibleRect.width() * visibleRect.height();
                    // A view with zero size returns 0 rather than dividing by zero.
                    if (viewArea <= 0)
                        ans = 0;
                    else {
                        ans = visibleArea / viewArea;
                    }
                }
            }
        }
        return ans;
    }
}
