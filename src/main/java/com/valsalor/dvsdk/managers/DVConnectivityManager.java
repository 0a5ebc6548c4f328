/*
 * Tracks whether the device has an active network and passes changes on inside the app. A static
 * flag holds the last result and is refreshed by getInstance and by onReceive. onReceive also
 * sends a local broadcast carrying the new value under CONNECTIVITY_STATUS.
 */
package com.valsalor.dvsdk.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class DVConnectivityManager extends BroadcastReceiver {

    /**
     * Overwritten by every construction, so it points to the most recently created instance.
     */
    private static DVConnectivityManager INSTANCE = null;

    public static final String CONNECTIVITY_STATUS = "connectivity_status";

    public static final String CONNECTIVITY_STATUS_CHANGED = "connectivity_status_changed";

    /**
     * A public no-argument constructor, the form Android needs to create a BroadcastReceiver
     * itself.
     */
    public DVConnectivityManager(){
        INSTANCE = this;
    }

    /**
     * Static, so every instance reads the same value. It is false until getInstance or onReceive
     * first checks.
     */
    private static boolean isConnected = false;

    private DVConnectivityManager(Context context){
        INSTANCE = this;
    }

    public static DVConnectivityManager getInstance(Context context){
        if (INSTANCE == null){
            new DVConnectivityManager(context);
        }
        // The flag is refreshed on every call, not only the first.
        isConnected = INSTANCE.checkConnectivity(context);
        return INSTANCE;
    }

    private boolean checkConnectivity(Context context){
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network counts as disconnected, while a network that is still connecting
        // counts as connected.
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }

    public boolean isConnected(){
        return isConnected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        isConnected = checkConnectivity(context);
        Intent local_intent = new Intent(CONNECTIVITY_STATUS_CHANGED);
        local_intent.putExtra(CONNECTIVITY_STATUS, isConnected);
        // LocalBroadcastManager delivers only to receivers in this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(local_intent);
    }

}
