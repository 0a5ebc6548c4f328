/*
 * Turns include and exclude filter lists into battery collection flags for level, state and
 * low-power mode. The CollectConfig constructor keeps only filter items that start with "battery"
 * and decides isCollect. Only when that is on does it call loadFlags, so otherwise every flag
 * stays false.
 */
package com.garrotor.advert.configuration;

import java.util.List;

/**
 * This represents battery collect configuration
 */
public class CollectBatteryConfig extends CollectConfig {
    private static final String CATEGORY = "battery";
    private static final String LEVEL_KEY = "battery_level";
    private static final String STATE_KEY = "battery_state";
    private static final String LOW_POWER_MODE_KEY = "battery_lowPowerMode";

    /**
     * These fields must not get initializers. loadFlags sets them while the super constructor
     * runs, and an initializer would run afterwards and overwrite them.
     */
    private boolean state;
    private boolean lowPowerMode;
    public boolean level;

    /**
     * Creates new instance from the given include and exclude filters
     *
     * @param include optional list of included collect items
     * @param exclude optional list of excluded collect items
     */
    public CollectBatteryConfig(List<String> include, List<String> exclude) {
        super(include, exclude);
    }

    @Override
    String getCategory() {
        return CATEGORY;
    }

    /**
     * A key is on unless it is excluded and not also included. For example, exclude
     * ["battery_level"] gives level false and state true.
     */
    @Override
    void loadFlags() {
        state = isCollectEnabled(STATE_KEY);
        level = isCollectEnabled(LEVEL_KEY);
        lowPowerMode = isCollectEnabled(LOW_POWER_MODE_KEY);
    }

    public boolean isState() {
        return state;
    }

    public boolean isLevel() {
        return level;
    }

    public boolean isLowPowerMode() {
        return lowPowerMode;
    }

    /**
     * Compares the three flags only, without CollectConfig.equals, so the filter lists and the
     * collect flag are not checked.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CollectBatteryConfig that = (CollectBatteryConfig) o;

        return state == that.state
            && level == that.level
            && lowPowerMode == that.lowPowerMode;
    }

    @Override
    public int hashCode() {
        int result = (state ? 1 : 0);
        result = 31 * result + (level ? 1 : 0);
        result = 31 * result + (lowPowerMode ? 1 : 0);
        return result;
    }
}
