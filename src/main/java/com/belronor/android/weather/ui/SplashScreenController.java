package com.belronor.android.weather.ui;

/**
 * An activity that shows a splash screen until its first screen is ready.
 */
public interface SplashScreenController {
    void hideSplash();
}
