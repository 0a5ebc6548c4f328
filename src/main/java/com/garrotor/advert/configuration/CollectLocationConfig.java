/*
 * Turns include and exclude filter lists into nine location collection flags: latitude, longitude,
 * altitude, horizontal accuracy, speed, course, permission, source and reverse geocoding.
 * CollectConfig keeps only filter items that begin with "location", works out isCollect, and then
 * calls loadFlags when collection is on. Otherwise every flag remains false.
 */
package com.garrotor.advert.configuration;

import java.util.List;

/**
 * This represents location collect configuration
 */
public class CollectLocationConfig extends CollectConfig {
    /**
     * Filters match by startsWith, so any item beginning with "location", such as
     * "location_speed", lands in this category's lists. An exact "location" entry switches the
     * whole category, and an include of it wins over an exclude of it.
     */
    private static final String CATEGORY = "location";
    private static final String LATITUDE_KEY = "location_latitude";
    private static final String LONGITUDE_KEY = "location_longitude";
    private static final String ALTITUDE_KEY = "location_altitude";
    private static final String HORIZONTAL_ACC_KEY = "location_horizontalacc";
    private static final String SPEED_KEY = "location_speed";
    private static final String COURSE_KEY = "location_course";
    private static final String PERMISSION_KEY = "location_permission";
    private static final String SOURCE_KEY = "location_source";
    private static final String REVERSE_GEOCODE_KEY = "location_reverseGeocode";

    /**
     * Set by loadFlags while the super constructor runs; field initializers here would run after
     * it and erase those values.
     */
    private boolean latitude;
    private boolean longitude;
    private boolean altitude;
    private boolean horizontalAcc;
    private boolean speed;
    private boolean course;
    private boolean permission;
    private boolean source;
    private boolean reverseGeocode;

    /**
     * Creates new instance from the given include and exclude filters
     *
     * @param include optional list of included collect items
     * @param exclude optional list of excluded collect items
     */
    public CollectLocationConfig(List<String> include, List<String> exclude) {
        super(include, exclude);
    }

    @Override
    String getCategory() {
        return CATEGORY;
    }

    /**
     * Include ["location"] with exclude ["location_speed"] gives isCollect true and every flag
     * true except speed. Include ["location_latitude"] does not narrow the set: longitude and the
     * rest stay true because they are not excluded.
     */
    @Override
    void loadFlags() {
        latitude        = isCollectEnabled(LATITUDE_KEY);
        longitude       = isCollectEnabled(LONGITUDE_KEY);
        altitude        = isCollectEnabled(ALTITUDE_KEY);
        horizontalAcc   = isCollectEnabled(HORIZONTAL_ACC_KEY);
        speed           = isCollectEnabled(SPEED_KEY);
        course          = isCollectEnabled(COURSE_KEY);
        permission      = isCollectEnabled(PERMISSION_KEY);
        source          = isCollectEnabled(SOURCE_KEY);
        reverseGeocode  = isCollectEnabled(REVERSE_GEOCODE_KEY);
    }

    public boolean isLatitude() {
        return latitude;
    }

    public boolean isLongitude() {
        return longitude;
    }

    public boolean isAltitude() {
        return altitude;
    }

    public boolean isHorizontalAcc() {
        return horizontalAcc;
    }

    public boolean isSpeed() {
        return speed;
    }

    public boolean isCourse() {
        return course;
    }

    public boolean isPermission() {
        return permission;
    }

    public boolean isSource() {
        return source;
    }

    public boolean isReverseGeocode() {
        return reverseGeocode;
    }

    /**
     * Delegates to CollectConfig.equals first, so two configs with equal flags but different
     * filter lists are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        CollectLocationConfig that = (CollectLocationConfig) o;

        return latitude == that.latitude
                && longitude == that.longitude
                && altitude == that.altitude
                && horizontalAcc == that.horizontalAcc
                && speed == that.speed
                && course == that.course
                && permission == that.permission
                && source == that.source
                && reverseGeocode == that.reverseGeocode;
    }

    /**
     * Builds on the super hash in the same field order as the checks in equals.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (latitude ? 1 : 0);
        result = 31 * result + (longitude ? 1 : 0);
        result = 31 * result + (altitude ? 1 : 0);
        result = 31 * result + (horizontalAcc ? 1 : 0);
        result = 31 * result + (speed ? 1 : 0);
        result = 31 * result + (course ? 1 : 0);
        result = 31 * result + (permission ? 1 : 0);
        result = 31 * result + (source ? 1 : 0);
        result = 31 * result + (reverseGeocode ? 1 : 0);
        return result;
    }
}
