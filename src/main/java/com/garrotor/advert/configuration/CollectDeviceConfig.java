/*
 * Maps include and exclude filter lists onto five device collection flags: available space,
 * available external space, OS version, device type and SD card. CollectConfig's constructor
 * narrows the lists to items beginning with "device" and sets isCollect. It calls loadFlags only
 * when collection is on, so all five flags stay false otherwise.
 */
package com.garrotor.advert.configuration;

import java.util.List;

/**
 * This represents device collect configuration
 */
public class CollectDeviceConfig extends CollectConfig {
    private static final String CATEGORY = "device";

    private static final String AVAILABLE_SPACE_KEY = "device_availablespace";
    private static final String AVAILABLE_EXTERNAL_SPACE_KEY = "device_availableexternalspace";
    private static final String OS_VERSION_KEY = "device_osversion";
    private static final String TYPE_KEY = "device_type";
    private static final String SDCARD_KEY = "device_sdcard";

    /**
     * Assigned by loadFlags inside the super constructor; adding initializers here would reset
     * them after that call.
     */
    private boolean availableSpace;
    private boolean availableExternalSpace;
    private boolean osVersion;
    private boolean type;
    private boolean sdcard;

    /**
     * Creates new instance from the given include and exclude filters
     *
     * @param include optional list of included collect items
     * @param exclude optional list of excluded collect items
     */
    public CollectDeviceConfig(List<String> include, List<String> exclude) {
        super(include, exclude);
    }

    @Override
    String getCategory() {
        return CATEGORY;
    }

    /**
     * Inclusion beats exclusion: include ["device_type"] together with exclude ["device_type"]
     * still gives type true, while exclude ["device_sdcard"] alone gives sdcard false.
     */
    @Override
    void loadFlags() {
        availableSpace          = isCollectEnabled(AVAILABLE_SPACE_KEY);
        availableExternalSpace  = isCollectEnabled(AVAILABLE_EXTERNAL_SPACE_KEY);
        osVersion               = isCollectEnabled(OS_VERSION_KEY);
        type                    = isCollectEnabled(TYPE_KEY);
        sdcard                  = isCollectEnabled(SDCARD_KEY);
    }

    public boolean isAvailableSpace() {
        return availableSpace;
    }

    public boolean isAvailableExternalSpace() {
        return availableExternalSpace;
    }

    public boolean isOsVersion() {
        return osVersion;
    }

    public boolean isType() {
        return type;
    }

    public boolean isSdcard() {
        return sdcard;
    }

    /**
     * Also requires the super fields to match: the collect flag and the filtered include and
     * exclude lists, which are compared element by element in order.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        CollectDeviceConfig that = (CollectDeviceConfig) o;

        return availableSpace == that.availableSpace
                && availableExternalSpace == that.availableExternalSpace
                && osVersion == that.osVersion
                && sdcard == that.sdcard
                && type == that.type;
    }

    /**
     * Starts from CollectConfig.hashCode so that instances equal under equals, which also compares
     * those lists, hash the same.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (availableSpace ? 1 : 0);
        result = 31 * result + (availableExternalSpace ? 1 : 0);
        result = 31 * result + (osVersion ? 1 : 0);
        result = 31 * result + (type ? 1 : 0);
        result = 31 * result + (sdcard ? 1 : 0);
        return result;
    }
}
