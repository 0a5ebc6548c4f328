/*
 * Callbacks for a request manager: check the bootstrap, reach a SQLite database, read pending
 * requests by integer id, send requests and report each result.
 */
package com.valsalor.dvsdk.managers;

import android.database.sqlite.SQLiteDatabase;

import com.android.volley.VolleyError;
import com.valsalor.dvsdk.requests.RequestData;

import java.util.LinkedHashMap;

public interface RequestManagerCallback {

    boolean isBootstrapExists();

    SQLiteDatabase getDatabase();

    /**
     * A LinkedHashMap iterates in the order its entries were added.
     */
    LinkedHashMap<Integer, RequestData> getPendingRequests();

    void sendRequest(RequestData requestData);

    void requestFailed(Integer requestId, VolleyError error);

    void requestSucceeded(RequestData requestData, String response);
}
