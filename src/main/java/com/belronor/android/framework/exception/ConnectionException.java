package com.belronor.android.framework.exception;

/**
 * A resource could not be fetched from its server.
 */
public class ConnectionException extends Exception {
    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
