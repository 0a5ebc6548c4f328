/*
 * Reports exceptions: prints the stack trace in debug logger mode and, once bootstrap data with
 * the checked feature bit is set, sends the trace text through APIManager, up to
 * getMaxErrorReporting reports.
 */
package com.valsalor.dvsdk.managers;

import android.util.Log;

import com.valsalor.dvsdk.LoggerMode;
import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.utils.GZipUtil;
import com.valsalor.dvsdk.utils.LogsDispatcherImpl;

import java.io.IOException;
import java.util.Arrays;

/**
 * This manager class handle all application errors.
 *Errors are correlated to logger level and will be logged if needed.
 */
public class ErrorManagerImpl implements ErrorManager{

    /**
     * Null until setBootstrapData is called; until then no report is sent.
     */
    private BootstrapData bootstrapData;
    private final APIManager apiManager;
    /**
     * Static, so the report cap is shared by every instance in the process and nothing here resets
     * it.
     */
    private static int errorReportsRetryCount=0;
    private final GZipUtil gZipUtil;

    public ErrorManagerImpl(APIManager apiManager, GZipUtil gZipUtil){
        this.apiManager = apiManager;
        this.gZipUtil = gZipUtil;
    }

    public BootstrapData getBootstrapData() {
        return bootstrapData;
    }

    public void setBootstrapData(BootstrapData bootstrapData) {
        this.bootstrapData = bootstrapData;
    }

    @Override
    public void handleError(Exception ex) {
        if(LogsDispatcherImpl.getLoggerMode() == LoggerMode.DEBUG){
            ex.printStackTrace();
        }
        String logMessage = Log.getStackTraceString(ex);
        if(bootstrapData != null && bootstrapData.containsFeatureBit("errfb") && errorReportsRetryCount < bootstrapData.getMaxErrorReporting()) {
            // Counted before compressing, so a report whose compression throws still uses up one
            // slot.
            errorReportsRetryCount++;
            try {

                // The compressed bytes are only logged as a list of numbers; the request carries
                // the plain trace.
                String compressedMsg = Arrays.toString(gZipUtil.compress(logMessage));
                Log.e("DV","Compressed message = " + compressedMsg);
                apiManager.executeErrorRequest(logMessage);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
