package com.belronor.android.framework.app.advertising;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.advertising.targeting.AdTargetingManager;
import com.belronor.android.framework.app.analytics.AnalyticEvent;
import com.belronor.android.framework.app.analytics.IAnalyticsProvider;
import com.belronor.android.framework.app.settings.advertising.Advertising;

import java.util.List;

/**
 * The ad slot of a screen: serves the screen's first ad configuration with its provider, and
 * falls back to the next configuration when a provider has no ad.
 */
public class AdViewController {

    /** An ad configuration a provider cannot serve. */
    public static class IllegalAdConfigException extends RuntimeException {
        public IllegalAdConfigException(String message) {
            super(message);
        }
    }

    /**
     * The base of the ad providers: an ad configuration served in the controller's holder.
     */
    public abstract static class AdProvider extends AdBaseProvider {

        public enum WSIAdSize {
            w320_h50, w320_h100, w300_h250, w468_h60, w728_h90
        }

        protected final Advertising mAd;
        protected final AdViewController mController;
        protected final String mTag = getClass().getSimpleName();
        protected int mAdWidthDp;
        protected int mAdHeightDp;

        public AdProvider(Advertising ad, AdViewController controller) throws IllegalAdConfigException {
            mAd = ad;
            mController = controller;
            validateAdConfig();
        }

        public abstract void setAdSize(WSIAdSize size);

        /** Refuses a configuration without an ad id. */
        protected void validateAdConfig() throws IllegalAdConfigException {
            if (mAd == null || mAd.getId() == null || mAd.getId().isEmpty()) {
                throw new IllegalAdConfigException("No ad id for " + mTag);
            }
        }

        protected void doActivate() {
        }

        protected void doDeactivate() {
        }

        public void onPause() {
        }

        public void onResume() {
        }

        public void onDestroy() {
            doDeactivate();
        }

        /** Records what happened to the ad (served, failed, opened) with the ad id. */
        protected void sendEvent(AnalyticEvent event) {
            IAnalyticsProvider analytics = mController.getWSIApp().getAnalyticsProvider();
            if (analytics != null && analytics.canHandle(event)) {
                analytics.onEvent(event, new String[] {mAd.getId(), mTag});
            }
        }
    }

    private static final String TAG = "AdViewController";

    private final Activity mActivity;
    private final ViewGroup mAdHolder;
    private final List<Advertising> mAds;
    private int mIndex;
    private AdProvider mProvider;

    public AdViewController(Activity activity, ViewGroup adHolder, List<Advertising> ads) {
        mActivity = activity;
        mAdHolder = adHolder;
        mAds = ads;
    }

    /** Serves the first ad configuration that a provider takes. */
    public void activate() {
        mIndex = 0;
        startProvider();
    }

    private boolean startProvider() {
        while (mIndex < mAds.size()) {
            try {
                mProvider = createProvider(mAds.get(mIndex));
                mProvider.setAdSize(AdProvider.WSIAdSize.valueOf(mAds.get(mIndex).getSize()));
                mProvider.doActivate();
                return true;
            } catch (IllegalAdConfigException | IllegalArgumentException | NullPointerException e) {
                Log.w(TAG, "Ad configuration refused: " + e.getMessage());
                mIndex++;
            }
        }
        mProvider = null;
        return false;
    }

    private AdProvider createProvider(Advertising ad) {
        switch (ad.getProvider()) {
            case "verve":
                return new VerveAdProvider(ad, this);
            case "dfp":
                return new DFPVerveAdProvider(ad, this);
            case "admob":
                return new AdMobAdProvider(ad, this);
            case "dtb":
                return new DTBAdProvider(ad, this);
            case "millennial":
                return new MillennialAdProvider(ad, this);
            default:
                throw new IllegalAdConfigException("Unknown ad provider " + ad.getProvider());
        }
    }

    /**
     * The provider has no ad: the next configuration is tried.
     *
     * @return whether another provider took over
     */
    public boolean onAdDeliveryFailed() {
        if (mProvider != null) {
            mProvider.doDeactivate();
        }
        mIndex++;
        return startProvider();
    }

    public ViewGroup getAdHolder() {
        return mAdHolder;
    }

    public Activity getHostingActivity() {
        return mActivity;
    }

    public WSIApp getWSIApp() {
        return WSIApp.from(mActivity);
    }

    public AdTargetingManager getAdTargetingManager() {
        return new AdTargetingManager(getWSIApp());
    }

    public void onPause() {
        if (mProvider != null) {
            mProvider.onPause();
        }
    }

    public void onResume() {
        if (mProvider != null) {
            mProvider.onResume();
        }
    }

    public void onDestroy() {
        if (mProvider != null) {
            mProvider.onDestroy();
            mProvider = null;
        }
    }
}
