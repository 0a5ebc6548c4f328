package com.garrotor.advert.configuration;

/**
 * Base of the typed configurations: keeps the raw "k=v, k=v" string and the wakelock switch every
 * config shares.
 */
public abstract class BaseConfig {
    private static final String WAKELOCK_KEY = "wakelock";

    private final String configStr;
    private boolean wakeLock;

    BaseConfig(String configStr) {
        this.configStr = configStr;
        parse(configStr);
    }

    void parse(String config) {
        wakeLock = ConfigParser.getBoolean(config, WAKELOCK_KEY, false);
    }

    protected abstract String getName();

    public boolean isWakeLock() {
        return wakeLock;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BaseConfig that = (BaseConfig) o;
        return configStr != null ? configStr.equals(that.configStr) : that.configStr == null;
    }

    @Override
    public int hashCode() {
        return configStr != null ? configStr.hashCode() : 0;
    }

    /**
     * The raw config string, so a change of any value shows as a different string.
     */
    @Override
    public String toString() {
        return getName() + ": " + configStr;
    }
}
