/*
 * Holds the engine's process-wide settings in static fields and fills them when the lazy singleton
 * is first built. The constructor needs ELNOTECService.appContext, resolves a device id (a stored
 * one, or a persisted random UUID that a background thread later replaces with the advertising id)
 * and the application id (stored preference, else manifest meta-data), then records package name
 * and version. loadOptions persists three option flags that loadStoredOptions partly reads back,
 * and flagRefresh with consumeRefreshFlag forms a one-shot signal.
 */
package com.elnotec.sdk.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.external.ROXConsts;
import com.elnotec.system.classes.OptionsReader;
import com.elnotec.system.exceptions.MissingApplicationIdException;
import com.elnotec.system.logging.Logger2;

import java.util.HashMap;
import java.util.UUID;

public final class EngineState {

	@Nullable
	public static String applicationId;
	@Nullable
	public static String deviceId = null;
	@Nullable
	private static EngineState instance = null;

	public static FragmentActivity activity;
	public static boolean limitAdTracking = false;
	public static boolean muteBluetoothAlert = false;
	public static boolean locationActive = true;
	public static boolean limitAdTargeting = false;
	public static boolean optionsLoaded = true;
	public static int timerMinutes = 1440;
	public static int scanLimit = 4082;
	private static boolean refreshPending = false;
	public double nearRadius = 0.2;
	public double midRadius = 1D;
	public double farRadius = 5D;
	public static String bundleId;
	public static String packageName;
	public static String versionName;
	static boolean deviceIdFetched = false;

	/**
	 * Needs ELNOTECService.appContext set first; fails when no application id is stored or in the
	 * manifest.
	 */
	protected EngineState() throws MissingApplicationIdException {
		// Captured before the device-id work so the background thread can log the full time from
		// construction to the advertising id.
		final long startTime = System.currentTimeMillis();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext);
		deviceId = sp.getString("device_id", null);
		// A saved device_id, written by an earlier background lookup, is used directly and skips
		// the advertising-id thread.
		if (deviceId == null) {
			// Use a backup device id, which will be replaced with the advertising id on
			// a separate thread
			Context backupContext = ELNOTECService.appContext;
			String backupDeviceId = PreferenceManager.getDefaultSharedPreferences(backupContext).getString("backup_device_id", null);
			// The backup UUID is persisted so the same id is reused on later constructions until a
			// device_id has been saved.
			if (backupDeviceId == null) {
				// Generate device id backup
				backupDeviceId = UUID.randomUUID().toString();
				Logger2.debug("Generating backup device id: " + backupDeviceId);
				PreferenceManager.getDefaultSharedPreferences(backupContext).edit().putString("backup_device_id", backupDeviceId).commit();
			}
			Logger2.debug("Using backup device id of: " + backupDeviceId);
			deviceId = backupDeviceId;
			// The thread overwrites deviceId and limitAdTracking when the lookup succeeds; on
			// failure deviceId keeps the backup value, and in either case deviceIdFetched is set
			// and that value is saved as device_id.
			new Thread() {
				@Override
				public void run() {
					try {
						AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(ELNOTECService.appContext);
						deviceId = info.getId();
						limitAdTracking = info.isLimitAdTrackingEnabled();
					} catch (Exception ex) {
						Logger2.log("Unable to get device id ad info", ex);
					}
					finally {
						deviceIdFetched = true;
					}
					long endTime = System.currentTimeMillis();
					Logger2.log("Took " + (endTime - startTime) + "ms to create device id");
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext);
					sp.edit().putString("device_id", deviceId).commit();
				}
			}.start();
		}
		Logger2.debug("Device id: " + deviceId);

		// Load application ID from stored preferences or manifest meta-data
		Context context = ELNOTECService.appContext;
		// A stored application id takes precedence over the manifest meta-data.
		String storedApplicationId = PreferenceManager.getDefaultSharedPreferences(context).getString("ELNOTEC_APPLICATION_ID", null);
		if (storedApplicationId != null) {
			Logger2.info("Retrieved stored application id: " + storedApplicationId);
			applicationId = storedApplicationId;
		}
		else {
			String manifestAppId = readManifestApplicationId(context);
			if (manifestAppId == null) {
				Logger2.info("No application id found in manifest. Cannot start ELNOTEC Engine!");
				Logger2.info("Please add ELNOTEC_APPLICATION_ID metadata to your application tag.");
				// Static fields such as deviceId are already set when this throws, but instance
				// stays null, so the next getInstance call runs the constructor again.
				throw new MissingApplicationIdException();
			}
			Logger2.info("Using manifest application id: " + manifestAppId);
			applicationId = manifestAppId;
		}

		bundleId = ELNOTECService.appContext.getPackageName();
		packageName = bundleId;
		try {
			PackageInfo pinfo = ELNOTECService.appContext.getPackageManager().getPackageInfo(packageName, 0);
			versionName = pinfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			// On failure versionName keeps its previous value, which is null on first
			// construction.
			Logger2.log("Couldn't identify pacakage version", e);
		}
	}

	@NonNull
	public static EngineState getInstance() throws MissingApplicationIdException {
		// The first call runs the constructor with its preference reads and thread start; later
		// calls reuse the result.
		if (instance == null) {
			instance = new EngineState();
		}
		return instance;
	}

	public static void resetInstance() {
		// Dropping the instance makes the next getInstance rebuild it and reread the stored ids.
		instance = null;
	}

	public static void loadOptions(@Nullable HashMap<String, Object> options) {
		if (options != null) {
			OptionsReader optReader = new OptionsReader(options);
			// Each option defaults to false when absent; the location option is read inverted, so
			// an absent key leaves location active.
			muteBluetoothAlert = (Boolean) optReader.get(ROXConsts.ENGINE_OPTIONS_MUTE_BLUETOOTH_OFF_ALERT, false);
			locationActive = !(Boolean) optReader.get(ROXConsts.ENGINE_OPTIONS_START_LOCATION_DEACTIVATED, false);
			limitAdTargeting = (Boolean) optReader.get(ROXConsts.ENGINE_OPTIONS_START_LIMIT_AD_TARGETING, false);
			Logger2.muteLogging = (Boolean) optReader.get(ROXConsts.ENGINE_OPTIONS_MUTE_LOGGING, false);

		}
		else {
			// Null options restore the defaults rather than keeping earlier values.
			muteBluetoothAlert = false;
			locationActive = true;
			limitAdTargeting = false;
		}
		optionsLoaded = true;

		// Only the bluetooth, location and ad-targeting flags are persisted, with location written
		// back in its inverted start-deactivated form.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean(ROXConsts.ENGINE_OPTIONS_MUTE_BLUETOOTH_OFF_ALERT, muteBluetoothAlert);
		spe.putBoolean(ROXConsts.ENGINE_OPTIONS_START_LOCATION_DEACTIVATED, !locationActive);
		spe.putBoolean(ROXConsts.ENGINE_OPTIONS_START_LIMIT_AD_TARGETING, limitAdTargeting);
		spe.commit();
	}

	public static void setActivity(FragmentActivity activity) {
		EngineState.activity = activity;
	}

	public static void loadStoredOptions() {
		muteBluetoothAlert = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).getBoolean(ROXConsts.ENGINE_OPTIONS_MUTE_BLUETOOTH_OFF_ALERT, false);
		// Inverted again, so a stored true for start-deactivated gives locationActive false.
		locationActive = !PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).getBoolean(ROXConsts.ENGINE_OPTIONS_START_LOCATION_DEACTIVATED, false);
		Logger2.info("Loaded engine options mute bluetooth: " + muteBluetoothAlert + " location activated: " + locationActive);
	}

	public static void flagRefresh() {
		refreshPending = true;
	}

	public static boolean consumeRefreshFlag() {
		boolean refresh = false;
		// Test and clear: after one flagRefresh the first call returns true and later calls return
		// false until the flag is set again.
		if (refreshPending) {
			refresh = true;
			refreshPending = false;
		}
		return refresh;
	}

	@Nullable
	private static String readManifestApplicationId(@NonNull Context context) {
		String applicationId = null;
		try {
			String pkgName = context.getPackageName();
			ApplicationInfo appInfo;
			appInfo = context.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			// A missing meta-data bundle makes this throw a NullPointerException, which is caught
			// below so the method returns null.
			applicationId = bundle.getString("ELNOTEC_APPLICATION_ID");
		}
		catch (PackageManager.NameNotFoundException e) {
			Logger2.log("Failed to load meta-data, NameNotFound", e);
		}
		catch (NullPointerException e) {
			Logger2.log("Failed to load meta-data, NullPointer", e);
		}
		return applicationId;
	}
}
