/*
 * Implements show and hide by toggling the window's FLAG_FULLSCREEN, tracking visibility in its
 * own field and notifying the listener synchronously from each call.
 */
package com.elnotec.sdk.activities.fullscreen;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Fullscreen Controller for APIs &lt; 11. Pre-Honeycomb we can only
 * toggle the window's fullscreen flag.
 */
public class LegacyFullscreenController extends FullscreenController {

    private boolean visible = true;

    protected LegacyFullscreenController(Activity activity, View view) {
        super(activity, view);
    }

    @Override
    public void setup() {
        // With the value 6 from the base constructor, bit 0x1 is clear, so setup makes the window
        // lay out over the whole screen and past its limits.
        if ((defaultUiFlags & 1) == 0) {
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void hide() {
        if ((defaultUiFlags & 2) != 0) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The listener runs before visible is updated, so a listener that calls isVisible still
        // sees the previous state.
        if (listener != null) {
            listener.onVisibilityChanged(false);
        }
        visible = false;
    }

    @Override
    public void show() {
        if ((defaultUiFlags & 2) != 0) {
            activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (listener != null) {
            listener.onVisibilityChanged(true);
        }
        visible = true;
    }
}
