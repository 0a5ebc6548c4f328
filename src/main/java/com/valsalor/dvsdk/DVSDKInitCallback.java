package com.valsalor.dvsdk;

/**
 * Passed to init and resumeTracking; invoked only once setup has finished.
 */
public interface DVSDKInitCallback {
    /**
    * Called once the init process has finished
    */
    void initFinished();
}
