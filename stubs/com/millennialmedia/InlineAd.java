// Part of the Millennial Media stand-in: an inline ad in its container; a request shows a plain
// placeholder ad of the requested size (a tap on it is a click), again every refresh interval.
package com.millennialmedia;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class InlineAd {

    public static class AdSize {
        public static final AdSize BANNER = new AdSize(320, 50);
        public static final AdSize LARGE_BANNER = new AdSize(320, 100);
        public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
        public static final AdSize FULL_BANNER = new AdSize(468, 60);
        public static final AdSize LEADERBOARD = new AdSize(728, 90);

        public final int width;
        public final int height;

        public AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class InlineAdMetadata {
        AdSize adSize;

        public InlineAdMetadata setAdSize(AdSize adSize) {
            this.adSize = adSize;
            return this;
        }
    }

    public static class InlineErrorStatus {
        private final String description;

        InlineErrorStatus(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    public interface InlineListener {
        void onRequestSucceeded(InlineAd inlineAd);

        void onRequestFailed(InlineAd inlineAd, InlineErrorStatus errorStatus);

        void onClicked(InlineAd inlineAd);

        void onResize(InlineAd inlineAd, int width, int height);

        void onResized(InlineAd inlineAd, int width, int height, boolean toOriginalSize);

        void onExpanded(InlineAd inlineAd);

        void onCollapsed(InlineAd inlineAd);

        void onAdLeftApplication(InlineAd inlineAd);
    }

    private final String placementId;
    private final ViewGroup container;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InlineListener listener;
    private int refreshIntervalMs;

    private InlineAd(String placementId, ViewGroup container) {
        this.placementId = placementId;
        this.container = container;
    }

    public static InlineAd createInstance(String placementId, ViewGroup container) throws MMException {
        if (!MMSDK.initialized) {
            throw new MMException("MMSDK is not initialized");
        }
        return new InlineAd(placementId, container);
    }

    public void setListener(InlineListener listener) {
        this.listener = listener;
    }

    public void setRefreshInterval(int refreshIntervalMs) {
        this.refreshIntervalMs = refreshIntervalMs;
    }

    public void request(final InlineAdMetadata metadata) {
        if (metadata == null || metadata.adSize == null) {
            listener.onRequestFailed(this, new InlineErrorStatus("no ad size"));
            return;
        }
        float density = container.getResources().getDisplayMetrics().density;
        TextView ad = new TextView(container.getContext());
        ad.setText("Ad " + placementId);
        ad.setGravity(Gravity.CENTER);
        ad.setBackgroundColor(Color.rgb(0x4e, 0x34, 0x2e));
        ad.setTextColor(Color.WHITE);
        ad.setOnClickListener(v -> listener.onClicked(this));
        container.removeAllViews();
        container.addView(ad, new FrameLayout.LayoutParams(Math.round(metadata.adSize.width * density), Math.round(metadata.adSize.height * density)));
        listener.onRequestSucceeded(this);
        if (refreshIntervalMs > 0) {
            handler.postDelayed(() -> {
                if (ad.getParent() == container) {
                    request(metadata);
                }
            }, refreshIntervalMs);
        }
    }
}
