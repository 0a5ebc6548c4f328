// Part of the Amazon DTB stand-in: a bid request answers on the main thread with a bid for its
// slot when the app key and a slot are set, and fails otherwise.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class DTBAdLoader {
    private DTBAdSize size;

    public static final class Factory {
        private Factory() {
        }

        public static DTBAdLoader createAdLoader(Context context) {
            return new DTBAdLoader();
        }
    }

    public void setSizes(DTBAdSize... sizes) {
        size = sizes.length > 0 ? sizes[0] : null;
    }

    public void loadAd(final DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (AdRegistration.appKey == null || size == null || size.slotUuid == null) {
                callback.onFailure(new AdError("no app key or slot"));
            } else {
                callback.onSuccess(new DTBAdResponse(size, UUID.randomUUID().toString()));
            }
        });
    }
}
