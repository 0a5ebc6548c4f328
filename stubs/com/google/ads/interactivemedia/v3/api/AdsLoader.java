// Stand-in for the IMA SDK's ads loader: fetches the request's ad tag (a VAST document) and hands
// over a manager for its first linear ad's media file, or reports an error when there is none.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdsLoader {
    private static final Pattern MEDIA_FILE = Pattern.compile(
            "<MediaFile[^>]*>\\s*(?:<!\\[CDATA\\[)?\\s*([^\\s<\\]]+)", Pattern.CASE_INSENSITIVE);

    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private final List<AdsLoadedListener> loadedListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    AdsLoader() {
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    /** The content finished; only pre-rolls are served here, so nothing follows it. */
    public void contentComplete() {
    }

    public void requestAds(final AdsRequest request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String mediaUrl = null;
                String error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(request.adTagUrl).openConnection();
                    try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                        Matcher matcher = MEDIA_FILE.matcher(scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "");
                        if (matcher.find()) {
                            mediaUrl = matcher.group(1);
                        } else {
                            error = "No linear ad in " + request.adTagUrl;
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    error = String.valueOf(e);
                }
                final String media = mediaUrl;
                final String message = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (media != null) {
                            AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(new AdsManager(request.adDisplayContainer.player, media));
                            for (AdsLoadedListener listener : new ArrayList<>(loadedListeners)) {
                                listener.onAdsManagerLoaded(event);
                            }
                        } else {
                            for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(errorListeners)) {
                                listener.onAdError(new AdErrorEvent(message));
                            }
                        }
                    }
                });
            }
        }).start();
    }

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent);
    }
}
