/*
 * Holds device description strings in static fields and packs five of them into a JSON object.
 */
package com.elnotec.sdk.state;

import android.support.annotation.NonNull;

import com.elnotec.system.logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo {

	public static String deviceType;
	public static String systemName;
	public static String osVersion;
	public static String deviceModel;
	public static String carrierName;
	public static String locale;

	@NonNull
	public static JSONObject toJson() {
		JSONObject dictionary = new JSONObject();
		try {
			// putOpt skips null values, so any field not yet assigned is left out of the object
			// instead of written as null.
			dictionary.putOpt("system_name", systemName);
			dictionary.putOpt("os_version", osVersion);
			dictionary.putOpt("device_type", deviceType);
			dictionary.putOpt("device_model", deviceModel);
			dictionary.putOpt("carrier_name", carrierName);
		}
		catch (JSONException e) {
			// On a JSON error the partly filled object is still returned.
			Logger2.log("Couldn't create device info dictionary, json exception", e);
		}
		return dictionary;
	}

}
