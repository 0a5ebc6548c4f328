package com.valsalor.dvsdk.managers;

import com.valsalor.dvsdk.DVCallback;
import com.valsalor.dvsdk.requests.BaseRequest;
import com.valsalor.dvsdk.requests.BootstrapRequest;

/**
 * This manager class handles all sdk requests.
 *This is a factory class for "request" lifecycle.
 */
public interface RequestManager {

    void setDVCallback(String adId, DVCallback dvCallback);

    /**
     * The boolean reports whether the request was accepted.
     */
    boolean addRequest(BaseRequest request);

    /**
     * The id is an Integer, matching the hash id the flows use for their ad.
     */
    void setVisit(Integer id, String visitXML);

    void setBootstrapReceived();

    void setVisitRequestCallback(VisitRequestCallback visitRequestCallback);

    void sendBootstrapRequest(BootstrapRequest bootstrapRequest);

}
