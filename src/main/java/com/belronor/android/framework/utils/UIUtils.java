package com.belronor.android.framework.utils;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * UI helpers.
 */
public final class UIUtils {
    private UIUtils() {
    }

    public static void hideSoftKeyboard(View view) {
        if (view != null) {
            InputMethodManager keyboard = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * A click listener that takes one click at a time: clicks within the delay of the last taken
     * one are dropped.
     */
    public abstract static class OnClickListener implements View.OnClickListener {
        private static final long DELAY_MS = 500;
        private long mLastClickTime;

        @Override
        public final void onClick(View v) {
            long now = SystemClock.elapsedRealtime();
            if (now - mLastClickTime >= DELAY_MS || mLastClickTime == 0) {
                mLastClickTime = now;
                onClickDelay(v);
            }
        }

        public abstract void onClickDelay(View v);
    }
}
