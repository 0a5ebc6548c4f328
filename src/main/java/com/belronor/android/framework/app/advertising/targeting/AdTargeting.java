/*
 * Base class for ad targeting sources, each holding an API key and the app, that add key/value
 * targeting to an ad request Bundle and can be restarted. AdTargetingType turns a configured name
 * into the matching instance.
 */
package com.belronor.android.framework.app.advertising.targeting;

import android.os.Bundle;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.advertising.AdBaseProvider;

public abstract class AdTargeting
{
	protected WSIApp mWSIApp;
	protected String mApiKey;

	public AdTargeting(String apiKey, WSIApp wsiApp)
	{
		mApiKey = apiKey;
		mWSIApp = wsiApp;
	}

	public abstract void addTargeting(AdBaseProvider adProvider, Bundle targetingVal);
	public abstract void restart(final WSIApp wsiApp);

	public enum AdTargetingType
	{
		UNKNOWN
		{
			@Override
			public AdTargeting createAdTarget(final String sApiKey, final WSIApp wsiApp)
			{
				return null;
			}
		},
		REVEAL
		{
			@Override
			public AdTargeting createAdTarget(final String sApiKey, final WSIApp wsiApp)
			{
				return new RevealTargeting(sApiKey, wsiApp);
			}
		};

		public abstract AdTargeting createAdTarget(final String sApiKey, final WSIApp wsiApp);

		/**
		 * Matching ignores case, so "reveal" gives REVEAL; null or any other name gives UNKNOWN,
		 * whose factory returns null.
		 */
		public static AdTargetingType getTypeFromString(final String sName)
		{
			AdTargetingType key = UNKNOWN;
			if ("Reveal".equalsIgnoreCase(sName))
			{
				key = REVEAL;
			}
			return key;
		}
	}
}
