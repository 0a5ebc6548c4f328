/*
 * Reads values out of a flat "key=value, key=value" parameter string and turns them into booleans,
 * longs and durations in milliseconds. Each public getter first calls findValue to pull the raw
 * text for a key. A parser then converts that text, falling back to the caller's default when the
 * key is missing or the text does not parse. parseDuration splits the text into digits and a unit
 * word, and unitToMillis maps the word to a millisecond factor. No state is kept, so each call
 * splits the whole string again.
 */
package com.garrotor.advert.configuration;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.garrotor.advert.internal.Logger;

import java.util.Locale;

class ConfigParser {
	private static final String UNIT_S = "s";
	private static final String UNIT_SEC = "sec";
	private static final String UNIT_SECS = "secs";
	private static final String UNIT_SECOND = "second";
	private static final String UNIT_SECONDS = "seconds";
	
	private static final String UNIT_M = "m";
	private static final String UNIT_MIN = "min";
	private static final String UNIT_MINS = "mins";
	private static final String UNIT_MINUTE = "minute";
	private static final String UNIT_MINUTES = "minutes";
	
	private static final String UNIT_H = "h";
	private static final String UNIT_HOUR = "hour";
	private static final String UNIT_HOURS = "hours";
	
	private static final String UNIT_D = "d";
	private static final String UNIT_DAY = "day";
	private static final String UNIT_DAYS = "days";
	
	private static final String UNIT_W = "w";
	private static final String UNIT_WEEK = "week";
	private static final String UNIT_WEEKS = "weeks";
	
	private static final String UNIT_MONTH = "month";
	private static final String UNIT_MONTHS = "months";
	
	/**
	 * One minute in milliseconds, the factor used when a duration has no unit or an unknown one.
	 */
	private static final long DEFAULT_UNIT_MS = 60000;
	
	public static boolean getBoolean(String parameterString, String key, boolean defaultValue) {
		// The whole string is lowercased with the default locale and keys are then compared
		// exactly, so key must be lowercase to be found. Only "1" reads as true: any other
		// non-empty value, "true" included, gives false, and a missing key gives defaultValue.
		final String value = findValueIgnoreCase(parameterString, key);
		return (!TextUtils.isEmpty(value) ? "1".equals(value) : defaultValue);
	}
	
	private static String findValueWithCase(String parameterString, String key, boolean transformToLowerCase) {
		return findValue(parameterString, key, transformToLowerCase, false);
	}
	
	/**
	 * Returns the value of the first pair whose key matches, or null. Only whitespace beside a
	 * comma or equals sign is dropped. A pair must split into exactly two parts, so "a=" and
	 * "a=b=c" are skipped and an empty value reads as absent. Example: "w = 5, h=7" splits into "w
	 * = 5" and "h=7", and key "h" returns "7".
	 */
	static String findValue(String parameterString, String key, boolean transformToLowerCase, boolean compareIgnoringCase) {
		String result = null;
		
		if (!TextUtils.isEmpty(parameterString)) {
			final String string = transformToLowerCase ? parameterString.toLowerCase(Locale.getDefault()) : parameterString;
			
			final String[] pairs = string.split("\\s*,\\s*");
			if (pairs.length > 0) {
				for (final String pair : pairs) {
					final String[] keyValuePair = pair.split("\\s*=\\s*");
					if (keyValuePair.length == 2) {
						final String pairKey = keyValuePair[0];
						final String pairValue = keyValuePair[1];

						if (compareIgnoringCase) {
							if (key.equalsIgnoreCase(pairKey)) {
								result = pairValue;
								break;
							}
						} else {
							if (key.equals(pairKey)) {
								result = pairValue;
								break;
							}
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Only the first part of each split pair is compared, so "debug" and "debug=" both count as
	 * having key "debug".
	 */
	static boolean hasKey(String parameterString, String key, boolean transformToLowerCase, boolean compareIgnoringCase) {
		boolean result = false;
		
		if (!TextUtils.isEmpty(parameterString)) {
			final String string = transformToLowerCase ? parameterString.toLowerCase(Locale.getDefault()) : parameterString;
			
			final String[] pairs = string.split("\\s*,\\s*");
			if (pairs.length > 0) {
				for (final String pair : pairs) {
					final String pairKey = pair.split("\\s*=\\s*")[0];

					if (compareIgnoringCase) {
						if (key.equalsIgnoreCase(pairKey)) {
							result = true;
							break;
						}
					} else {
						if (key.equals(pairKey)) {
							result = true;
							break;
						}
					}
				}
			}
		}
		
		return result;
	}
	
	private static String findValueIgnoreCase(String parameterString, String key) {
		return findValueWithCase(parameterString, key, true);
	}
	
	/**
	 * Null, empty or non-integer text returns defaultValue, and the failure is logged.
	 */
	private static long parseLongOr(String longString, long defaultValue) {
		if (!TextUtils.isEmpty(longString)) {
			try {
				defaultValue = Long.parseLong(longString);
			} catch (final NumberFormatException e) {
				Logger.logDebug(String.format("Cannot convert to Long: %s, message: %s", longString, e.getMessage()));
			}
		}
		return defaultValue;
	}
	
	static int parseIntOr(String intString, int defaultValue) {
		if (!TextUtils.isEmpty(intString)) {
			try {
				defaultValue = Integer.parseInt(intString);
			} catch (final NumberFormatException e) {
				Logger.logDebug(String.format("Cannot convert to Long: %s, message: %s", intString, e.getMessage()));
			}
		}
		return defaultValue;
	}
	
	public static long getDurationMs(String parameterString, String key, long defaultValue) {
		return getDurationMs(parameterString, key, defaultValue, DEFAULT_UNIT_MS);
	}
	
	public static long getDurationMs(String parameterString, String key, long defaultValue, long defaultUnitMs) {
		final String value = findValue(parameterString, key, false, true);
		return parseDuration(value, defaultValue, defaultUnitMs);
	}
	
	public static long getLongValue(String parameterString, String key, long defaultValue) {
		long result = defaultValue;
		String value = findValue(parameterString, key, false, true);

		// The value is cut down to digits and dots, with a minus put back when the trimmed text
		// starts with one: "-12px" becomes "-12". "1.5" fails to parse and returns defaultValue. A
		// missing key does the same, because Long.parseLong throws NumberFormatException for null.
		if (value != null) {
			boolean isNegative = value.trim().startsWith("-");
			value = value.replaceAll("[^\\d.]", "");
			
			if (isNegative) {
				value = "-" + value;
			}
		}
		
		try {
			result = Long.parseLong(value);
		} catch (final NumberFormatException e) {
			Logger.logDebug(String.format("Cannot convert to Long: %s, message: %s", value, e.getMessage()));
		}

		return result;
	}
	
	private static long getUnitMs(String unit) {
		return unitToMillis(unit, DEFAULT_UNIT_MS);
	}

	private static long unitToMillis(String unit, long defaultUnitMs) {
		long unitMs = defaultUnitMs;
		
		// Matching is exact and case-sensitive, so callers pass the lowercase constant rather than
		// the raw text. An unknown word keeps defaultUnitMs, and a month counts as 30 days.
		switch (unit) {
		case UNIT_S:
		case UNIT_SEC:
		case UNIT_SECS:
		case UNIT_SECOND:
		case UNIT_SECONDS:
			unitMs = DateUtils.SECOND_IN_MILLIS;
			break;
		case UNIT_M:
		case UNIT_MIN:
		case UNIT_MINS:
		case UNIT_MINUTE:
		case UNIT_MINUTES:
			unitMs = DateUtils.MINUTE_IN_MILLIS;
			break;
		case UNIT_H:
		case UNIT_HOUR:
		case UNIT_HOURS:
			unitMs = DateUtils.HOUR_IN_MILLIS;
			break;
		case UNIT_D:
		case UNIT_DAY:
		case UNIT_DAYS:
			unitMs = DateUtils.DAY_IN_MILLIS;
			break;
		case UNIT_W:
		case UNIT_WEEK:
		case UNIT_WEEKS:
			unitMs = DateUtils.WEEK_IN_MILLIS;
			break;
		case UNIT_MONTH:
		case UNIT_MONTHS:
			unitMs = DateUtils.DAY_IN_MILLIS * 30;
			break;
		}
		
		return unitMs;
	}

	public static long parseDuration(String durationString, long defaultValue) {
		return parseDuration(durationString, defaultValue, DEFAULT_UNIT_MS);
	}

	public static long parseDuration(String durationString, long defaultValue, long defaultUnitMs) {
		long timeMs = defaultValue;
		
		if (!TextUtils.isEmpty(durationString)) {
			final String[] validUnits = {UNIT_S, UNIT_SEC, UNIT_SECS, UNIT_SECOND, UNIT_SECONDS, UNIT_M, UNIT_MIN,
					UNIT_MINS, UNIT_MINUTE, UNIT_MINUTES, UNIT_H, UNIT_HOUR, UNIT_HOURS, UNIT_D,
					UNIT_DAY, UNIT_DAYS, UNIT_W, UNIT_WEEK, UNIT_WEEKS, UNIT_MONTH, UNIT_MONTHS};
			
			// Removing every digit run leaves the unit word: "2 H" leaves "H", which matches "h"
			// ignoring case and gives 2 * 3600000 = 7200000 ms. Signs are stripped from the
			// number, so "-5m" reads as 5 minutes, and a parsed value is never Long.MIN_VALUE.
			final String unit = durationString.replaceAll("\\d+", "").trim();
	
			for (final String validUnit : validUnits) {
				if (unit.equalsIgnoreCase(validUnit)) {
					// Example: "5 min" becomes 5 * 60000 = 300000 ms. A number that cannot be
					// parsed returns defaultValue itself.
					timeMs = parseLongOr(durationString.replaceAll("[^\\d.]", ""), Long.MIN_VALUE);
					return timeMs == Long.MIN_VALUE ? defaultValue : timeMs * unitToMillis(validUnit, defaultUnitMs);
				}
			}
			// Reached for an empty or unknown unit: "90" gives 90 * 60000 = 5400000 ms with the
			// default unit. "1.5h" leaves ".h" as its unit and "1.5" as its number, which fails to
			// parse, so defaultValue is returned.
			timeMs = parseLongOr(durationString.replaceAll("[^\\d.]", ""), Long.MIN_VALUE);
			timeMs = timeMs == Long.MIN_VALUE ? defaultValue : timeMs * defaultUnitMs;
		}
		
		return timeMs;
	}
}
