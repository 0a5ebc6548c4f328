// Part of the Amazon DTB stand-in: a bid for a slot.
package com.amazon.device.ads;

public class DTBAdResponse {
    final DTBAdSize size;
    final String bidId;

    DTBAdResponse(DTBAdSize size, String bidId) {
        this.size = size;
        this.bidId = bidId;
    }
}
