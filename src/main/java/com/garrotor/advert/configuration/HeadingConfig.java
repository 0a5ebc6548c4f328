/*
 * Describes the heading section, named heading_config, which adds a duration to the interval that
 * BaseIntervalConfig handles. parse reads the base fields first and then the duration from the
 * same text, with defaults of 5 seconds for the duration and 5 minutes for the interval. equals
 * and hashCode include the duration alongside the base state.
 */
package com.garrotor.advert.configuration;

import java.util.concurrent.TimeUnit;

/**
 * Heading configuration
 */
public class HeadingConfig extends BaseIntervalConfig {
    static final String CONFIG_NAME = "heading_config";

    private static final String KEY_DURATION = "duration";
    /**
     * 5 * 1000 gives 5,000 ms, which is passed to ConfigParser.getDurationMs as the default for
     * the duration key.
     */
    private static final int DEFAULT_DURATION_MS = 5 * 1000;

    private long durationMs;


    HeadingConfig(String str) {
        super(str);
    }

    @Override
    protected String getName() {
        return CONFIG_NAME;
    }

    @Override
    void parse(String str) {
        super.parse(str);
        durationMs = ConfigParser.getDurationMs(str, KEY_DURATION, DEFAULT_DURATION_MS);
    }

    @Override
    long getDefaultIntervalMs() {
        // Five minutes is 300,000 ms.
        return TimeUnit.MINUTES.toMillis(5);
    }

    public long getDurationMs() {
        return durationMs;
    }


    //region Equals

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass never equals a HeadingConfig, which
        // keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        HeadingConfig that = (HeadingConfig) o;

        if (durationMs != that.durationMs) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the 64-bit duration into 32 bits by XORing its high and low halves, the same
        // mixing Long.hashCode uses, so equal durations give equal hashes.
        result = 31 * result + (int) (durationMs ^ (durationMs >>> 32));
        return result;
    }

    //endregion
}
