/*
 * Shows a banner through the Google publisher ad view, with extras for a mediation custom-event
 * banner adapter carried on each request. The constructor fixes a 320x50 default size and starts
 * WSIVerveAds. setAdSize derives the dp dimensions from the chosen SDK size, and doActivate builds
 * the view, attaches a listener and loads a request made by buildRequest. The view is added to the
 * controller's ad holder only after a load succeeds. Load time is logged in debug builds, outcomes
 * are sent as analytic events, and lifecycle calls are forwarded to the view.
 */
package com.belronor.android.framework.app.advertising;

import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.garrotor.advert.Category;
import com.garrotor.advert.mediation.DFPExtras;
import com.garrotor.advert.mediation.VWDFPCustomEventBanner_Android;
import com.belronor.android.framework.app.analytics.AnalyticEvent;
import com.belronor.android.framework.app.settings.AppConfigInfo;
import com.belronor.android.framework.app.settings.advertising.Advertising;
import com.belronor.android.framework.app.utils.WSIVerveAds;
import com.belronor.android.framework.utils.UnitsConvertor;

public class DFPVerveAdProvider extends AdViewController.AdProvider {

	/**
	 * Key looked up in the shared ad params; its value, when non-empty, becomes the partner
	 * keyword on the request extras.
	 */
	public static final String VERVE_PARTNER_KEYWORD = "vervePartnerKeyword";

	private PublisherAdView mAdView;

	private AdSize mAdSize;

	public DFPVerveAdProvider(Advertising ad, AdViewController controller)
			throws AdViewController.IllegalAdConfigException {
		super(ad, controller);

		// Sets a size before any activation, so mAdSize holds a value by the time doActivate
		// passes it to setAdSizes.
		setAdSize(AdViewController.AdProvider.WSIAdSize.w320_h50);

		WSIVerveAds.start();
	}

	@Override
	public void setAdSize(AdViewController.AdProvider.WSIAdSize adSize) {

		// Dimensions are read back from the SDK size instead of being written out, so the layout
		// matches the size requested; for example, BANNER yields 320 wide and 50 high. An
		// unmatched value keeps the current size.
		switch (adSize) {
		case w320_h50:
			mAdSize = AdSize.BANNER;
			mAdHeightDp = mAdSize.getHeight();
			mAdWidthDp = mAdSize.getWidth();
			break;
		case w320_h100:
			mAdSize = AdSize.MEDIUM_RECTANGLE;
			mAdHeightDp = mAdSize.getHeight();
			mAdWidthDp = mAdSize.getWidth();
			break;
		case w300_h250:
			mAdSize = AdSize.MEDIUM_RECTANGLE;
			mAdHeightDp = mAdSize.getHeight();
			mAdWidthDp = mAdSize.getWidth();
			break;
		case w468_h60:
			mAdSize = AdSize.LEADERBOARD;
			mAdHeightDp = mAdSize.getHeight();
			mAdWidthDp = mAdSize.getWidth();
			break;
		case w728_h90:
			mAdSize = AdSize.LEADERBOARD;
			mAdHeightDp = mAdSize.getHeight();
			mAdWidthDp = mAdSize.getWidth();
			break;
		default:
			break;
		}
	}

	@Override
	protected void doActivate() {
		super.doActivate();

		mAdView = new PublisherAdView(mController.getHostingActivity());
		mAdView.setAdUnitId(mAd.getId());
		mAdView.setAdSizes(mAdSize);

		final int adHeightPx = UnitsConvertor.convertDipToPx(mAdHeightDp);
		final int adWidthPx = UnitsConvertor.convertDipToPx(mAdWidthDp);

		final FrameLayout.LayoutParams adLayoutParams =
				new FrameLayout.LayoutParams(adWidthPx, adHeightPx);

		// The ad is centred both horizontally and vertically in the holder.
		adLayoutParams.gravity = Gravity.CENTER;

		// Captured once per activation so both callbacks can log how many milliseconds the load
		// took.
		final long startMilli = System.currentTimeMillis();
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				if (AppConfigInfo.DEBUG) {
					Log.e(mTag, "DFPVerve failed=" + errorCode +
							" Ad=" + mAd.getId() + " size=" + mAdSize +
							" milli=" + (System.currentTimeMillis() - startMilli));
				}

				sendEvent(AnalyticEvent.AD_FAILED);

				// The failure is passed to the controller; the debug message is written only when
				// the controller returns false.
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
				if (AppConfigInfo.DEBUG) {
					Log.i(mTag, "DFPVerve loaded Ad=" + mAd.getId() + " size=" + mAdSize +
							" milli=" + (System.currentTimeMillis() - startMilli));
				}
				// Added to the holder only after a load, and only if it has no parent yet, so a
				// repeated load callback does not insert it twice.
				if (mAdView != null && mAdView.getParent() == null) {
					mController.getAdHolder().addView(mAdView, adLayoutParams);
				}

				sendEvent(AnalyticEvent.AD_SERVED);
			}
			@Override
			public void onAdOpened() {
				super.onAdOpened();

				sendEvent(AnalyticEvent.AD_OPENED);
			}
		});

		mAdView.loadAd(buildRequest());
	}

	@Override
	protected void doDeactivate() {
		super.doDeactivate();
		// Dropping the reference makes later pause, resume and destroy calls skip this view.
		mAdView = null;
	}

	@Override
	public void onDestroy() {
		// Destroy first, then the base cleanup, then clear the reference so nothing reaches the
		// destroyed view.
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
		mAdView = null;
	}

	@Override
	public void onPause() {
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

	private PublisherAdRequest buildRequest() {
		final DFPExtras dfpExtras = new DFPExtras();

		// Either level of params may be absent; in that case, or when the keyword is empty, no
		// partner keyword is set.
		if (mAd.sharedParams != null && mAd.sharedParams.adParams != null) {
			String vervePartnerKeyword = mAd.sharedParams.adParams.get(VERVE_PARTNER_KEYWORD);

			if (!TextUtils.isEmpty(vervePartnerKeyword)) {
				dfpExtras.setPartnerKeyword(vervePartnerKeyword);

				if (AppConfigInfo.DEBUG) {
					Log.i("ContentValues", "DFPVerve PartnerKeyword=" + vervePartnerKeyword);
				}
			}
		}

		// The category is the same on every request, whatever the params hold.
		dfpExtras.setCategory(Category.WEATHER);

		// The extras are keyed by the custom-event adapter class, which is how the SDK hands this
		// bundle to that adapter when it mediates the banner.
		final PublisherAdRequest request = new PublisherAdRequest.Builder()
				.addCustomEventExtrasBundle(VWDFPCustomEventBanner_Android.class, dfpExtras.toBundle())
				.build();

		return request;
	}
}
