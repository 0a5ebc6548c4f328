/*
 * Shows an inline ad from the Millennial Media SDK, which is created directly inside the
 * controller's ad holder and refreshes itself every minute. The constructor takes the dp
 * dimensions from the default banner size and starts WSIMillennialAds, and setAdSize switches the
 * SDK size and recomputes those dimensions. doActivate creates the inline ad and requests an ad.
 * Its listener turns success, failure and clicks into analytic events. doDeactivate resets the
 * refresh interval and detaches the listener.
 */
package com.belronor.android.framework.app.advertising;

import android.util.Log;

import com.millennialmedia.InlineAd;
import com.millennialmedia.MMException;
import com.belronor.android.framework.app.analytics.AnalyticEvent;
import com.belronor.android.framework.app.settings.AppConfigInfo;
import com.belronor.android.framework.app.settings.advertising.Advertising;
import com.belronor.android.framework.app.utils.WSIMillennialAds;

public class MillennialAdProvider extends AdViewController.AdProvider {
	/**
	 * 60 * 1000 = 60000 ms, the value handed to setRefreshInterval on each activation.
	 */
	private static final int MILLENNIAL_AD_REFRESH_INTERVAL_IN_MILLIS = 60*1000; //one minute

	/**
	 * Public and starting as BANNER; the dp fields are derived from it in the constructor and in
	 * setAdSize.
	 */
	public InlineAd.AdSize mAdSize = InlineAd.AdSize.BANNER;

	private InlineAd mAdView;

	public MillennialAdProvider(Advertising ad, AdViewController controller) {
		super(ad, controller);

		mAdHeightDp = mAdSize.height;
		mAdWidthDp = mAdSize.width;

		WSIMillennialAds.start();
	}

	@Override
	public void setAdSize(AdViewController.AdProvider.WSIAdSize adSize) {
		// Only the SDK size changes in the switch; the dimensions below are always recomputed from
		// it, so an unmatched value keeps the current size along with its width and height.
		switch (adSize) {
			case w320_h50:
				mAdSize = InlineAd.AdSize.BANNER;
				break;
			case w320_h100:
				mAdSize = InlineAd.AdSize.LARGE_BANNER;
				break;
			case w300_h250:
				mAdSize = InlineAd.AdSize.MEDIUM_RECTANGLE;
				break;
			case w468_h60:
				mAdSize = InlineAd.AdSize.FULL_BANNER;
				break;
			case w728_h90:
				mAdSize = InlineAd.AdSize.LEADERBOARD;
				break;
			default:
				break;
		}
		mAdHeightDp = mAdSize.height;
		mAdWidthDp = mAdSize.width;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void doActivate() {
		super.doActivate();

		try {
			// The inline ad requires the ad id and the ad container
			mAdView = InlineAd.createInstance(mAd.getId(), mController.getAdHolder());

			// The listener receives the ad events
			mAdView.setListener(new InlineAd.InlineListener() {
				@Override
				public void onRequestSucceeded(InlineAd inlineAd) {
					if (AppConfigInfo.DEBUG) {
						Log.i(mTag, "Inline Ad loaded.");
					}
					sendEvent(AnalyticEvent.AD_SERVED);
				}

				@Override
				public void onRequestFailed(InlineAd inlineAd, InlineAd.InlineErrorStatus inlineErrorStatus) {
					if(AppConfigInfo.DEBUG) {
						Log.i(mTag, inlineErrorStatus.toString());
					}
					sendEvent(AnalyticEvent.AD_FAILED);
				}

				@Override
				public void onClicked(InlineAd inlineAd) {
					if(AppConfigInfo.DEBUG) {
						Log.i(mTag, "Inline Ad clicked.");
					}
					// A click is counted as AD_OPENED.
					sendEvent(AnalyticEvent.AD_OPENED);
				}

				@Override
				public void onResize(InlineAd inlineAd, int width, int height) {
					if(AppConfigInfo.DEBUG) {
						Log.i(mTag, "Inline Ad starting resize.");
					}
				}

				@Override
				public void onResized(InlineAd inlineAd, int width, final int height, boolean toOriginalSize) {
					if(AppConfigInfo.DEBUG) {
						Log.i(mTag, "Inline Ad resized.");
					}
				}

				@Override
				public void onExpanded(InlineAd inlineAd) {
					if(AppConfigInfo.DEBUG) {
							Log.i(mTag, "Inline Ad expanded.");
						}
				}

				@Override
				public void onCollapsed(InlineAd inlineAd) {
					if(AppConfigInfo.DEBUG) {
						Log.i(mTag, "Inline Ad collapsed.");
					}
				}

				@Override
				public void onAdLeftApplication(InlineAd inlineAd) {
					if(AppConfigInfo.DEBUG) {
						Log.i(mTag, "Inline Ad left application.");
					}
				}

			});

		} catch (MMException e) {
			// Unlike the other logs here, this error is written whatever the debug flag, and
			// activation carries on to the guarded request below.
			Log.e(mTag, "Error creating inline ad", e);
		}

// Refresh the ad periodically
		if (mAdView != null) {
			mAdView.setRefreshInterval(MILLENNIAL_AD_REFRESH_INTERVAL_IN_MILLIS);
			// The request metadata carries the size chosen by setAdSize, so setAdSize must be
			// called before activation to take effect.
			InlineAd.InlineAdMetadata inlineAdMetadata = new InlineAd.InlineAdMetadata()
					.setAdSize(mAdSize);
			// request the ad with the metadata
			mAdView.request(inlineAdMetadata);
		}
	}

	@Override
	protected void doDeactivate() {
		super.doDeactivate();

		if (mAdView != null) {
			// An interval of zero is set and the listener is cleared before the reference is
			// dropped, so this instance sends no further analytic events.
			mAdView.setRefreshInterval(0);
			mAdView.setListener(null);
		}
		mAdView = null;
	}
}
