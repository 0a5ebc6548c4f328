/*
 * Pairs a numeric status code with an optional message; equals and hashCode cover both, and two
 * null messages count as equal.
 */
package com.garrotor.advert.configuration;

public class ConfigStatusItem {
    public int code;
    public String message;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConfigStatusItem that = (ConfigStatusItem) o;

        return code == that.code
            && !(message != null ? !message.equals(that.message) : that.message != null);
    }

    @Override
    public int hashCode() {
        int result = code;
        result = 31 * result + (message != null ? message.hashCode() : 0);
        return result;
    }
}
