/*
 * Severity levels; ordinal order runs from ERROR (0) to VERBOSE (4).
 */
package com.valsalor.dvsdk.entities;

public enum LogLevel {
    ERROR,
    WARNING,
    INFO,
    DEBUG,
    VERBOSE
}
