package com.garrotor.advert;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garrotor.advert.internal.CloseControl;
import com.garrotor.advert.internal.MRAIDBridge;

/**
 * A full screen ad: requested ahead, shown with display() over the app until the user or the ad
 * closes it. Its listener hears when it is ready, failed, empty and closed.
 */
public class InterstitialAd {
    private final Context context;
    private final InterstitialAdView adView;
    private InterstitialAdListener listener;
    private Dialog dialog;
    private boolean adReady;

    public InterstitialAd(Context context) {
        this.context = context;
        adView = new InterstitialAdView(context);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdError(AdError error) {
                if (listener != null) {
                    listener.onAdFailed(error);
                }
            }

            @Override
            public void onNoAdReturned(AdResponse response) {
                if (listener != null) {
                    listener.onNoAdReturned();
                }
            }

            @Override
            public void onAdLoaded(AdResponse response) {
            }

            @Override
            public void onAdPageFinished() {
                adReady = true;
                if (listener != null) {
                    listener.onAdReady();
                }
            }
        });
        adView.setDismissListener(new CloseListener() {
            @Override
            public void onClose() {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    public void setAdKeyword(String adKeyword) {
        adView.setAdKeyword(adKeyword);
    }

    public void setInterstitialAdSize(FullscreenAdSize size) {
        adView.setFullscreenAdSize(size);
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void setMraidListener(MRAIDListener mraidListener) {
        adView.setMraidListener(mraidListener);
    }

    public void setOnLeaveAppListener(OnLeaveApplicationListener onLeaveAppListener) {
        adView.setOnLeaveAppListener(onLeaveAppListener);
    }

    public void requestAd(AdRequest adRequest) {
        adReady = false;
        adView.requestAd(adRequest);
    }

    public boolean isAdReady() {
        return adReady && adView.isPageFinished();
    }

    /**
     * Shows the ad full screen with its close control; closing it (control, back or the ad's own
     * close) tells the listener.
     */
    public void display() {
        if (!isAdReady() || (dialog != null && dialog.isShowing())) {
            return;
        }
        final MRAIDBridge bridge = adView.mraidBridge;
        FrameLayout layout = new FrameLayout(context);
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        layout.addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        final CloseControl closeControl = new CloseControl(context, "top-right", new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                adView.getDismissListener().onClose();
            }
        }, !bridge.getUseCustomClose());
        layout.addView(closeControl);
        adView.registerFriendlyView(closeControl);
        bridge.setMraidHandler(new MRAIDBridge.MraidHandler() {
            @Override
            public void onClose() {
                adView.getDismissListener().onClose();
            }

            @Override
            public Context getVisibleContext() {
                return context;
            }

            @Override
            public void onUseCustomCloseChanged(boolean useCustomClose) {
                closeControl.setShowDefaultIndicator(!useCustomClose);
            }
        });
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(layout);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                adReady = false;
                layout.removeView(adView);
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        });
        dialog.show();
    }

    public void cleanUp() {
        adView.cancelAdRequest();
        if (dialog != null && dialog.isShowing()) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        dialog = null;
        adReady = false;
    }
}
