package com.elnotec.sdk.external;

/**
 * The keys of the engine options.
 */
public final class ROXConsts {
    public static final String ENGINE_OPTIONS_MUTE_LOGGING = "engine_options_mute_logging";
    public static final String ENGINE_OPTIONS_MUTE_BLUETOOTH_OFF_ALERT = "engine_options_mute_bluetooth_off_alert";
    public static final String ENGINE_OPTIONS_START_LOCATION_DEACTIVATED = "engine_options_start_location_deactivated";
    public static final String ENGINE_OPTIONS_START_LIMIT_AD_TARGETING = "engine_options_start_limit_ad_targeting";

    private ROXConsts() {
    }
}
