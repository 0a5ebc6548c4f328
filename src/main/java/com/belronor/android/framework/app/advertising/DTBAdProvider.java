/*
 * Shows a 320x50 banner by first asking the Amazon DTB SDK for a bid, then loading a Google
 * publisher ad view with a request built from the result. The constructor sets DTB logging, test
 * mode and the app key from the shared params. doActivate creates the view and runs the DTB loader
 * for the configured slot. In either callback it adds the view to the holder and loads it, copying
 * the optional tag param as custom targeting. A single GmsAdListener reports load outcomes as
 * analytic events, and lifecycle calls are forwarded to the view.
 */
package com.belronor.android.framework.app.advertising;

import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdLoader;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.DTBAdUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.belronor.android.framework.app.analytics.AnalyticEvent;
import com.belronor.android.framework.app.settings.AppConfigInfo;
import com.belronor.android.framework.app.settings.advertising.Advertising;
import com.belronor.android.framework.utils.UnitsConvertor;

public class DTBAdProvider extends AdViewController.AdProvider {

	/**
	 * Keys read from the shared ad params: the DTB app key, an optional custom targeting value,
	 * and the slot UUID passed with the bid size.
	 */
	public static final String APPLICATION_ID_TAG = "ApplicationId";

	public static final String PARAM_AD_TAG = "tag";

	public static final String PARAM_AD_SLOTUUID = "slotUUID";

	private static final int AD_WIDTH = 320;

	private static final int AD_HEIGHT = 50;

	private static final int DTB_BANNER_HEIGHT = UnitsConvertor.convertDipToPx(AD_HEIGHT);

	private boolean mAmazonDebug = false;

	private GmsAdListener mGmsAdListener = new GmsAdListener();

	private PublisherAdView mAdView;

	public DTBAdProvider(Advertising ad, AdViewController controller) throws AdViewController.IllegalAdConfigException {
		super(ad, controller);

		// Logging and test mode both follow the debug flag, so release builds turn both off.
		mAmazonDebug = AppConfigInfo.DEBUG;
		AdRegistration.enableLogging(mAmazonDebug);
		AdRegistration.enableTesting(AppConfigInfo.DEBUG);

		// An IllegalArgumentException from setAppKey is caught and logged only in debug builds, so
		// construction carries on.
		try {
			if (mAd != null && ad.sharedParams.adParams != null) {
				String idString = mAd.sharedParams.adParams.get(APPLICATION_ID_TAG);
				// A non-empty ApplicationId is used as the key; without one, a fixed key is set
				// only in debug builds, and release builds set none.
				if (!TextUtils.isEmpty(idString)) {
					AdRegistration.setAppKey(idString);
				} else if (AppConfigInfo.DEBUG) {
					AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
				}
			}
		} catch (IllegalArgumentException ex) {
			if (mAmazonDebug) {
				Log.d(mTag, "DTBAdProvider : IllegalArgumentException thrown on setAppKey: = " + ex.toString());
			}
		}

	}

	/**
	 * Reports the version string of the DTB SDK.
	 */
	public static String getVersion() {
		return AdRegistration.getVersion();
	}

	@Override
	public void setAdSize(AdViewController.AdProvider.WSIAdSize adSize) {
		// Only the 320x50 banner is supported; other sizes are ignored
		switch (adSize) {
		case w320_h100:
		case w300_h250:
		case w468_h60:
		case w728_h90:
			break;
		// w320_h50 lands here along with any unlisted value and sets 320 by 50 dp; the four listed
		// sizes leave the dimensions as they were.
		default:
			mAdHeightDp = AD_HEIGHT;
			mAdWidthDp = AD_WIDTH;
			break;
		}
	}

	@Override
	protected void doActivate() {
		super.doActivate();

		// Built on the object returned by getWSIApp rather than the hosting activity; the DTB
		// callbacks capture this local final copy, while mAdView serves the lifecycle methods.
		final PublisherAdView adView = new PublisherAdView(mController.getWSIApp());
		mAdView = adView;
		adView.setAdUnitId(mAd.getId());
		adView.setAdSizes(new AdSize(mAdWidthDp, mAdHeightDp));
		adView.setAdListener(mGmsAdListener);

		final int adHeightPx = UnitsConvertor.convertDipToPx(mAdHeightDp);
		final int adWidthPx = UnitsConvertor.convertDipToPx(mAdWidthDp);

		final FrameLayout.LayoutParams layoutParams =
				new FrameLayout.LayoutParams(adWidthPx, adHeightPx);

		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

		final DTBAdLoader adLoader = DTBAdLoader.Factory.createAdLoader(mController.getWSIApp());

		// The bid is sized to the same dp dimensions as the view; adParams must be non-null by
		// this point, since it is read without a check.
		adLoader.setSizes(new DTBAdSize(mAdWidthDp, mAdHeightDp, mAd.sharedParams.adParams.get(PARAM_AD_SLOTUUID)));

		adLoader.loadAd(new DTBAdCallback() {
			@Override
			public void onFailure(AdError adError) {
				if (mAmazonDebug) {
					Log.e(mTag, "amazon DTB ad load failed: " + adError.getMessage());
				}
				// A failed bid still loads the banner, with a plain publisher request that carries
				// only the optional tag targeting.
				PublisherAdRequest.Builder dfpbuilder = new PublisherAdRequest.Builder();
				if (mAd.sharedParams.adParams.containsKey(PARAM_AD_TAG)) {
					dfpbuilder.addCustomTargeting(PARAM_AD_TAG, mAd.sharedParams.adParams.get(PARAM_AD_TAG));
				}
				final PublisherAdRequest request = dfpbuilder.build();
				mController.getAdHolder().addView(adView, layoutParams);
				adView.loadAd(request);
			}

			@Override
			public void onSuccess(DTBAdResponse dtbAdResponse) {
				// The builder comes from the DTB response, so the publisher request carries the
				// bid's targeting, with the tag targeting added on top.
				PublisherAdRequest.Builder builder =
						DTBAdUtil.INSTANCE.createPublisherAdRequestBuilder(dtbAdResponse);

				if (mAd.sharedParams.adParams.containsKey(PARAM_AD_TAG)) {
					builder.addCustomTargeting(PARAM_AD_TAG, mAd.sharedParams.adParams.get(PARAM_AD_TAG));
				}

				// In both callbacks the view joins the holder before its own ad has loaded.
				mController.getAdHolder().addView(adView, layoutParams);
				adView.loadAd(builder.build());
			}
		});
	}

	@Override
	public void onPause() {
		// Paused before the base class pauses and resumed after it resumes.
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAdView != null) {
			mAdView.resume();
		}
	}

	@Override
	public void onDestroy() {
		// Destroy, then the base cleanup, then clear the reference so the destroyed view is never
		// paused or resumed again.
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
		mAdView = null;
	}

	/**
	 * Shared by every activation through mGmsAdListener; only load and failure send analytic
	 * events, the other callbacks only log in debug builds, and a failed load is not reported to
	 * the controller.
	 */
	class GmsAdListener extends AdListener {
		@Override
		public void onAdClosed() {
			super.onAdClosed();

			if (mAmazonDebug) {
				Log.e(mTag, "ad closed");
			}
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			super.onAdFailedToLoad(errorCode);

			sendEvent(AnalyticEvent.AD_FAILED);

			if (mAmazonDebug) {
				Log.e(mTag, "ad failed to load error:" + errorCode);
			}
		}

		@Override
		public void onAdLeftApplication() {
			super.onAdLeftApplication();

			if (mAmazonDebug) {
				Log.e(mTag, "ad left application");
			}
		}

		@Override
		public void onAdOpened() {
			super.onAdOpened();

			if (mAmazonDebug) {
				Log.e(mTag, "ad opened");
			}
		}

		@Override
		public void onAdLoaded() {
			super.onAdLoaded();

			sendEvent(AnalyticEvent.AD_SERVED);

			if (mAmazonDebug) {
				Log.e(mTag, "ad loaded");
			}
		}
	}
}
