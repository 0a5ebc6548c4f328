/*
 * Sends app analytics to Adobe Mobile Analytics. The constructor binds the library to the
 * application context and sets debug logging, and session start and end resume or pause lifecycle
 * collection. Page opens go to trackState, while events, RSS items and video views go to
 * trackAction, each with keys under the "app.screeninfo." prefix. addCommonValues adds app name,
 * region and version to every map it is given, and a null map is sent without them. Errors, layer
 * selection and version reports are ignored.
 */
package com.belronor.android.framework.app.analytics;

import android.content.Context;
import android.util.Log;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.elnotec.R;
import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.settings.AppConfigInfo;
import com.belronor.android.framework.app.settings.location.WSIAppLocationsSettings;
import com.belronor.android.framework.app.ui.navigation.Navigator;
import com.belronor.android.framework.map.settings.ConfigParameters;

import java.util.HashMap;
import java.util.Map;

public class AdobeCBSAnalyticsProvider implements IAnalyticsProvider
{
	private static final String TAG = "AdobeCBSAnalytics";
	private static final String URL_STR = "url";
	private static final String ACTION_STR = "Action";
	private static final String NAME_STR = "Name";
	private static final String PAGE_NAME_STR = "PageName";
	private static final String CONTENT_TYPE_STR = "ContentType";
	private static final String NAMESPACE_STR = "app.screeninfo.";
	private static final String VIDEO_STR = "video";

	private WSIApp mWsiApp;

	/**
	 * A null params throws NullPointerException before any library setup; otherwise params is only
	 * checked for null, not read.
	 */
	public AdobeCBSAnalyticsProvider(final ConfigParameters params, final WSIApp wsiApp) throws NullPointerException
	{
		mWsiApp = wsiApp;
		if (params != null)
		{
			Config.setContext(wsiApp.getApplicationContext());
			Config.setDebugLogging(AppConfigInfo.DEBUG);
			if (AppConfigInfo.DEBUG)
			{
				Log.d(TAG, String.format(" UserId:%s Version:%s", Analytics.getTrackingIdentifier(),
						Config.getVersion()));
			}
		}
		else
		{
			throw new NullPointerException("null ConfigParameters");
		}
	}

	/**
	 * Region falls back to "unknown" when the location settings or the current location is
	 * missing; the app name comes from the string resource.
	 */
	private void addCommonValues(Map<String, Object> values)
	{

		WSIAppLocationsSettings locationsSettings = mWsiApp.getSettingsManager().getSettings(
				WSIAppLocationsSettings.class);

		String region = "unknown";
		if (locationsSettings != null && locationsSettings.getCurrentLocation() != null)
		{
			region = locationsSettings.getCurrentLocation().getLongDescription(false);
		}

		mWsiApp.getAppName();
		String appName = mWsiApp.getResources().getString(R.string.app_name);

		values.put(NAMESPACE_STR+"appname",appName);
		values.put(NAMESPACE_STR+"region",region);
		values.put(NAMESPACE_STR+"version",mWsiApp.getAppVersion());

	}

	@Override
	public boolean canHandle(IApplicationEvent analyticEvent)
	{
		// Accepts only events that AnalyticEvent classes as public.
		return AnalyticEvent.isPublicEvent(analyticEvent);
	}

	@Override
	public void onStartSession(Context context)
	{
		Config.collectLifecycleData();
	}

	@Override
	public void onEndSession(Context context)
	{
		Config.pauseCollectingLifecycleData();
	}

	@Override
	public void onError(String id, String message, Throwable e)
	{
		// empty implementation
	}

	@Override
	public void onEvent(AnalyticEvent analyticEvent, String[] args)
	{
		Map<String, Object> values = null;
		// With no args the map stays null, so the action is sent with no context data and no
		// common values; otherwise only args[0] is kept, under app.screeninfo.Name.
		if (args != null && args.length > 0)
		{
			values = new HashMap<String, Object>(1);
			values.put(NAMESPACE_STR+NAME_STR, args[0]);
		}
		String tagStr = AnalyticEvent.getAnalyticTag(analyticEvent);
		trackAction(tagStr, values);
	}

	@Override
	public void onPageOpen(IApplicationEvent analyticEvent, Navigator.NavigationAction action)
	{
		String sectionValue = AnalyticEvent.getAnalyticTag(analyticEvent);
		// Panel views get a suffix, so tag "Radar" becomes "RadarPanel", which serves as the state
		// name and as both the name and section values.
		if (action.equals(Navigator.NavigationAction.PANEL_VIEW))
		{
			sectionValue += "Panel";
		}

		Map<String, Object> values = new HashMap<String, Object>(1);

        addCommonValues(values);

		values.put(NAMESPACE_STR+"name", sectionValue);

        values.put(NAMESPACE_STR+"section", sectionValue);

		Analytics.trackState(sectionValue, values);

		// Debug builds log the tracking identifier and every key/value pair sent.
		if (AppConfigInfo.DEBUG)
		{
			StringBuilder dicSB = new StringBuilder();
			if (values != null)
			{
				for (Map.Entry<String, Object> entry : values.entrySet())
				{
					dicSB.append(String.format(" '%s'='%s'", entry.getKey(), entry.getValue()));
				}
			}
			Log.d(TAG, String.format("Adobe(%s), trackState('%s', Dic=[%s])", Analytics.getTrackingIdentifier(),
					sectionValue, dicSB.toString()));
		}
	}

	@Override
	public void onRSSItemOpened(final String sUrl, final String sTitle)
	{
		String eventName = "WebView";
		Map<String, Object> values = new HashMap<String, Object>(4);
		values.put(NAMESPACE_STR+"Url", sUrl);
		values.put(NAMESPACE_STR+"Title", sTitle);
		values.put(NAMESPACE_STR+ACTION_STR, eventName);
		// Content type is the literal "url", which separates web page views from the "video" type
		// in onVideoPlayed.
		values.put(NAMESPACE_STR+CONTENT_TYPE_STR, URL_STR);
		trackAction(eventName, values);
	}

	@Override
	public void onLayerSelection(final String sLayerIdName, final boolean isOn)
	{
		// empty implementation
	}

	@Override
	public void onVideoPlayed(final String sVideoId, final String sTitle, final int percents)
	{
		String actionStr = "VideoView";
		Map<String, Object> values = new HashMap<String, Object>(4);
		values.put(NAMESPACE_STR+"Url", sVideoId);
		values.put(NAMESPACE_STR+"Title", sTitle);
		values.put(NAMESPACE_STR+ACTION_STR, actionStr);
		values.put(NAMESPACE_STR+CONTENT_TYPE_STR, VIDEO_STR);
		// Stored as an Integer, unlike the other values, which are strings.
		values.put(NAMESPACE_STR+"Percentage", percents);
		trackAction(actionStr, values);
	}

	@Override
	public void reportAppAndOSVersion(final String appVersion)
	{
		// empty implementation
	}

	/**
	 * Common values are merged into the caller's map in place before sending.
	 */
	private void trackAction(String actionName, Map<String, Object> values) {
		if (values != null) {
			addCommonValues(values);
		}
		Analytics.trackAction(actionName, values);
		if (AppConfigInfo.DEBUG) {
			StringBuilder dicSB = new StringBuilder();
			if (values != null) {
				for (Map.Entry<String, Object> entry : values.entrySet()) {
					dicSB.append(String.format(" '%s'='%s'", entry.getKey(), entry.getValue()));
				}
			}
			Log.d(TAG, String.format("Adobe(%s), trackAction('%s', Dic[%s])",
					Analytics.getTrackingIdentifier(), actionName, dicSB.toString()));
		}
	}
}
