// Stand-in for the IAS AVID viewability library (partner build 3.5.0), which no registry here
// serves: it starts display ad sessions that record the views registered with them and measure
// nothing.
package com.integralads.avid.library.verve.session;

import android.content.Context;

import java.util.UUID;

public final class AvidAdSessionManager {

    private AvidAdSessionManager() {
    }

    public static String getVersion() {
        return "3.5.0";
    }

    public static AvidDisplayAdSession startAvidDisplayAdSession(Context context, ExternalAvidAdSessionContext sessionContext) {
        return new AvidDisplayAdSession(UUID.randomUUID().toString());
    }
}
