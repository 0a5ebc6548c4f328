package com.garrotor.advert.internal;

import android.os.AsyncTask;

import com.garrotor.advert.AdSdkLogger;

/**
 * Reports a JavaScript error of an ad page to the SDK's log, off the main thread.
 */
public class JSExceptionReportTask extends AsyncTask<Void, Void, Void> {

    private final String report;

    public JSExceptionReportTask(String report) {
        this.report = report;
    }

    @Override
    protected Void doInBackground(Void... params) {
        AdSdkLogger.logError("Ad page JavaScript error: " + report);
        return null;
    }
}
