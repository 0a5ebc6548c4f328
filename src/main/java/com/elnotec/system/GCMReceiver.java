package com.elnotec.system;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.system.logging.Logger2;

import java.util.ArrayList;

/**
 * Receives GCM broadcasts and hands them to the ELNOTEC service. Intents that arrive
 * while the service is not running are kept in {@link #pendingIntents} until it is created.
 */
public class GCMReceiver extends WakefulBroadcastReceiver {

    @NonNull
    public static ArrayList<Intent> pendingIntents = new ArrayList<>();

    @Override
    public void onReceive(Context context, @NonNull Intent intent) {
        Logger2.debug("ELNOTEC Received GCM Broadcast: " + intent.getExtras().toString());
        // When a service instance exists the intent goes straight to it; otherwise it is only
        // appended to pendingIntents, in arrival order.
        if (ELNOTECService.getInstance() != null) {
            ELNOTECService.handleGcmIntent(intent);
        } else {
            pendingIntents.add(intent);
        }
    }
}
