package com.belronor.android.framework.app;

import android.app.Application;

/**
 * The application class, created by the host from the manifest.
 */
public class WSIApp extends Application {
}
