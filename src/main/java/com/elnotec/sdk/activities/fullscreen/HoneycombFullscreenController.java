/*
 * Hides and shows the system bars through a view's system UI visibility flags on Honeycomb and
 * later. Both flag sets are built once in the constructor from defaultUiFlags; hide and show only
 * request a state, and the callback registered in setup is where visible is updated and the
 * listener notified. Without setup, isVisible keeps returning true.
 */
package com.elnotec.sdk.activities.fullscreen;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.WindowManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class HoneycombFullscreenController extends LegacyFullscreenController {

    private int showFlags;
    private int hideFlags;
    private int hiddenStateMask;
    private boolean visible = true;

    protected HoneycombFullscreenController(Activity activity, View view) {
        super(activity, view);

        showFlags = View.SYSTEM_UI_FLAG_VISIBLE;
        hideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        hiddenStateMask = View.SYSTEM_UI_FLAG_LOW_PROFILE;

        // defaultUiFlags is 6, so 6 & 2 = 2 and both fullscreen flags are added.
        if ((defaultUiFlags & 2) != 0) {
            showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        // 6 & 6 = 6, so the navigation flags are added and the hidden-state mask then matches
        // either low profile or hidden navigation.
        if ((defaultUiFlags & 6) != 0) {
            showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            hiddenStateMask |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
    }

    @Override
    public final void setup() {
        view.setOnSystemUiVisibilityChangeListener(uiVisibilityListener);
    }

    @Override
    public final void hide() {
        view.setSystemUiVisibility(hideFlags);
    }

    @Override
    public final void show() {
        view.setSystemUiVisibility(showFlags);
    }

    @Override
    public final boolean isVisible() {
        // Reflects the last state the system reported, not the last call to hide or show.
        return visible;
    }

    @NonNull
    private View.OnSystemUiVisibilityChangeListener uiVisibilityListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int vis) {
            // Any bit of the mask counts as hidden, so low-profile mode alone is treated as
            // hidden.
            if ((vis & hiddenStateMask) != 0) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    ActionBar ab = activity.getActionBar();
                    if (ab != null) {
                        ab.hide();
                    }
                    // Before Jelly Bean the action bar and the window fullscreen flag are toggled
                    // by hand along with the view flags.
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                if (listener != null) {
                    listener.onVisibilityChanged(false);
                }
                visible = false;
            } else {
                // Reapplies showFlags so the layout bits stay set together with the visible state
                // after the system clears the hidden bits.
                view.setSystemUiVisibility(showFlags);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    ActionBar ab = activity.getActionBar();
                    if (ab != null) {
                        ab.show();
                    }
                    activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                if (listener != null) {
                    listener.onVisibilityChanged(true);
                }
                visible = true;
            }
        }
    };
}
