package com.belronor.android.framework.app.ui;

import android.text.style.TypefaceSpan;

import androidx.fragment.app.FragmentActivity;

/**
 * The base of the app's activities.
 */
public abstract class WSIAppFragmentActivity extends FragmentActivity {

    /**
     * The app's font as a text span; the given font name, or the app's own when null.
     */
    public static TypefaceSpan getAppFont(String font) {
        return new TypefaceSpan(font != null ? font : "sans-serif-medium");
    }
}
