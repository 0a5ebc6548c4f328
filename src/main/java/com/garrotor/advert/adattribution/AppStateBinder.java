/*
 * Binder that exposes a running VerveSupportService to code bound to it. Every method passes its
 * arguments unchanged to that service and returns what the service returns, so the binder keeps no
 * state beyond the reference. Only the background flag and the session id are public; the keyword,
 * diagnostics-endpoint and location-listener forwards are private and are not called in this
 * class.
 */
package com.garrotor.advert.adattribution;

import android.os.Binder;

import com.garrotor.advert.location.LocationListener;

/**
 * Used to communicate the app background status
 */
public class AppStateBinder extends Binder {

    protected final VerveSupportService service;

    public AppStateBinder(VerveSupportService service) {
        this.service = service;
    }

    /**
     * Sets state of the app.
     * @param inBackground true if the app is in the background
     */
    public void setAppInBackground(boolean inBackground) {
        service.setAppInBackground(inBackground);
    }

    public String getSessionId() {
        return service.getSessionId();
    }

    private void setPartnerKeywordInternal(String partnerKeyword, String verveSignature, boolean override) {
        service.setPartnerKeywordInternal(partnerKeyword, verveSignature, override);
    }

    private void setDiagnosticConfigEndpoint(String endpointIn) {
        service.setDiagnosticsEndpoint(endpointIn);
    }

    private void addLocationListener(LocationListener listener) {
        service.addLocationListener(listener);
    }

    private void removeLocationListener(LocationListener listener) {
        service.removeLocationListener(listener);
    }
}
