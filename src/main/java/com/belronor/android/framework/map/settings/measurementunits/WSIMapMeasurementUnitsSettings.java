package com.belronor.android.framework.map.settings.measurementunits;

import android.content.Context;

import java.util.Locale;

/**
 * The units distances are shown in: miles in the United States, Liberia and Myanmar, kilometres
 * elsewhere.
 */
public class WSIMapMeasurementUnitsSettings {

    public WSIMapMeasurementUnitsSettings(Context context) {
    }

    public boolean isMetric() {
        String country = Locale.getDefault().getCountry();
        return !("US".equals(country) || "LR".equals(country) || "MM".equals(country));
    }
}
