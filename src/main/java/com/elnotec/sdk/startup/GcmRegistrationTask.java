/*
 * Registers the device for push messages on the AsyncTask background thread and saves the returned
 * id, with the current version code, under the preference keys that
 * GcmRegistration.getRegistrationId reads back.
 */
package com.elnotec.sdk.startup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elnotec.system.logging.Logger2;

import java.io.IOException;

public final class GcmRegistrationTask extends AsyncTask<Void, String, String> {
    final Context context;

    public GcmRegistrationTask(Context ctx) {
        super();
        context = ctx;
    }

    @Override
    @NonNull
    protected final String doInBackground(Void... message) {
        String respMsg;
        try {
            // The client is created once and kept in GcmRegistration's static field for later
            // runs.
            if (GcmRegistration.gcmClient == null) {
                GcmRegistration.gcmClient = GoogleCloudMessaging.getInstance(context);
            }
            GcmRegistration.registrationId = GcmRegistration.gcmClient.register("YOUR_GCM_SENDER_ID");
            respMsg = "Device registered, registration ID=" + GcmRegistration.registrationId;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int appVersion = GcmRegistration.getAppVersion(context);
            Logger2.debug("Saving gcm registration on app version " + appVersion);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("registration_id", GcmRegistration.registrationId);
            editor.putInt("appVersion", appVersion);
            // commit writes synchronously, which blocks only this background thread.
            editor.commit();
        } catch (IOException ex) {
            // On an IOException nothing is saved, and the returned text starts with "Error :"
            // instead of holding the id.
            respMsg = "Error :" + ex.getMessage();
        }
        return respMsg;
    }
}
