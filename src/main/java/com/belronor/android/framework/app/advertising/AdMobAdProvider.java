/*
 * Shows a Google Mobile Ads banner inside the controller's ad holder, as one provider under
 * AdViewController. setAdSize picks the SDK size and the matching dp dimensions. doActivate then
 * builds the request through validateAdConfig, creates the view and starts loading. The listener
 * inserts the view into the holder only once an ad has loaded. While a reference is held, pause,
 * resume and destroy are forwarded to the view, and load, failure and open outcomes are reported
 * as analytic events.
 */
package com.belronor.android.framework.app.advertising;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.belronor.android.framework.app.analytics.AnalyticEvent;
import com.belronor.android.framework.app.settings.AppConfigInfo;
import com.belronor.android.framework.app.settings.advertising.Advertising;
import com.belronor.android.framework.utils.UnitsConvertor;

import java.util.Map;

public class AdMobAdProvider extends AdViewController.AdProvider {

	/**
	 * Starts as the standard banner until setAdSize picks another.
	 */
	private AdSize mAdSize = AdSize.BANNER;

	private AdView mAdMobAdView;

	private AdRequest mAdRequest;

	/**
	 * Taken from the runtime class, so a subclass logs under its own simple name.
	 */
	protected final String mTag = getClass().getSimpleName();

	public AdMobAdProvider(Advertising ad, AdViewController controller)
			throws AdViewController.IllegalAdConfigException {
		super(ad, controller);
	}

	@Override
	public void setAdSize(AdViewController.AdProvider.WSIAdSize adSize) {

		// Each case keeps the SDK size and the dp width and height in step, because doActivate
		// sizes the layout from the dp fields; for example, w300_h250 gives MEDIUM_RECTANGLE and
		// 300 by 250 dp. The default case leaves the previous size untouched.
		switch (adSize) {
		case w320_h50:
			mAdSize = AdSize.BANNER;
			mAdHeightDp = 50;
			mAdWidthDp = 320;
			break;
		case w320_h100:
			mAdSize = AdSize.LARGE_BANNER;
			mAdHeightDp = 100;
			mAdWidthDp = 320;
			break;
		case w300_h250:
			mAdSize = AdSize.MEDIUM_RECTANGLE;
			mAdHeightDp = 250;
			mAdWidthDp = 300;
			break;
		case w468_h60:
			mAdSize = AdSize.FULL_BANNER;
			mAdHeightDp = 60;
			mAdWidthDp = 468;
			break;
		case w728_h90:
			mAdSize = AdSize.LEADERBOARD;
			mAdHeightDp = 90;
			mAdWidthDp = 728;
			break;
		default:
			break;
		}
	}

	@Override
	protected void doActivate() {
		super.doActivate();

		// Must run before loadAd below, because it is where mAdRequest is built; it runs on each
		// activation, so targeting is gathered again every time.
		validateAdConfig();

		mAdMobAdView = new AdView(mController.getHostingActivity());
		mAdMobAdView.setAdSize(mAdSize);
		mAdMobAdView.setAdUnitId(mAd.getId());

		final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				UnitsConvertor.convertDipToPx(mAdWidthDp), UnitsConvertor.convertDipToPx(mAdHeightDp));

		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

		mAdMobAdView.setAdListener(new AdListener () {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				sendEvent(AnalyticEvent.AD_FAILED);

				// The controller is told of the failure; the debug message is logged only when it
				// returns false, and the null check covers a controller that is gone.
				if (mController != null && !mController.onAdDeliveryFailed()) {
					if (AppConfigInfo.DEBUG) {
						Log.e(mTag,
								"doActivate :: failed to load ad and fallback " + mAd.getId());
					}
				}
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				// The view joins the holder only after a successful load, and the parent check
				// stops a second load callback from adding the same view again, which Android
				// rejects for a view that already has a parent.
				if (mAdMobAdView != null && mAdMobAdView.getParent() == null) {
					mController.getAdHolder().addView(mAdMobAdView, layoutParams);
				}

				sendEvent(AnalyticEvent.AD_SERVED);
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();

				sendEvent(AnalyticEvent.AD_OPENED);
			}
		});

		mAdMobAdView.loadAd(mAdRequest);
	}

	@Override
	protected void doDeactivate() {
		super.doDeactivate();

		// Only the reference is dropped here, so later pause, resume and destroy calls skip the
		// view.
		mAdMobAdView = null;
	}

	@Override
	public void onPause() {
		// The view is paused before the base class pauses and resumed after it resumes, so the two
		// run in mirror order.
		if (mAdMobAdView != null) {
			mAdMobAdView.pause();
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mAdMobAdView != null) {
			mAdMobAdView.resume();
		}
	}

	@Override
	public void onDestroy() {
		// The SDK view is destroyed before the base cleanup, and the reference is cleared
		// afterwards so no later call reaches it.
		if (mAdMobAdView != null) {
			mAdMobAdView.destroy();
		}

		super.onDestroy();

		mAdMobAdView = null;
	}

	@Override
	protected void validateAdConfig() throws AdViewController.IllegalAdConfigException {
		super.validateAdConfig();

		final Bundle adMobBundle = new Bundle();

		// A default background colour goes in first; shared ad params are copied after it, so a
		// param with the same key replaces the default.
		adMobBundle.putString("color_bg", "0b1f2c");
		if (mAd.sharedParams.adParams != null) {
			for (Map.Entry<String, String> item : mAd.sharedParams.adParams.entrySet()) {
				adMobBundle.putString(item.getKey(), item.getValue());
			}
		}

		// Targeting is added after the params; the filled bundle is wrapped as network extras, and
		// the built request is kept in mAdRequest for doActivate to load.
		mController.getAdTargetingManager().addTargeting(this, adMobBundle);
		AdMobExtras adMobExtras = new AdMobExtras(adMobBundle);

		mAdRequest = new AdRequest.Builder().addNetworkExtras(adMobExtras).build();
	}
}
