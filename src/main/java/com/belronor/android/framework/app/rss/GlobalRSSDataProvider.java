package com.belronor.android.framework.app.rss;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belronor.android.framework.app.settings.AppConfigInfo;
import com.belronor.android.framework.exception.ConnectionException;
import com.belronor.android.framework.utils.ServiceUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads feeds over HTTP for the whole app and tells its listeners, on the main thread, what was
 * loaded (or that loading failed).
 */
public class GlobalRSSDataProvider {
    private static final String TAG = GlobalRSSDataProvider.class.getSimpleName();

    private final Set<RSSDataUpdatesListener> mListeners = new CopyOnWriteArraySet<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public void registerListener(RSSDataUpdatesListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(RSSDataUpdatesListener listener) {
        mListeners.remove(listener);
    }

    public void updateRssData(final RSSDataType type, final Set<RSSFeedConfigInfo> feedsConfig) {
        for (RSSDataUpdatesListener listener : mListeners) {
            listener.onPreUpdate(type);
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Map<RSSFeedConfigInfo, RSSFeed> data = new HashMap<>();
                boolean loaded = true;
                try {
                    for (RSSFeedConfigInfo feedConfig : feedsConfig) {
                        String xml = ServiceUtils.loadResourceAsString(feedConfig.getUrl(), "UTF-8");
                        if (xml == null) {
                            throw new ConnectionException(feedConfig.getUrl(), null);
                        }
                        data.put(feedConfig, RSSFeed.parse(feedConfig, xml));
                    }
                } catch (Exception e) {
                    if (AppConfigInfo.DEBUG) Log.e(TAG, "updateRssData :: " + e);
                    loaded = false;
                }
                final boolean success = loaded;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (RSSDataUpdatesListener listener : mListeners) {
                            if (success) {
                                listener.onUpdated(type, data);
                            } else {
                                listener.onUpdateFailed(type);
                            }
                        }
                    }
                });
            }
        });
    }
}
