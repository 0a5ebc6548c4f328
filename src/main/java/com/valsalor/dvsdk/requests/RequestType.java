/*
 * Maps int codes to constants by declaration order, so reordering the constants changes what each
 * code means.
 */
package com.valsalor.dvsdk.requests;

public enum RequestType {
    BootstrapRequest, VisitRequest, MeasureRequest, ViewedRequest, MuteRequest,
    PauseRequest, BucketsRequest, ErrorRequest, SyncOperation, BucketsVideoRequest, VideoRequest;


    public static RequestType fromInt(int value) {
        // Codes outside 1 to 7 fall back to VisitRequest. For example, fromInt(3) returns
        // ViewedRequest, while fromInt(0) and fromInt(8) both return VisitRequest.
        if (value <= 0 || value > 7) return VisitRequest;

        for (RequestType i : values()) {
            if (value == i.ordinal()) {
                return i;
            }
        }
        return VisitRequest;
    }

}
