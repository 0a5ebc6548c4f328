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
}
