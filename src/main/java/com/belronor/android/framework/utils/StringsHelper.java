package com.belronor.android.framework.utils;

import android.content.res.Resources;

import com.belronor.android.framework.map.settings.measurementunits.WSIMapMeasurementUnitsSettings;

import java.util.Locale;

/**
 * Texts built from values.
 */
public final class StringsHelper {
    private StringsHelper() {
    }

    /**
     * A distance with its unit, e.g. "8 km" or "5 Miles"; whole numbers when rounded.
     */
    public static String applyDistanceUnitsForValue(Resources resources, int meters, boolean rounded, WSIMapMeasurementUnitsSettings units) {
        double value = units.isMetric() ? meters / 1000.0 : meters * 0.000621371;
        String unit = units.isMetric() ? "km" : "Miles";
        return String.format(Locale.getDefault(), rounded ? "%.0f %s" : "%.1f %s", value, unit);
    }
}
