package com.belronor.android.framework.app.settings;

/**
 * How the app is built: a debug build, and whether it has a debug console.
 */
public final class AppConfigInfo {
    public static final boolean DEBUG = false;
    public static final boolean hasConsole = false;

    private AppConfigInfo() {
    }
}
