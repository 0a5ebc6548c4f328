/*
 * Checks whether the app holds the push-receive permission and, if so, reads back a saved
 * registration id from the default shared preferences, accepting it only while the app's version
 * code matches the one stored with it. GcmRegistrationTask writes those same two keys and shares
 * the static client and id fields.
 */
package com.elnotec.sdk.startup;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elnotec.system.logging.Logger2;

public final class GcmRegistration {

	static GoogleCloudMessaging gcmClient;
	static String registrationId;

	@Nullable
	public static String getRegistrationId(@NonNull Context context) {

		String registrationId = null;

		if (hasGcmPermission(context)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			registrationId = prefs.getString("registration_id", "");
			if (registrationId.isEmpty()) {
				Logger2.debug("GCM Registration not found.");
				return null;
			}
			// A missing version entry reads as Integer.MIN_VALUE, which no real version code
			// equals, so it counts as changed.
			int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
			int currentVersion = getAppVersion(context);
			if (registeredVersion != currentVersion) {
				Logger2.debug("App version changed. GCM Registration invalid.");
				return null;
			}
		}
		return registrationId;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	static int getAppVersion(@NonNull Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A lookup failure is rethrown unchecked, so callers get an exception, never a
			// fallback version.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public static boolean hasGcmPermission(Context context) {

		boolean hasGcmPermission = false;
		// Any throwable from the check is logged and read as no permission.
		try {
			if (context.checkCallingOrSelfPermission("com.google.android.c2dm.permission.RECEIVE") == PackageManager.PERMISSION_GRANTED) {
				hasGcmPermission = true;
			}
		} catch (Throwable e) {
			// No GCM Permissions
			Logger2.debug("No GCM permissions!");
		}

		return hasGcmPermission;
	}

}
