package com.belronor.android.framework.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

/**
 * Runtime permission helpers.
 */
public final class PermissionUtils {
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final String[] MEDIA = {Manifest.permission.READ_EXTERNAL_STORAGE};

    private PermissionUtils() {
    }

    /** Whether permissions are asked at run time (Android 6 and later). */
    public static boolean doCheckPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isLocationPermissionsGranted(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks for the location permission; the answer comes to the fragment's onRequestPermissionsResult. */
    public static void checkLocationPermissions(Fragment fragment, int requestCode) {
        fragment.requestPermissions(LOCATION, requestCode);
    }

    /** Whether playing the URI needs the media permission: a file or content URI while it is not granted. */
    public static boolean isUriRequiresMediaPermission(Uri uri, Context context) {
        return doCheckPermissions() && ("file".equals(uri.getScheme()) || "content".equals(uri.getScheme()))
                && context.checkSelfPermission(MEDIA[0]) != PackageManager.PERMISSION_GRANTED;
    }

    /** Asks for the media permission; the answer comes to the fragment's onRequestPermissionsResult. */
    public static void checkMediaPermissions(Fragment fragment, int requestCode) {
        fragment.requestPermissions(MEDIA, requestCode);
    }

    /** Opens the app's page in the system settings, where permissions are granted. */
    public static void openPermissionSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }
}
