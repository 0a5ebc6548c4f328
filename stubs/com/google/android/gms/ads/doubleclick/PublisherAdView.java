// Stand-in for the Google Mobile Ads SDK's PublisherAdView (not served by any registry here; no
// ad server is rebuilt): a request that carries a custom event's extras is mediated to that custom
// event (created by class name, as the SDK does), whose banner it shows; any other request gets a
// plain placeholder ad. The listener hears loaded, failed and opened.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.PlaceholderAd;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import java.util.Map;

public class PublisherAdView extends FrameLayout {
    private AdSize[] adSizes;
    private String adUnitId;
    private AdListener adListener = new AdListener() {
    };
    private CustomEventBanner customEvent;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        if (adSizes == null || adSizes.length == 0 || adUnitId == null) {
            adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }
        for (Map.Entry<Class<?>, Bundle> mediated : request.getCustomEventExtras().entrySet()) {
            if (CustomEventBanner.class.isAssignableFrom(mediated.getKey())) {
                try {
                    customEvent = (CustomEventBanner) mediated.getKey().getConstructor().newInstance();
                } catch (Exception e) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                    return;
                }
                customEvent.requestBannerAd(getContext(), new Mediation(), null, adSizes[0], null, mediated.getValue());
                return;
            }
        }
        show(PlaceholderAd.create(getContext(), adUnitId));
        getChildAt(0).setOnClickListener(v -> adListener.onAdOpened());
    }

    private void show(View ad) {
        removeAllViews();
        addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        adListener.onAdLoaded();
    }

    private class Mediation implements CustomEventBannerListener {
        @Override
        public void onAdLoaded(View view) {
            show(view);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            adListener.onAdFailedToLoad(errorCode);
        }

        @Override
        public void onAdClicked() {
        }

        @Override
        public void onAdOpened() {
            adListener.onAdOpened();
        }

        @Override
        public void onAdClosed() {
            adListener.onAdClosed();
        }

        @Override
        public void onAdLeftApplication() {
            adListener.onAdLeftApplication();
        }
    }

    public void pause() {
        if (customEvent != null) {
            customEvent.onPause();
        }
    }

    public void resume() {
        if (customEvent != null) {
            customEvent.onResume();
        }
    }

    public void destroy() {
        if (customEvent != null) {
            customEvent.onDestroy();
            customEvent = null;
        }
        removeAllViews();
    }
}
