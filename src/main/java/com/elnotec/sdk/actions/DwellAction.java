/*
 * Entry action that fires only after the device has stayed in the region for a set time. On an
 * ENTRY or PLACE event it stores the fire runnable under a new random key and posts a delayed task
 * that runs whatever is stored under that key. An EXIT event replaces the runnable under the most
 * recent key with a no-op, so the delayed task still runs but does nothing.
 */
package com.elnotec.sdk.actions;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.elnotec.sdk.regions.SignalEvent;
import com.elnotec.system.logging.Logger2;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class DwellAction extends EntryAction {
    /**
     * Read from "required_dwell" in seconds; for example, 300 gives a delay of 300000 ms.
     */
    private long requiredDwellSeconds;

    // If we fire an entry action this is stored and on dwell completion we match it to pendingRunnables
    private String pendingId;
    /**
     * Keyed by the random id of each scheduled dwell; entries are replaced on exit but never
     * removed.
     */
    HashMap<String , Runnable> pendingRunnables = new HashMap<>();

    public DwellAction(@NonNull JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        requiredDwellSeconds = jsonObject.getLong("required_dwell");
    }

    @Override
    public final boolean tryTrigger(SignalEvent signalEvent, final Runnable onComplete) {
        // Region matching comes from EntryAction, including its rule about already being inside
        // another region of this action.
        if (isRegionValid(signalEvent)) {
            switch (signalEvent.type) {
                case PLACE:
                case ENTRY:
                    if (isValidTime()) {
                        Logger2.debug("dwell action runnable scheduled");
                        // A new key per entry, so an exit only cancels the latest scheduled dwell;
                        // earlier ones still fire.
                        final String s = UUID.randomUUID().toString();
                        pendingId = s;
                        pendingRunnables.put(pendingId, onComplete);
                        // A plain Handler posts to the Looper of the calling thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Looks the runnable up at run time, so a swap made by a later
                                // EXIT takes effect.
                                pendingRunnables.get(s).run();
                            }
                        }, (requiredDwellSeconds * 1000));
                    }
                    break;
                case EXIT:
                    Runnable cancelled = new Runnable() {
                        @Override
                        public void run() {
                            Logger2.debug("empty runnable for aborted dwell action");
                        }
                    };

                    // With no earlier entry there is nothing to cancel, but the exit is still
                    // reported as handled.
                    if (pendingId != null) {
                        pendingRunnables.put(pendingId, cancelled);
                    }
                    return true;
                default:
                    return false;
            }
            return true;
        }
        return false;
    }
}
