/*
 * Holds the state every SDK request shares (view, bootstrap data, visit, request id, context,
 * logger, URL builder) and declares the two methods each subtype must provide: building a
 * RequestData payload and naming its RequestType. Subclass constructors fill the protected fields
 * directly, and only viewId, bootstrap data and visit have public setters afterwards.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;
import android.location.Location;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.managers.LocationService;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

public abstract class BaseRequest {
    /**
     * Boxed, so it stays null until setViewId runs; subclasses unbox it into
     * RequestData.setViewId(int), which throws NullPointerException if it was never set.
     */
    protected Integer viewId;
    protected BootstrapData bootstrapData;
    protected Visit visit;
    protected Integer requestId;
    protected Context context;

    protected LogsDispatcher logsDispatcher;
    protected RequestUrlBuilder requestUrlBuilder;

    public BaseRequest(Context context) {
        this.context = context;
    }

    public Integer getViewId() {
        return viewId;
    }

    public void setViewId(Integer viewId) {
        this.viewId = viewId;
    }

    public void setBootstrapData(BootstrapData bootstrapData) {
        this.bootstrapData = bootstrapData;
    }

    public Integer getId() {
        return requestId;
    }

    public void setVisit(Visit visit) {
        this.visit = visit;
    }

    public Visit getVisit() {
        return this.visit;
    }

    public abstract RequestData prepareRequestData();
    public abstract RequestType getRequestType();

    /**
     * Copies the last location from LocationService into the payload; when none is available, both
     * coordinates are sent as 0.0 rather than left unset.
     */
    protected void addLocationData(RequestData data) {
        Location location = LocationService.getLocation();
        double longitude = 0.0d, latitude = 0.0d;

        if (location != null) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
        }

        data.setLongitude(longitude);
        data.setLatitude(latitude);
    }

    void addAddtionalParams(RequestData data, String params) {
        data.setAdditionalParams(params);
    }
}
