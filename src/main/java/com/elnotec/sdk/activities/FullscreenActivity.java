package com.elnotec.sdk.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;

import com.elnotec.R;
import com.elnotec.sdk.activities.fullscreen.FullscreenController;

/**
 * Toggles the system UI on content taps and hides it again AUTO_HIDE_DELAY_MILLIS (3000 ms) after
 * it becomes visible.
 */
public class FullscreenActivity extends Activity {

    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    private FullscreenController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);

        View controls = findViewById(R.id.fullscreen_content_controls);
        View content = findViewById(R.id.fullscreen_content);

        controller = FullscreenController.create(this, content);
        controller.setup();
        controller.setVisibilityListener(new FullscreenController.VisibilityListener() {

            // Cached on first use; a 0 height (controls not yet laid out) is read again on the
            // next callback.
            int controlsHeight;
            int animDuration;

            @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
            @Override
            public void onVisibilityChanged(boolean visible) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    // If the ViewPropertyAnimator API is available
                    // (Honeycomb MR2 and later), use it to animate the
                    // in-layout UI controls at the bottom of the
                    // screen.
                    if (controlsHeight == 0) {
                        controlsHeight = controls.getHeight();
                    }
                    if (animDuration == 0) {
                        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
                    }
                    // Visible slides the controls back to their layout position; hidden slides
                    // them down by their own height, off the bottom.
                    controls.animate().translationY(visible ? 0 : controlsHeight).setDuration(animDuration);
                } else {
                    // If the ViewPropertyAnimator APIs aren't available,
                    // simply show or hide the in-layout UI controls.
                    controls.setVisibility(visible ? View.VISIBLE : View.GONE);
                }

                // Every change to visible re-arms the timer, so the UI hides 3000 ms after it was
                // last shown.
                if (visible) {
                    // Schedule a hide().
                    delayHide(AUTO_HIDE_DELAY_MILLIS);
                }
            }
        });

        // Set up the user interaction to manually show or hide the system UI.
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On Honeycomb and later this state is set by the system UI callback, not by
                // hide()/show(), so it can lag just after a tap.
                if (controller.isVisible()) {
                    controller.hide();
                } else {
                    controller.show();
                }
            }
        });

        // Upon interacting with UI controls, delay any scheduled hide()
        // operations to prevent the jarring behavior of controls going away
        // while interacting with the UI.
        findViewById(R.id.dummy_button).setOnTouchListener(touchListener);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() shortly after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
        delayHide(100);
    }

    /**
     * Touch listener to use for in-layout UI controls to delay hiding the
     * system UI. This is to prevent the jarring behavior of controls going away
     * while interacting with activity UI.
     */
    @NonNull
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            delayHide(AUTO_HIDE_DELAY_MILLIS);
            // Returning false leaves the touch unconsumed, so the button still handles it
            // normally.
            return false;
        }
    };

    @NonNull
    Handler handler = new Handler();
    @NonNull
    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            controller.hide();
        }
    };

    /**
     * Schedules a call to hide() in [delay] milliseconds, canceling any
     * previously scheduled calls.
     */
    private void delayHide(int delayMillis) {
        // Removing first keeps at most one hide pending, so repeated calls push the deadline back
        // instead of stacking hides.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, delayMillis);
    }
}
