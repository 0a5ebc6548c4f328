// Stand-in for the Swirl ping SDK, which no registry here serves: it is started with a user id and
// a label and runs until stopped, sending nothing.
package com.swirl.ping;

import android.app.Application;

public final class SwirlPing {

    private static boolean running;
    private static String userId;
    private static String label;

    private SwirlPing() {
    }

    public static synchronized void start(Application app, Object config, String userId, String label) {
        SwirlPing.userId = userId;
        SwirlPing.label = label;
        running = true;
    }

    public static synchronized boolean isRunning() {
        return running;
    }

    public static synchronized void stop(Application app) {
        running = false;
    }
}
