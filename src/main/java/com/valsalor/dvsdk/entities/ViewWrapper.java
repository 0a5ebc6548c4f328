/*
 * Pairs a weakly held Android View with a native flag, so keeping the wrapper does not keep the
 * view alive.
 */
package com.valsalor.dvsdk.entities;

import android.view.View;

import java.lang.ref.WeakReference;

public class ViewWrapper {
    private final WeakReference<View> mView;
    private final boolean isNative;

    public ViewWrapper(WeakReference<View> mView, boolean isNative) {
        this.mView = mView;
        this.isNative = isNative;
    }

    /**
     * The referent may already be cleared, so callers must null-check get().
     */
    public WeakReference<View> getView() {
        return mView;
    }

    public boolean isNative() {
        return isNative;
    }
}
