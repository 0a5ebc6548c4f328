/*
 * Plain holder of raw config strings, one field per kind. Configuration.initialize hands these
 * fields to their parsers, and a null field is passed on unchanged.
 */
package com.garrotor.advert.configuration;

/**
 * Contains the string values for every kind of the configuration
 */
public class Configs {
    public String ad_config;
    public String battery_config;
    public String device_config;
    public String heading_config;
    public String location_config;
    public String log_config;
    public String processes_config;
    public String refresh_config;
    public String elnotec_config;
    public String settings_config;
    public String supp_data_config;
    public String swirl_config;
    public String verve_ad_attribution_config;
    public String viewability_config;
}
