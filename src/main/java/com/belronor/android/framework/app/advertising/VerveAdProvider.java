/*
 * Wraps an advertising SDK banner view as an ad provider for AdViewController. The constructor
 * sets a default 320x50 size and starts WSIVerveAds. setAdSize maps the controller's size constant
 * to an SDK size and stores the dp dimensions in inherited fields. doActivate builds a new AdView
 * and sends a weather-category request. Its listener adds the view to the controller's holder only
 * once an ad loads, or reports failure so the controller can fall back. doDeactivate cancels the
 * request, detaches the view and drops it, so each activation starts with a fresh view.
 */
package com.belronor.android.framework.app.advertising;

import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garrotor.advert.AdError;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdSize;
import com.garrotor.advert.AdView;
import com.garrotor.advert.Category;
import com.belronor.android.framework.app.analytics.AnalyticEvent;
import com.belronor.android.framework.app.settings.AppConfigInfo;
import com.belronor.android.framework.app.settings.advertising.Advertising;
import com.belronor.android.framework.app.utils.WSIVerveAds;
import com.belronor.android.framework.utils.UnitsConvertor;

public class VerveAdProvider extends AdViewController.AdProvider
{
	/**
	 * Created in each doActivate and set to null in doDeactivate; the null checks in the lifecycle
	 * methods and in onAdLoaded depend on that.
	 */
	private AdView mAdView;
	private AdSize mAdSize;

	public VerveAdProvider(Advertising ad, AdViewController controller) throws AdViewController.IllegalAdConfigException
	{
		super(ad, controller);

		// Sets a size before any caller picks one, which also fills mAdWidthDp so doActivate has a
		// width to lay out.
		setAdSize(AdViewController.AdProvider.WSIAdSize.w320_h50);
		WSIVerveAds.start();
	}

	@Override
	public void setAdSize(WSIAdSize wsiAdSize)
	{
		// w320_h100 is served as MEDIUM_RECTANGLE, so its recorded height is the rectangle's, not
		// 100; a constant not listed keeps the previous mAdSize.
		switch (wsiAdSize)
		{
			case w320_h50:
				mAdSize = AdSize.BANNER;
				break;
			case w320_h100:
			case w300_h250:
				mAdSize = AdSize.MEDIUM_RECTANGLE;
				break;

			case w468_h60:
			case w728_h90:
				mAdSize = AdSize.TABLET_BANNER;
				break;
		}

		// Dimensions come from the SDK size rather than the requested constant, so w468_h60 and
		// w728_h90 both record what TABLET_BANNER reports.
		mAdHeightDp = mAdSize.getHeight();
		mAdWidthDp = mAdSize.getWidth();
	}

	@Override
	protected void doActivate()
	{
		super.doActivate();

		mAdView = new AdView(mController.getHostingActivity());
		mAdView.setAdKeyword(mAd.getId());

		mAdView.setAdSize(mAdSize);
		// Width is the ad width converted from dp to pixels, height wraps the content, and the
		// view is centred horizontally in the holder.
		final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(UnitsConvertor.convertDipToPx(mAdWidthDp), ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

		final AdRequest request = new AdRequest();
		request.setCategory(Category.WEATHER);


			// Taken just before the request so each callback can log the milliseconds this request
			// took.
			final long startMilli = System.currentTimeMillis();
        mAdView.setAdListener(new AdListener() {

            @Override
            public void onAdError(AdError error) {
                if (AppConfigInfo.DEBUG) {
                    Log.e(mTag, "Verve failed=" + error + " Ad=" + mAd.getId() + " size=" +
                            mAdSize + " milli=" + (System.currentTimeMillis() - startMilli));
                }
                sendEvent(AnalyticEvent.AD_FAILED);

                // onAdDeliveryFailed gives the controller a chance to fall back; when it returns
                // false only a debug log follows, and nothing is retried here.
                if (mController != null && !mController.onAdDeliveryFailed()){
                    if (AppConfigInfo.DEBUG) {
                        Log.e(mTag, "doActivate :: failed to load ad and fallback " + mAd.getId());
                    }
                }

            }


            @Override
            public void onAdLoaded(AdResponse response) {

                if (AppConfigInfo.DEBUG) {
                    Log.i(mTag, "Verve loaded Ad=" + mAd.getId() + " size=" +
                            mAdSize + " milli=" + (System.currentTimeMillis() - startMilli));
                }

                // doDeactivate may have cleared the view before this callback arrives, and the
                // parent check keeps a repeated load from adding the same view twice, which
                // Android rejects.
                if (mAdView != null){
                    if (mAdView.getParent() == null) {
                        mController.getAdHolder().addView(mAdView, layoutParams);
                    }
                }

            }

            @Override
            public void onNoAdReturned(AdResponse response) {
                if (AppConfigInfo.DEBUG) {
                    Log.e(mTag, "Verve No Response Ad=" + response + " Ad=" + mAd.getId() + " size=" +
                            mAdSize + " milli=" + (System.currentTimeMillis() - startMilli));
                }
                sendEvent(AnalyticEvent.AD_FAILED);

                if (mController != null && !mController.onAdDeliveryFailed()){
                    if (AppConfigInfo.DEBUG) {
                        Log.e(mTag, "doActivate :: no ad and no fallback " + mAd.getId());
                    }
                }
            }

            @Override
            public void onAdPageFinished() {
                // Served is counted when the SDK reports the ad page finished, separately from
                // onAdLoaded.
                sendEvent(AnalyticEvent.AD_SERVED);
            }

        });


		try
		{
			// An exception thrown by the request itself is only logged; the controller is not
			// told, so no fallback follows.
			mAdView.requestAd(request);
		}
		catch (Exception e)
		{
			if (AppConfigInfo.DEBUG)
			{
				Log.e(mTag, "doActivate :: failed to load ad and fallback " + mAd.getId(), e);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (mAdView != null)
		{
			mAdView.resume();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (mAdView != null)
		{
			mAdView.pause();
		}

	}

	@Override
	protected void doDeactivate()
	{
		if (mAdView != null)
		{
			// Cancels any pending request, removes the view from whatever parent holds it, then
			// drops the reference so the next doActivate builds a new one.
			mAdView.cancelAdRequest();
			if (mAdView.getParent() != null)
			{
				((ViewGroup) mAdView.getParent()).removeView(mAdView);
			}
			mAdView = null;
		}
		super.doDeactivate();
	}


}
