package com.valsalor.dvsdk;

/**
 * Enum class representing the different modes that the logger can output
 */
public enum LoggerMode {

    /**
     * Option to set no debug logs printed out
     */
    DEFAULT,

    /**
     * Option to set debug logs printed out
     */
    DEBUG
}
