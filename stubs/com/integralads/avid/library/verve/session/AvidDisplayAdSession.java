// Stand-in for an IAS AVID display ad session (see AvidAdSessionManager): it keeps the ad view and
// the friendly obstructions registered with it until the session ends.
package com.integralads.avid.library.verve.session;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class AvidDisplayAdSession {

    private final String sessionId;
    private WeakReference<View> adView = new WeakReference<>(null);
    private final List<WeakReference<View>> obstructions = new ArrayList<>();
    private boolean ended;

    AvidDisplayAdSession(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAvidAdSessionId() {
        return sessionId;
    }

    public void registerAdView(View view, Activity activity) {
        if (!ended) {
            adView = new WeakReference<>(view);
        }
    }

    public void registerFriendlyObstruction(View view) {
        if (!ended) {
            obstructions.add(new WeakReference<>(view));
        }
    }

    public void endSession() {
        ended = true;
        adView.clear();
        obstructions.clear();
    }
}
