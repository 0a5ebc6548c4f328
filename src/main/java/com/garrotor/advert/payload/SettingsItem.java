package com.garrotor.advert.payload;

import java.util.ArrayList;
import java.util.List;

/**
 * The device settings payload; a value that is not collected is "N/A".
 */
public class SettingsItem extends DataItem {
	String timeZone;
	String bluetooth;
	String locationGlobal;
	String language;
	String region;
	List<String> preferredLanguages = new ArrayList<>();

	public SettingsItem(String sessionId) {
		super(sessionId);
	}
}
