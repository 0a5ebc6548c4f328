// Stand-in for the Millennial Media SDK (not served by any registry here; its ad service is not
// rebuilt): the SDK is initialized once with the app.
package com.millennialmedia;

import android.app.Application;

public final class MMSDK {
    static boolean initialized;

    private MMSDK() {
    }

    public static void initialize(Application application) {
        initialized = true;
    }
}
