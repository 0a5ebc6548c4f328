/*
 * Unchecked exception holding just a message; callers need not declare it.
 */
package com.valsalor.dvsdk;

public class DVException extends RuntimeException {
    public DVException(String errMsg) {
        super(errMsg);
    }
}
