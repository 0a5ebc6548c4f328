// Part of the Amazon DTB stand-in: turns a bid into the DFP request's custom targeting.
package com.amazon.device.ads;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

public enum DTBAdUtil {
    INSTANCE;

    public PublisherAdRequest.Builder createPublisherAdRequestBuilder(DTBAdResponse response) {
        return new PublisherAdRequest.Builder()
                .addCustomTargeting("amzn_b", response.bidId)
                .addCustomTargeting("amznslots", response.size.slotUuid + "_" + response.size.width + "x" + response.size.height);
    }
}
