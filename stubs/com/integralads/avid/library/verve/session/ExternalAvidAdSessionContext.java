// Stand-in for the IAS AVID session context (see AvidAdSessionManager): the partner's version and
// whether the session is deferred.
package com.integralads.avid.library.verve.session;

public final class ExternalAvidAdSessionContext {

    private final String partnerVersion;
    private final boolean deferred;

    public ExternalAvidAdSessionContext(String partnerVersion, boolean deferred) {
        this.partnerVersion = partnerVersion;
        this.deferred = deferred;
    }

    public String getPartnerVersion() {
        return partnerVersion;
    }

    public boolean isDeferred() {
        return deferred;
    }
}
