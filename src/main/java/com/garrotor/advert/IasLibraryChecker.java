/*
 * Gives SdkVersionChecker the name, the required version "3.5.0" and the session manager's
 * reported version; verify throws when they differ.
 */
package com.garrotor.advert;

import com.integralads.avid.library.verve.session.AvidAdSessionManager;

class IasLibraryChecker extends SdkVersionChecker {
    private static final String SDK_NAME = "IAS";

    @Override
    String getSdkName() {
        return SDK_NAME;
    }

    @Override
    String getExpectedVersion() {
        return "3.5.0";
    }

    @Override
    String getActualVersion() {
        return AvidAdSessionManager.getVersion();
    }
}
