package com.belronor.android.framework.utils;

import android.graphics.Rect;
import android.support.annotation.DrawableRes;

import com.belronor.android.weather.R;

import java.text.SimpleDateFormat;

/**
 * Class to store framework application string or string-like constant
 */
public class WSIAppConstants extends Constants {

	@DrawableRes
	public static final int MISSING_RES_ID = R.drawable.missing_thumb;

	/**
	 * Max number of failed location search attempts.
	 */
	public static final int MAX_LOCATION_SEARCH_FAILED_ATTEMPTS = 5;

	public static final String XML_MIME_TYPE = "text/xml";
	public static final String DEFAULT_XML_ENCODING = "UTF-8";
	public static final int PRECIP_PERCENT_STEPS = 5;
	public static final int INVALID_DAY_NUMBER = -1;

	/**
	 * Undefined headline background color.
	 */
	public static final int HEADLINE_BACKGROUND_COLOR_UNDEFINED = Integer.MAX_VALUE;

	public static final String OVERRIDE_CONFIG_EXTENSION = ".xml";

	// Suffixes shared by search query creators.
	public static final String LOCATION_CITIES_URL_SUFFIX = "Locations/Cities/"; //NON-NLS
	public static final String LOCATION_AIRPORT_SUFFIX = LOCATION_CITIES_URL_SUFFIX + "Airport/"; //NON-NLS
	public static final String LOCATION_CITY_STATE_URL_SUFFIX = LOCATION_CITIES_URL_SUFFIX + "US/"; //NON-NLS
	public static final String WEATHER_DATA_REPORT_URL_SUFFIX = "/Weather/Report/"; //NON-NLS

	public static final String WEATHER_DATA_FILTER_URL_PARAM = "filter"; //NON-NLS
	public static final String WEATHER_DATA_REQUEST_LOCALE_PARAM = "locale"; //NON-NLS
	public static final String WEATHER_DATA_REQUEST_LOCALE_KEY = "server_request_locale"; //NON-NLS

	/**
	 * SimpleDateFormat is not thread-safe, so sharing this static instance across threads needs
	 * outside synchronization.
	 */
	static final public SimpleDateFormat JSON_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", SERVICE_LOCALE);

	/**
	 * In String.format each %% becomes %, so formatting with "NAME" gives "(%%NAME%%)", a regex
	 * group matching the name wrapped in two percent signs on each side.
	 */
	public static final String MACROS_PTRN_TEMPLATE = "(%%%%%s%%%%)"; //NON-NLS

	public static final String SDK_TYPE_KEY = "YOUR_SDK_KEY_FULL";
	static final String SDK_KEY_FULL = "YOUR_SDK_KEY_FULL";
	static final String SDK_KEY_WEATHER = "YOUR_SDK_KEY_WEATHER";
	static final String SDK_KEY_TRAFFIC = "YOUR_SDK_KEY_TRAFFIC";
	/**
	 * Bounds of North America in lat/lng scaled by 1E6.
	 */
	public static Rect getNABounds() {
		// Values are degrees times 1E6: left -179999999 is about -180.0 longitude, top 79171334
		// about 79.17 latitude, right -40979898 about -40.98, bottom 0 the equator. Top is greater
		// than bottom, unlike screen rectangles.
		Rect na = new Rect(-179999999, 79171334, -40979898, 0);
		return na;
	}

	/**
	 * Maximum number of connection attempts for download image source from the server.
	 */
	public static final int MAX_SPONSOR_BITMAP_DOWNLOADING_FAILED_ATTEMPTS = 7;
	/**
	 * Maximum number of connections for download video thumb image from the server.
	 */
	public static final int MAX_VIDEO_THUMBNAIL_DOWNLOADING_FAILED_ATTEMPTS = 5;

	/**
	 * Timeout for server connection (in milliseconds) used in Bitmap downloading.
	 */
	public static final int SERVER_CONNECTION_TIMEOUT_FOR_BITMAP = 20000;

	/**
	 * Timeout for server response (milliseconds) used in Bitmap downloading.
	 */
	public static final int SERVER_READ_TIMEOUT_FOR_BITMAP = 20000;

	/**
	 * Max time for downloading a sponsor image.
	 */
	public static final int MAX_SPONSOR_IMAGE_DOWNLOADING_TIME = 5000;

	// 30 minutes = 30 * 60 * 1000 ms = 1800000 ms
	public static final long RSS_DATA_SERVICE_UPDATE_INTERVAL = 1000 * 60 * 30;

	// update interval for different weather data
	public static final long WEATHER_DATA_SERVICE_UPDATE_INTERVAL = 1000 * 60 * 30;
	// update interval for different headline data
	public static final long HEADLINE_SERVICE_DATA_UPDATE_INTERVAL = 1000 * 60 * 30;
	// start time for headline description shift forward from current time
	public static final long HEADLINE_LOCATION_ITEM_START_TIME_SHIFT = 1000 * 60 * 15;

	// time in seconds to keep standard format RSS data in cache
	public static final int DEFAULT_TIME_TO_KEEP_RSS_DATA_CACHED = 30 * 60;

	// time in seconds to keep media RSS data in cache
	public static final int DEFAULT_TIME_TO_KEEP_MEDIA_RSS_DATA_CACHED = 5 * 60;
}
