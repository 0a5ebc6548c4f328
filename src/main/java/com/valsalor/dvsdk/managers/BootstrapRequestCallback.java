/*
 * Reports a bootstrap outcome: a BootstrapData on success, or an error message on failure.
 */
package com.valsalor.dvsdk.managers;

import com.valsalor.dvsdk.entities.BootstrapData;

public interface BootstrapRequestCallback {
    void bootstrapRequestFinished(BootstrapData bootstrapData);
    void bootstrapRequestFailed(String errorMessage);
}
