// Stand-in for AppNexus' result codes, which no registry here serves.
package com.appnexus.opensdk;

public enum ResultCode {
    UNABLE_TO_FILL,
    INTERNAL_ERROR,
    NETWORK_ERROR,
    INVALID_REQUEST
}
