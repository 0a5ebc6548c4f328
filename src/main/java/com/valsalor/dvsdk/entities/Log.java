/*
 * An immutable log record pairing a message with its LogLevel and a date held as a String.
 */
package com.valsalor.dvsdk.entities;

import java.io.Serializable;

/**
 * Serializable works by default here because every field is a String or an enum.
 */
public class Log implements Serializable {
    private final String message;
    private final LogLevel logLevel;
    private final String date;

    /**
     * @param message  log message
     * @param logLevel log level
     * @param date     log date
     */
    public Log(String message, LogLevel logLevel, String date) {
        this.message = message;
        this.logLevel = logLevel;
        this.date = date;
    }

    public String getMessage() {
        return message;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public String getDate() {
        return date;
    }
}
