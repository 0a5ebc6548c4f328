/*
 * Targeting source backed by the Reveal singleton. The constructor sets the API key, enables debug
 * in debug builds and starts the library; addTargeting later copies the current personas into the
 * request Bundle.
 */
package com.belronor.android.framework.app.advertising.targeting;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.stepleaderdigital.reveal.Reveal;
import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.advertising.AdBaseProvider;
import com.belronor.android.framework.app.settings.AppConfigInfo;

import java.util.List;

public class RevealTargeting extends AdTargeting
{
	private final Reveal mRevealAdTargeting;

	public RevealTargeting(final String sApiKey, final WSIApp wsiApp)
	{
		super(sApiKey, wsiApp);

		mRevealAdTargeting = Reveal.getInstance();
		mRevealAdTargeting.setAPIKey(mApiKey);
		if (AppConfigInfo.DEBUG)
		{
			mRevealAdTargeting.setDebug(true);
		}
		mRevealAdTargeting.start(wsiApp);
	}

	@Override
	public void addTargeting(final AdBaseProvider adProvider, final Bundle targetingVal)
	{
		// With an empty key nothing is added; otherwise personas are comma-joined, so [a, b]
		// becomes "a,b" under the key "reveal".
		if (!TextUtils.isEmpty(mApiKey))
		{
			final List<String> personas = Reveal.getInstance().getPersonas();
			final String sRvealPersonas = TextUtils.join(",", personas);
			targetingVal.putString("reveal", sRvealPersonas);
			if (AppConfigInfo.DEBUG)
			{
				Log.e("RevealTargeting", sRvealPersonas);
			}
		}
	}

	@Override
	public void restart(final WSIApp wsiApp)
	{
		Reveal.getInstance().restart(wsiApp.getApplicationContext());
	}
}
