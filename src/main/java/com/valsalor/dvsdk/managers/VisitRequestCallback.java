/*
 * Reports a visit request's outcome: a Visit on success, the response string on failure.
 */
package com.valsalor.dvsdk.managers;

import com.valsalor.dvsdk.entities.Visit;

public interface VisitRequestCallback {
    void visitRequestFinished(Visit visit);

    void visitRequestFailed(String response);
}
