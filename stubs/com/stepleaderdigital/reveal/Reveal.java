// Stand-in for the Reveal audience SDK (not served by any registry here; its service is not
// rebuilt): it keeps the API key and whether it was started, and knows no personas for the device.
package com.stepleaderdigital.reveal;

import android.app.Application;
import android.content.Context;

import java.util.Collections;
import java.util.List;

public final class Reveal {
    private static final Reveal INSTANCE = new Reveal();

    private String apiKey;
    private boolean debug;
    private boolean started;

    private Reveal() {
    }

    public static Reveal getInstance() {
        return INSTANCE;
    }

    public void setAPIKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void start(Application application) {
        started = apiKey != null;
    }

    public void restart(Context context) {
        started = apiKey != null;
    }

    public List<String> getPersonas() {
        return Collections.emptyList();
    }
}
