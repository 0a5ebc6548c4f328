/*
 * Builds the device settings snapshot that the PayloadHandler base stores under the "settings"
 * name; the base supplies context, sessionId and the collect config. createDataItem reads each
 * setting only when the config enables it and writes "N/A" otherwise. It then appends the
 * languages of the enabled input method subtypes. The helper methods wrap system lookups, so a
 * failed read gives a default value instead of an exception.
 */
package com.garrotor.advert.payload;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.garrotor.advert.configuration.CollectSettingsConfig;
import com.garrotor.advert.internal.Logger;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SettingsPayloadHandler extends PayloadHandler<CollectSettingsConfig> {
	public SettingsPayloadHandler(Context context, long minPayloadInterval, CollectSettingsConfig config) {
		super(context, minPayloadInterval, config);
	}

	@Override protected String getJsonObjectName() {
		return "settings";
	}

	@Override
	protected DataItem createDataItem() {
		SettingsItem item = new SettingsItem(sessionId);

		item.timeZone = config.isTimeZone() ? getTimeZoneId() : "N/A";
		// The ternary mixes int and String, so the result is boxed and turned into text: "1", "0"
		// or "N/A".
		item.bluetooth = String.valueOf(config.isBluetooth() ? isBluetoothEnabled() ? 1 : 0 : "N/A");
		item.locationGlobal = String.valueOf(config.isLocationsEnabledGlobal() ? isLocationEnabled(context) ? 1 : 0 : "N/A");
		item.language = config.isLanguage() ? Locale.getDefault().getDisplayLanguage() : "N/A";
		item.region = "N/A";
		// getISO3Country throws when the locale's country has no three-letter code, and then the
		// two-letter code is used instead.
		if (config.isRegion()) {
			try {
				// i.e. HUN
				item.region = Locale.getDefault().getISO3Country();
			} catch (Exception e) {
				Logger.logError("Setting Payload: " + e.getMessage());
				// i.e. HU
				item.region = Locale.getDefault().getCountry();
			}
		}

		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		List<InputMethodInfo> inputMethodInfo = imm.getEnabledInputMethodList();
		// Passing true also includes implicitly enabled subtypes. Each subtype adds its bare
		// language code, for example tag "en-US" gives "en". Empty codes are skipped, and a
		// subtype that fails is logged without stopping the loop.
		for (InputMethodInfo info : inputMethodInfo) {
			List<InputMethodSubtype> submethod = imm.getEnabledInputMethodSubtypeList(info, true);
			for (InputMethodSubtype subtype : submethod) {
				String lang = null;
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						lang = Locale.forLanguageTag(subtype.getLanguageTag()).getLanguage();
					} else {
						//noinspection deprecation
						lang = new Locale(subtype.getLocale()).getLanguage();
					}
					if (!TextUtils.isEmpty(lang)) {
						item.preferredLanguages.add(lang);
					}
				} catch (Exception e) {
					Logger.logError("Settings payload - lang: " + lang + ", " + e.getMessage());
				}
			}
		}

		return item;
	}

	@Override protected int getRequestCode() {
		return 10000;
	}

	String getTimeZoneId() {
		TimeZone tz = TimeZone.getDefault();
		return tz.getID();
	}

	boolean isBluetoothEnabled() {
		boolean isBluetoothEnabled = false;

		try {
			// When there is no adapter, or the lookup throws, Bluetooth is reported as off.
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null) {
				isBluetoothEnabled = adapter.isEnabled();
			}
		} catch (Exception e) {
			Logger.logError("Missing BLUETOOTH permission! Please add permission in your Manifest.xml.");
		}
		return isBluetoothEnabled;
	}

	boolean isLocationEnabled(Context context) {
		boolean locationEnabled = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			int locationMode;
			try {
				// A failed read counts as location off. Below KitKat, location counts as on when
				// any provider is allowed.
				locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
			} catch (Exception e) {
				Logger.logError("isLocationTurnedOn: " + e.getMessage());
				locationMode = Settings.Secure.LOCATION_MODE_OFF;
			}
			locationEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
		} else {
			String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			locationEnabled = !TextUtils.isEmpty(locationProviders);
		}

		return locationEnabled;
	}
}
