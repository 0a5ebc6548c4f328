/*
 * Holds the attribution switches read from a key/value config string: whether geofence regions are
 * enabled, whether beacon regions are enabled, and how often waypoints are created. parse runs the
 * base parse first, then reads these keys. Each read passes its own fallback to ConfigParser:
 * true, true and 43200000 ms.
 */
package com.garrotor.advert.configuration;

public class AdvAttributionConfig extends BaseConfig {
    /**
     * 43200000 ms is 12 × 3600000, twelve hours, the same span getDefault spells out as text.
     */
    private static final long DEFAULT_WAYPOINT_INTERVAL_MS  = 43200000L;
    private static final String configName = "verve_ad_attribution_config";
    private static final String GEOFENCE_KEY = "geofence";
    private static final String IBEACON_KEY = "ibeacon";
    private static final String WAYPOINT_INTERVAL_KEY = "waypoint_interval";

    private boolean geofenceRegionEnabled;
    private boolean iBeaconRegionEnabled;
    private long waypointIntervalMs;

    AdvAttributionConfig(String configStr) {
        super(configStr);
    }

    /**
     * Reads all three keys from the same string the base parse received, each through a
     * ConfigParser call that carries its own fallback.
     */
    @Override
    void parse(String config) {
        super.parse(config);

        geofenceRegionEnabled   = ConfigParser.getBoolean(config, GEOFENCE_KEY, true);
        iBeaconRegionEnabled    = ConfigParser.getBoolean(config, IBEACON_KEY, true);
        waypointIntervalMs      = ConfigParser.getDurationMs(config, WAYPOINT_INTERVAL_KEY, DEFAULT_WAYPOINT_INTERVAL_MS);
    }

    @Override
    protected String getName() {
        return configName;
    }

    public boolean isGeofenceRegionEnabled() {
        return geofenceRegionEnabled;
    }

    public boolean isIBeaconRegionEnabled() {
        return iBeaconRegionEnabled;
    }

    /**
     * get the interval in milliseconds between creation of waypoints
     * @return long
     */
    public long getWaypointItervalMs() {
        return waypointIntervalMs;
    }

    /**
     * Builds an instance from the literal text "geofence=1, ibeacon=1, waypoint_interval=12hours",
     * whose values mirror the fallbacks used in parse.
     */
    public static AdvAttributionConfig getDefault() {
        return new AdvAttributionConfig(
            GEOFENCE_KEY + "=1, " +
            IBEACON_KEY + "=1, " +
            WAYPOINT_INTERVAL_KEY + "=12hours");
    }

    /**
     * Compares only the three parsed values; the getClass check keeps instances of other classes,
     * subclasses included, from matching.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdvAttributionConfig that = (AdvAttributionConfig) o;

        return geofenceRegionEnabled == that.geofenceRegionEnabled
                && iBeaconRegionEnabled == that.iBeaconRegionEnabled
                && waypointIntervalMs == that.waypointIntervalMs;
    }

    @Override
    public int hashCode() {
        int result = (geofenceRegionEnabled ? 1 : 0);
        result = 31 * result + (iBeaconRegionEnabled ? 1 : 0);
        // Folds the 64-bit interval into an int by XORing its high and low halves.
        result = 31 * result + (int) (waypointIntervalMs ^ (waypointIntervalMs >>> 32));
        return result;
    }
}
