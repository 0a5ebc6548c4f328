package com.garrotor.advert.configuration;

/**
 * Location request settings: intervals (normal and on low battery), request durations, sources,
 * dwell back-off and the accuracy limit.
 */
public class LocationConfig extends BaseConfig {
    static final String CONFIG_NAME = "location_config";

    private long foregroundMs;
    private long backgroundMs;
    private long foregroundLowBattMs;
    private long backgroundLowBattMs;
    private long durationMs;
    private long foregroundDurationMs;
    private long backgroundDurationMs;
    private int foregroundSource;
    private int backgroundSource;
    private int dwellThresholdM;
    private int fibonacciLimit;
    private boolean forceAlternative;
    private int accuracyLimit;

    LocationConfig(String str) {
        super(str);
    }

    @Override
    void parse(String config) {
        super.parse(config);
        foregroundMs = signedDurationMs(config, "foreground", 300000);
        backgroundMs = signedDurationMs(config, "background", 300000);
        foregroundLowBattMs = signedDurationMs(config, "foreground_lowbatt", 1800000);
        backgroundLowBattMs = signedDurationMs(config, "background_lowbatt", 1800000);
        durationMs = signedDurationMs(config, "duration", 5000);
        // Negative means "not set": the location handler then uses duration.
        foregroundDurationMs = signedDurationMs(config, "foreground_duration", -1);
        backgroundDurationMs = signedDurationMs(config, "background_duration", -1);
        foregroundSource = intValue(config, "foreground_source", 1);
        backgroundSource = intValue(config, "background_source", 1);
        dwellThresholdM = intValue(config, "dwell_threshold", 50);
        fibonacciLimit = intValue(config, "fibonacci_limit", 10);
        forceAlternative = ConfigParser.getBoolean(config, "force_alternative", false);
        accuracyLimit = intValue(config, "accuracy_limit", -1);
    }

    private static int intValue(String config, String key, int defaultValue) {
        return ConfigParser.parseIntOr(ConfigParser.findValue(config, key, false, true), defaultValue);
    }

    /**
     * A duration that keeps its sign, e.g. "-1 seconds" is -1000 ms.
     */
    private static long signedDurationMs(String config, String key, long defaultValue) {
        String value = ConfigParser.findValue(config, key, false, true);
        if (value != null && value.trim().startsWith("-")) {
            return -ConfigParser.parseDuration(value.trim().substring(1), -defaultValue);
        }
        return ConfigParser.parseDuration(value, defaultValue);
    }

    @Override
    protected String getName() {
        return CONFIG_NAME;
    }

    public long getForegroundMs() {
        return foregroundMs;
    }

    public long getBackgroundMs() {
        return backgroundMs;
    }

    public long getForegroundLowBattMs() {
        return foregroundLowBattMs;
    }

    public long getBackgroundLowBattMs() {
        return backgroundLowBattMs;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public long getForegroundDurationMs() {
        return foregroundDurationMs;
    }

    public long getBackgroundDurationMs() {
        return backgroundDurationMs;
    }

    public int getForegroundSource() {
        return foregroundSource;
    }

    public int getBackgroundSource() {
        return backgroundSource;
    }

    public int getDwellThresholdM() {
        return dwellThresholdM;
    }

    public int getFibonacciLimit() {
        return fibonacciLimit;
    }

    public boolean isForceAlternative() {
        return forceAlternative;
    }

    public int getAccuracyLimit() {
        return accuracyLimit;
    }
}
