package com.belronor.android.framework.app.settings;

import android.content.Context;

/**
 * The weather data settings: the region where lightning data is available (a circle around a
 * centre, the radius in miles; the contiguous United States).
 */
public class WSIAppWeatherSettings {

    public WSIAppWeatherSettings(Context context) {
    }

    public double getLightningClipRegionRadius() {
        return 1500;
    }

    public double getLightningClipRegionCenterLatitude() {
        return 39.8283;
    }

    public double getLightningClipRegionCenterLongitude() {
        return -98.5795;
    }
}
