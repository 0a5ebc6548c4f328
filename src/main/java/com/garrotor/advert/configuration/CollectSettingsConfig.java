/*
 * Turns include and exclude filter lists into five settings collection flags: time zone,
 * Bluetooth, global location-enabled state, language and region. CollectConfig narrows the lists
 * to items starting with "settings" and decides isCollect before loadFlags can be reached.
 */
package com.garrotor.advert.configuration;

import java.util.List;

/**
 * This represents settings collect configuration
 */
public class CollectSettingsConfig extends CollectConfig {
    private static final String CATEGORY = "settings";
    private static final String TIMEZONE_KEY = "settings_timezone";
    private static final String BLUETOOTH_KEY = "settings_bluetooth";
    /**
     * The key text is all lowercase, unlike the field name, and filter items must match this
     * string exactly because lookups use List.contains.
     */
    private static final String LOCATION_ENABLED_GLOBAL_KEY = "settings_locationenabledglobal";
    private static final String LANGUAGE_KEY = "settings_language";
    private static final String REGION_KEY = "settings_region";

    /**
     * Assigned by loadFlags during the super constructor; keep them free of initializers, which
     * would run afterwards and reset them.
     */
    private boolean timeZone;
    private boolean bluetooth;
    private boolean locationsEnabledGlobal;
    private boolean language;
    private boolean region;

    /**
     * Creates new instance from the given include and exclude filters
     *
     * @param include optional list of included collect items
     * @param exclude optional list of excluded collect items
     */
    public CollectSettingsConfig(List<String> include, List<String> exclude) {
        super(include, exclude);
    }

    @Override
    String getCategory() {
        return CATEGORY;
    }

    /**
     * An empty include list counts like none: include [] with exclude ["settings_region"] gives
     * isCollect true and every flag true except region.
     */
    @Override
    void loadFlags() {
        timeZone                = isCollectEnabled(TIMEZONE_KEY);
        bluetooth               = isCollectEnabled(BLUETOOTH_KEY);
        locationsEnabledGlobal  = isCollectEnabled(LOCATION_ENABLED_GLOBAL_KEY);
        language                = isCollectEnabled(LANGUAGE_KEY);
        region                  = isCollectEnabled(REGION_KEY);
    }

    public boolean isTimeZone() {
        return timeZone;
    }

    public boolean isBluetooth() {
        return bluetooth;
    }

    public boolean isLocationsEnabledGlobal() {
        return locationsEnabledGlobal;
    }

    public boolean isLanguage() {
        return language;
    }

    public boolean isRegion() {
        return region;
    }

    /**
     * Matches only when CollectConfig.equals also holds, meaning the same collect flag and the
     * same filtered lists.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        CollectSettingsConfig that = (CollectSettingsConfig) o;

        return timeZone == that.timeZone
                && bluetooth == that.bluetooth
                && locationsEnabledGlobal == that.locationsEnabledGlobal
                && language == that.language
                && region == that.region;
    }

    /**
     * Mixes the super hash with the five flags in the order equals compares them.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (timeZone ? 1 : 0);
        result = 31 * result + (bluetooth ? 1 : 0);
        result = 31 * result + (locationsEnabledGlobal ? 1 : 0);
        result = 31 * result + (language ? 1 : 0);
        result = 31 * result + (region ? 1 : 0);
        return result;
    }
}
