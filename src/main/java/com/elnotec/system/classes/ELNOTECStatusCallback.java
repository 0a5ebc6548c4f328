package com.elnotec.system.classes;

/**
 * Told how a request to the cloud ended.
 */
public interface ELNOTECStatusCallback {
    void onSuccess(String message);

    void onFailure(String message);
}
