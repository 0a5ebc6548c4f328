package com.elnotec.sdk.cache;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.actions.JsonConvertible;
import com.elnotec.sdk.actions.Trigger;
import com.elnotec.sdk.actions.place.PlaceAction;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.location.LocationSource;
import com.elnotec.sdk.messages.ROXEventInfo;
import com.elnotec.sdk.nearby.ApiClient;
import com.elnotec.sdk.regions.wifi.WifiNetwork;
import com.elnotec.system.logging.Logger2;
import com.elnotec.system.regions.SignalSource;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects what the SDK sees into the current log and uploads it to the cloud; broadcasts app
 * events to the app.
 */
public final class LogUploader {

    public static final String EVENT_ACTION = "com.elnotec.sdk.elnotec_event";
    public static final String EVENT_EXTRA = "rox_event_data";

    private static LogUploader instance;

    @NonNull
    private BeaconLog currentLog = new BeaconLog();

    @NonNull
    public static synchronized LogUploader getInstance() {
        if (instance == null) {
            instance = new LogUploader();
        }
        return instance;
    }

    @NonNull
    public BeaconLog getCurrentLog() {
        return currentLog;
    }

    /** Uploads the current log, if it holds anything, and starts a new one. */
    public void flushLogs() {
        BeaconLog log = currentLog;
        currentLog = new BeaconLog();
        if (!log.isReady()) {
            return;
        }
        try {
            JSONObject logs = log.toJson().put("visit_metadata", new JSONObject(ELNOTECService.getVisitMetadata()));
            ApiClient.create().postLogs(logs, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Logger2.debug("Logs uploaded");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Logger2.warn("Logs upload failure " + statusCode);
                }
            });
        } catch (Exception e) {
            Logger2.error("Couldn't upload logs", e);
        }
    }

    public void logWifiScan(WifiNetwork network, String state) {
        log("wifi_scan", state, network.toJson());
    }

    public void logWifiConnection(WifiNetwork network) {
        log("wifi_connection", "connection", network.toJson());
    }

    public void logActionEvent(PlaceAction place, Trigger trigger) {
        JSONObject signal = trigger instanceof JsonConvertible ? ((JsonConvertible) trigger).toJson() : new JSONObject();
        log("place_verified", place.id, signal);
    }

    public void logRegionEnter(SignalSource region) {
        log("region_enter", region.id, region.toJson());
    }

    public void logRegionExit(SignalSource region) {
        log("region_exit", region.id, region.toJson());
    }

    private void log(String type, String event, JSONObject signal) {
        try {
            currentLog.logRecord(new JSONObject().put("type", type).putOpt("event", event).put("signal", signal));
        } catch (JSONException e) {
            Logger2.error("Couldn't log " + type, e);
        }
    }

    /** Sends an app event to the app's receivers of EVENT_ACTION, with the event as EVENT_EXTRA. */
    public static void broadcastEvent(ROXEventInfo eventInfo) {
        Intent intent = new Intent(EVENT_ACTION);
        intent.setPackage(ELNOTECService.appContext.getPackageName());
        intent.putExtra(EVENT_EXTRA, eventInfo);
        ELNOTECService.appContext.sendBroadcast(intent);
    }

    @NonNull
    public static LocationSource currentLocation() {
        return new LocationSource(LocationManager.getInstance().getRoxLocation());
    }
}
