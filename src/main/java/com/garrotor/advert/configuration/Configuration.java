/*
 * Holds a status item and the raw config strings, plus one parsed config object per kind that
 * initialize builds from those strings. initialize must run before the getters are useful, because
 * until then every parsed field is null. Equality and hashing use the status and the parsed
 * objects, so two instances whose raw text differs but parses to the same values compare equal.
 */
package com.garrotor.advert.configuration;

public final class Configuration {
    /**
     * All intervals are int milliseconds. ONE_DAY_MS is 86400000, well inside int range, but the
     * same arithmetic for 25 days, 2160000000, would pass Integer.MAX_VALUE and wrap.
     */
    static final transient int SIX_HOURS_MS     = 6 * 60 * 60 * 1000;
    static final transient int ONE_DAY_MS = 24 * 60 * 60 * 1000;
    static final transient int DAILY_REFRESH_MS = ONE_DAY_MS;
    static final transient int ONE_HOUR_MS = 60 * 60 * 1000;
    static final transient int ZERO_MS = 0;
    static final transient int FIVE_MINUTES_MS = 5 * 60 * 1000;
    static final transient int DAILY_SYNC_MS = 24 * 60 * 60 * 1000;

    public ConfigStatusItem status;

    public Configs configs;

    /**
     * Marked transient, so serializers that honor the modifier skip these derived copies of the
     * configs strings; they stay null until initialize assigns them.
     */
    private transient LocationConfig locationConfig;
    private transient BatteryConfig batteryConfig;
    private transient DeviceConfig deviceConfig;
    private transient SettingsConfig settingsConfig;
    private transient HeadingConfig headingConfig;
    private transient ProcessesConfig processesConfig;
    private transient SupplementalDataConfig supplementalDataConfig;
    private transient ViewabilityConfig viewabilityConfig;
    private transient RefreshConfig refreshConfig;
    private transient AdvAttributionConfig advAttributionConfig;
    private transient SwirlConfig swirlConfig;
    private transient LogConfig logConfig;
    private transient ElnotecConfig elnotecConfig;

    /**
     * Initialize all configs here after their creation.
     * In a case if one of the config keys is missed on the server side the default value is applied.
     */
    void initialize(){
        // create configs if null
        if (configs == null){
            // A missing configs object is replaced with an empty one, so every constructor below
            // receives a null string instead of initialize throwing NullPointerException on the
            // field reads.
            configs = new Configs();
        }
        // Each call replaces every parsed object with a new one built from the current strings, so
        // running initialize again after configs changes refreshes them all. supp_data_config
        // feeds SupplementalDataConfig and the attribution string feeds AdvAttributionConfig.
        locationConfig = new LocationConfig(configs.location_config);
        batteryConfig = new BatteryConfig(configs.battery_config);
        deviceConfig = new DeviceConfig(configs.device_config);
        settingsConfig = new SettingsConfig(configs.settings_config);
        headingConfig = new HeadingConfig(configs.heading_config);
        processesConfig = new ProcessesConfig(configs.processes_config);
        supplementalDataConfig = new SupplementalDataConfig(configs.supp_data_config);
        viewabilityConfig = new ViewabilityConfig(configs.viewability_config);
        refreshConfig = new RefreshConfig(configs.refresh_config);
        advAttributionConfig = new AdvAttributionConfig(configs.verve_ad_attribution_config);
        swirlConfig = new SwirlConfig(configs.swirl_config);
        logConfig = new LogConfig(configs.log_config);
        elnotecConfig = new ElnotecConfig(configs.elnotec_config);
    }

    /**
     * Like every getter below, returns null until initialize has run.
     */
    public LocationConfig getLocationConfig() {
        return locationConfig;
    }

    public BatteryConfig getBatteryConfig() {
        return batteryConfig;
    }

    public DeviceConfig getDeviceConfig() {
        return deviceConfig;
    }

    public SettingsConfig getSettingsConfig() {
        return settingsConfig;
    }

    public HeadingConfig getHeadingConfig() {
        return headingConfig;
    }

    public ProcessesConfig getProcessesConfig() {
        return processesConfig;
    }

    public SupplementalDataConfig getSupplementalDataConfig() {
        return supplementalDataConfig;
    }

    public ViewabilityConfig getViewabilityConfig() {
        return viewabilityConfig;
    }

    public RefreshConfig getRefreshConfig() {
        return refreshConfig;
    }

    public AdvAttributionConfig getAdvAttributionConfig() {
        return advAttributionConfig;
    }

    public SwirlConfig getSwirlConfig() {
        return swirlConfig;
    }

    public LogConfig getLogConfig() {
        return logConfig;
    }

    /**
     * A new config kind needs a field, a constructor call in initialize, a getter, and matching
     * terms in both equals and hashCode to keep the two consistent.
     */
    public ElnotecConfig getElnotecConfig() {
        return elnotecConfig;
    }

    /**
     * Compares the status and then each parsed config in turn; the raw configs strings are never
     * consulted. Two uninitialized instances are therefore equal whenever their statuses match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Configuration that = (Configuration) o;

        // Each term reads: when this side is non-null, use its equals; otherwise the other side
        // must be null too.
        return   !(status != null ? !status.equals(that.status) : that.status != null)
            && !(locationConfig != null ? !locationConfig.equals(that.locationConfig) : that.locationConfig != null)
            && !(batteryConfig != null ? !batteryConfig.equals(that.batteryConfig) : that.batteryConfig != null)
            && !(deviceConfig != null ? !deviceConfig.equals(that.deviceConfig) : that.deviceConfig != null)
            && !(settingsConfig != null ? !settingsConfig.equals(that.settingsConfig) : that.settingsConfig != null)
            && !(headingConfig != null ? !headingConfig.equals(that.headingConfig) : that.headingConfig != null)
            && !(processesConfig != null ? !processesConfig.equals(that.processesConfig) : that.processesConfig != null)
            && !(supplementalDataConfig != null ? !supplementalDataConfig.equals(that.supplementalDataConfig) : that.supplementalDataConfig != null)
            && !(viewabilityConfig != null ? !viewabilityConfig.equals(that.viewabilityConfig) : that.viewabilityConfig != null)
            && !(refreshConfig != null ? !refreshConfig.equals(that.refreshConfig) : that.refreshConfig != null)
            && !(advAttributionConfig != null ? !advAttributionConfig.equals(that.advAttributionConfig) : that.advAttributionConfig != null)
            && !(swirlConfig != null ? !swirlConfig.equals(that.swirlConfig) : that.swirlConfig != null)
            && !(logConfig != null ? !logConfig.equals(that.logConfig) : that.logConfig != null)
            && !(elnotecConfig != null ? !elnotecConfig.equals(that.elnotecConfig) : that.elnotecConfig != null);
    }

    /**
     * Mixes the same fields in the same order as equals, so equal instances produce equal hashes.
     */
    @Override
    public int hashCode() {
        // Like equals(), this leaves out the raw configs strings.
        int result = (status != null ? status.hashCode() : 0);
        result = 31 * result + (locationConfig != null ? locationConfig.hashCode() : 0);
        result = 31 * result + (batteryConfig != null ? batteryConfig.hashCode() : 0);
        result = 31 * result + (deviceConfig != null ? deviceConfig.hashCode() : 0);
        result = 31 * result + (settingsConfig != null ? settingsConfig.hashCode() : 0);
        result = 31 * result + (headingConfig != null ? headingConfig.hashCode() : 0);
        result = 31 * result + (processesConfig != null ? processesConfig.hashCode() : 0);
        result = 31 * result + (supplementalDataConfig != null ? supplementalDataConfig.hashCode() : 0);
        result = 31 * result + (viewabilityConfig != null ? viewabilityConfig.hashCode() : 0);
        result = 31 * result + (refreshConfig != null ? refreshConfig.hashCode() : 0);
        result = 31 * result + (advAttributionConfig != null ? advAttributionConfig.hashCode() : 0);
        result = 31 * result + (swirlConfig != null ? swirlConfig.hashCode() : 0);
        result = 31 * result + (logConfig != null ? logConfig.hashCode() : 0);
        result = 31 * result + (elnotecConfig != null ? elnotecConfig.hashCode() : 0);
        return result;
    }
}
