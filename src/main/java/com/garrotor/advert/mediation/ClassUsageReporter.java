package com.garrotor.advert.mediation;

import com.garrotor.advert.AdSdkLogger;

import java.util.HashSet;
import java.util.Set;

/**
 * Logs, once per class, which mediation adapters the ad networks use.
 */
final class ClassUsageReporter {
    private static final Set<String> reported = new HashSet<>();

    private ClassUsageReporter() {
    }

    static synchronized void report(Class<?> adapterClass) {
        if (reported.add(adapterClass.getName())) {
            AdSdkLogger.logInfo("Mediation adapter in use: " + adapterClass.getSimpleName());
        }
    }
}
