/*
 * Base for configs whose shared setting is one interval in milliseconds, read from the "interval"
 * key with a fallback each subclass supplies through getDefaultIntervalMs.
 */
package com.garrotor.advert.configuration;

/**
 * For the configurations with simple interval
 */
public abstract class BaseIntervalConfig extends BaseConfig {
    private static final String INTERVAL_KEY = "interval";

    private long intervalMs;

    BaseIntervalConfig(String configStr) {
        super(configStr);
    }

    /**
     * Asks the subclass for the fallback on every parse; BatteryConfig, for example, supplies
     * 3600000 ms.
     */
    @Override
    void parse(String config) {
        super.parse(config);

        intervalMs = ConfigParser.getDurationMs(config, INTERVAL_KEY, getDefaultIntervalMs());
    }

    /**
     * Provide the default interval value in milliseconds
     * @return long - milliseconds
     */
    abstract long getDefaultIntervalMs();

    public long getIntervalMs() {
        return intervalMs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BaseIntervalConfig that = (BaseIntervalConfig) o;

        return intervalMs == that.intervalMs;
    }

    @Override
    public int hashCode() {
        return (int) (intervalMs ^ (intervalMs >>> 32));
    }
}
