/*
 * Base for objects that hide and show the system UI around one content view of an activity; create
 * picks the concrete strategy by platform level. Subclasses report changes through a
 * VisibilityListener that starts as a shared no-op, and callers call setup once before toggling
 * with hide and show.
 */
package com.elnotec.sdk.activities.fullscreen;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

public abstract class FullscreenController {

    @NonNull
    private static VisibilityListener noOpListener = new VisibilityListener() {
        @Override
        public void onVisibilityChanged(boolean visible) {}
    };

    protected Activity activity;
    protected View view;
    @Nullable
    protected VisibilityListener listener = noOpListener;
    protected int defaultUiFlags;


    protected FullscreenController(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
        // 0x1 skips the layout-in-screen window flags, 0x2 enables fullscreen,
        // 0x6 enables hiding the navigation
        defaultUiFlags = 6;
    }

    @NonNull
    public static FullscreenController create(Activity activity, View view) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                ? new HoneycombFullscreenController(activity, view)
                : new LegacyFullscreenController(activity, view);
    }

    /**
     * Null is accepted; subclasses check for null before each callback, so null silences
     * notifications.
     */
    public final void setVisibilityListener(@Nullable VisibilityListener listener) {
        this.listener = listener;
    }
    public abstract void setup();
    public abstract boolean isVisible();
    public abstract void hide();
    public abstract void show();

    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }
}
