package com.garrotor.advert;

import java.util.HashMap;
import java.util.Map;

/**
 * Why an ad request failed, with its cause and tracking parameters.
 */
public class AdError implements IAdTrackParams {

    public enum Error {
        NETWORK_ERROR,
        INVALID_REQUEST,
        BAD_RESPONSE,
        CANCELED
    }

    private final Error error;
    private final Throwable cause;
    private Map<String, String> trackParams = new HashMap<>();

    public AdError(Error error, Throwable cause) {
        this.error = error;
        this.cause = cause;
    }

    public Error getError() {
        return error;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public void setAdTrackParams(Map<String, String> trackParams) {
        this.trackParams = trackParams;
    }

    public Map<String, String> getAdTrackParams() {
        return trackParams;
    }

    @Override
    public String toString() {
        return error + (cause != null ? ": " + cause.getMessage() : "");
    }
}
