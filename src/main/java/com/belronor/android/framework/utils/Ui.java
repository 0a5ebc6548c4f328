package com.belronor.android.framework.utils;

import android.view.View;

/**
 * View helpers.
 */
public final class Ui {
    private Ui() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T viewById(View parent, int id) {
        return (T) parent.findViewById(id);
    }

    /** Sets the view's visibility, if there is a view. */
    public static void setVisiblityIf(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }
}
