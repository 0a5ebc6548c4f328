// Stand-in for the IMA SDK's ads manager: plays its one ad through the app's ad player and turns
// the player's callbacks into the ad events (content pause, start, pause, resume, completion and
// content resume), or an error event when the player fails. Like the SDK's, the events that answer
// the player's callbacks come after the callback returns, on the main thread.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.List;

public class AdsManager implements VideoAdPlayer.VideoAdPlayerCallback {
    private final VideoAdPlayer player;
    private final String mediaUrl;
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private final List<AdEvent.AdEventListener> eventListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started;
    private boolean destroyed;

    AdsManager(VideoAdPlayer player, String mediaUrl) {
        this.player = player;
        this.mediaUrl = mediaUrl;
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    public void init() {
        fire(AdEvent.AdEventType.LOADED);
    }

    public void start() {
        fire(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
        player.addCallback(this);
        player.loadAd(mediaUrl);
        player.playAd();
    }

    public void pause() {
        player.pauseAd();
    }

    public void resume() {
        player.resumeAd();
    }

    public void destroy() {
        destroyed = true;
        player.removeCallback(this);
        errorListeners.clear();
        eventListeners.clear();
    }

    @Override
    public void onPlay() {
        later(started ? AdEvent.AdEventType.RESUMED : AdEvent.AdEventType.STARTED);
        started = true;
    }

    @Override
    public void onPause() {
        later(AdEvent.AdEventType.PAUSED);
    }

    @Override
    public void onResume() {
        later(AdEvent.AdEventType.RESUMED);
    }

    @Override
    public void onEnded() {
        later(AdEvent.AdEventType.COMPLETED, AdEvent.AdEventType.ALL_ADS_COMPLETED,
                AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
    }

    @Override
    public void onError() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(errorListeners)) {
                    listener.onAdError(new AdErrorEvent("Ad playback failed: " + mediaUrl));
                }
            }
        });
    }

    private void later(final AdEvent.AdEventType... types) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AdEvent.AdEventType type : types) {
                    fire(type);
                }
            }
        });
    }

    private void fire(AdEvent.AdEventType type) {
        for (AdEvent.AdEventListener listener : new ArrayList<>(eventListeners)) {
            if (!destroyed) {
                listener.onAdEvent(new AdEvent(type, null));
            }
        }
    }
}
