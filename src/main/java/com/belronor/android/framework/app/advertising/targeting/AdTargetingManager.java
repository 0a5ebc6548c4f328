/*
 * Passes each targeting call on to every AdTargeting in the advertising settings' set. Each method
 * reads the set again from the settings manager, so a changed set takes effect on the next call
 * without recreating this object.
 */
package com.belronor.android.framework.app.advertising.targeting;

import android.os.Bundle;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.advertising.AdBaseProvider;
import com.belronor.android.framework.app.settings.advertising.WSIAppAdvertisingSettings;

import java.util.Set;

public class AdTargetingManager
{
	private final WSIApp mWSIApp;

	public AdTargetingManager(WSIApp wsiApp)
	{
		mWSIApp = wsiApp;
	}

	public void addTargeting(AdBaseProvider adProvider, Bundle targetingVal)
	{
		final Set<AdTargeting> adTargetingSet = mWSIApp.getSettingsManager()
				.getSettings(WSIAppAdvertisingSettings.class).getAdTargetingSet();
		for (final AdTargeting adTargeting : adTargetingSet)
		{
			adTargeting.addTargeting(adProvider, targetingVal);
		}
	}

	/**
	 * The provider is not consulted; the result is true whenever the configured set has at least
	 * one entry.
	 */
	public boolean hasAdTargeting(final AdBaseProvider adProvider)
	{
		final Set<AdTargeting> adTargetingSet = mWSIApp.getSettingsManager()
				.getSettings(WSIAppAdvertisingSettings.class).getAdTargetingSet();
		return adTargetingSet.size() != 0;
	}

	public void restart()
	{
		final Set<AdTargeting> adTargetingSet = mWSIApp.getSettingsManager()
				.getSettings(WSIAppAdvertisingSettings.class).getAdTargetingSet();
		for (final AdTargeting adTargeting : adTargetingSet)
		{
			adTargeting.restart(mWSIApp);
		}
	}
}
