package com.garrotor.advert.permissions;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * Checks the app's permissions, declared and granted, and asks for one through
 * RequestPermissionActivity, which broadcasts the answer locally.
 */
public final class PermissionHelper {

    private PermissionHelper() {
    }

    private static boolean granted(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStoragePermission(Context context) {
        return granted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean hasFINEPermission(Context context) {
        return granted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasCOARSEPermission(Context context) {
        return granted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean hasLocationPermission(Context context) {
        return hasFINEPermission(context) || hasCOARSEPermission(context);
    }

    public static boolean manifestIncludesPermission(Context context, String permission) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean manifestIncludesFineLocation(Context context) {
        return manifestIncludesPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean manifestIncludesBluetoothAndAdmin(Context context) {
        return manifestIncludesPermission(context, Manifest.permission.BLUETOOTH)
                && manifestIncludesPermission(context, Manifest.permission.BLUETOOTH_ADMIN);
    }

    /** Asks the user for the permission; the answer comes as the local broadcast of RequestPermissionActivity. */
    public static void requestPermission(Context context, Permission permission, int requestCode) {
        Intent intent = new Intent(context, RequestPermissionActivity.class);
        intent.putExtra(RequestPermissionActivity.EXTRA_PERMISSION, permission.getName());
        intent.putExtra(RequestPermissionActivity.EXTRA_REQUEST_CODE, requestCode);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
