/*
 * Battery sampling config. It inherits the interval, which falls back to one hour, and adds a
 * low-battery threshold written as a percentage and stored as a fraction kept within 0..1.
 */
package com.garrotor.advert.configuration;

import android.text.TextUtils;

import com.garrotor.advert.internal.Logger;

public class BatteryConfig extends BaseIntervalConfig {
    static final String CONFIG_NAME = "battery_config";
    private static final String LOW_THRESHOLD_KEY = "low_threshold";
    private float lowThresholdPercentage; // value from 0 to 1

    BatteryConfig(String configStr) {
        super(configStr);
    }

    @Override
    protected String getName() {
        return CONFIG_NAME;
    }

    public float getLowThresholdPercentage() {
        return lowThresholdPercentage;
    }

    @Override
    void parse(String config) {
        super.parse(config);

        String percentageString = ConfigParser.findValue(config, LOW_THRESHOLD_KEY, false, true);

        // TextUtils.isEmpty covers both null and "", so a missing value becomes "20%", which
        // parses to 0.2.
        if (TextUtils.isEmpty(percentageString)) {
            percentageString = "20%";
        }

        // Keeps only digits and dots, so "15%" becomes "15" and then 0.15, and a minus sign is
        // dropped, so "-5%" gives 0.05.
        String percent = percentageString.replaceAll("[^\\d.]", "");

        // The number is always divided by 100, so "0.5" means 0.005. Text such as "1.2.3", or text
        // with no digits, fails parseFloat and lands in the catch.
        try {
            lowThresholdPercentage = Float.parseFloat(percent)/100.0f;
        } catch (NumberFormatException e) {
            Logger.logDebug("BatteryConfig - parse low threshold: " + e.getMessage());
            lowThresholdPercentage = 0.2f; // if the value can't be parsed default to 20%
        }
        if (lowThresholdPercentage < 0) {
            lowThresholdPercentage = 0;
        }
        // Caps values above 100%: "150%" parses to 1.5 and is stored as 1.
        if (lowThresholdPercentage > 1) {
            lowThresholdPercentage = 1;
        }
    }

    @Override
    long getDefaultIntervalMs() {
        // Fallback handed to BaseIntervalConfig; 3600000 ms is one hour.
        return 3600000L;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        BatteryConfig that = (BatteryConfig) o;

        return Float.compare(that.lowThresholdPercentage, lowThresholdPercentage) == 0;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (lowThresholdPercentage != +0.0f ? Float.floatToIntBits(lowThresholdPercentage) : 0);
        return result;
    }
}
