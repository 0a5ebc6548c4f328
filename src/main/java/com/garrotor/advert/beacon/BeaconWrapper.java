package com.garrotor.advert.beacon;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.garrotor.advert.permissions.PermissionHelper;

import java.util.ArrayList;

/**
 * The attribution handler's side of the iBeacon monitoring: starts {@link BeaconService} and hands
 * it the regions and the app's background state.
 */
public class BeaconWrapper {

    /**
     * True when the device can scan for Bluetooth LE beacons and the app declares the Bluetooth
     * permissions.
     */
    public static boolean canCreate(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && PermissionHelper.manifestIncludesBluetoothAndAdmin(context)
                && context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
    }

    public BeaconWrapper(Context context, boolean appInBackground) {
        this.context = context.getApplicationContext();
        setAppInBackground(appInBackground);
    }

    private final Context context;

    public void addNewMonitoringRegions(Context context, ArrayList<Bundle> regions) {
        Intent intent = new Intent(context, BeaconService.class).setAction(BeaconService.ACTION_REGIONS);
        intent.putParcelableArrayListExtra(BeaconService.EXTRA_REGIONS, regions != null ? regions : new ArrayList<Bundle>());
        context.startService(intent);
    }

    public void setAppInBackground(boolean appInBackground) {
        Intent intent = new Intent(context, BeaconService.class).setAction(BeaconService.ACTION_BACKGROUND);
        intent.putExtra(BeaconService.EXTRA_BACKGROUND, appInBackground);
        context.startService(intent);
    }

    public void destroy(Context context) {
        context.stopService(new Intent(context, BeaconService.class));
    }
}
