package com.valsalor.dvsdk.managers;

/**
 * This manager class handle all application errors.
 *Errors are correlated to logger level and will be logged if needed.
 */
public interface ErrorManager {
    /**
     * Implementations may report the error remotely as well as log it.
     */
    void handleError(Exception ex);
}
