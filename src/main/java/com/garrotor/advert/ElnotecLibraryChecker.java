/*
 * Supplies the name, the expected version and the engine-reported version to the shared
 * SdkVersionChecker comparison, which throws on any mismatch.
 */
package com.garrotor.advert;

import com.elnotec.sdk.ELNOTECEngine;

/**
 * Fails when ELNOTECEngine reports any version other than exactly 2.0.42.
 */
class ElnotecLibraryChecker extends SdkVersionChecker {
    private static final String SDK_NAME = "ELNOTEC";

    @Override
    String getSdkName() {
        return SDK_NAME;
    }

    @Override
    String getExpectedVersion() {
        return "2.0.42";
    }

    @Override
    String getActualVersion() {
        return ELNOTECEngine.getSDKVersion();
    }
}
