/*
 * Runs an outgoing-request queue on the IntentService worker thread, one intent at a time.
 * Requests enter an in-memory map supplied by a static RequestManagerCallback, can be stored in
 * the "requests" SQLite table, and are dispatched by sendPendingRequests through that callback.
 * Apart from in-memory visit requests, a request goes out only once it carries an impression id,
 * taken from a successful visit request for the same view id; updateVisit spreads that id to
 * waiting requests in memory and in the table. Success deletes the request and triggers another
 * send pass; failure resets its status to NotSent so a later pass retries it.
 */
package com.valsalor.dvsdk.managers;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valsalor.dvsdk.requests.RequestData;
import com.valsalor.dvsdk.requests.RequestType;

import java.util.LinkedHashMap;

public class RequestService extends IntentService {
    /**
     * Also names the worker thread in the no-argument constructor.
     */
    private static String TAG = RequestService.class.getSimpleName();
    /**
     * Static and set through setManagerCallback; every handler dereferences it, so it must be set
     * before the first intent reaches the service.
     */
    private static RequestManagerCallback mRequestManagerCallback;
    /**
     * The four action strings are what onHandleIntent switches on.
     */
    public static final String ADD_REQUESTS_TO_QUEUE = "add_requests_to_que";
    public static final String REFRESH_PENDING_REQUESTS = "refresh_pending_requests";
    public static final String REQUEST_SENT_SUCCESSFULLY = "request_sent_successfully";
    public static final String REQUEST_SENT_FAILED = "request_sent_failed";
    /**
     * Key for the serialized RequestData in add and success intents.
     */
    public static final String EXTRA_REQUEST_DATA = "get_saved_requests_count";
    /**
     * Key for the int id in failure intents; 0, the default when the extra is absent, means no
     * request.
     */
    public static final String EXTRA_REQUEST_ID = "extra_request_id";
    private static final int MAX_PENDING_REQUESTS = 10;
    /**
     * Selects stored rows that already have an impression id and are still NotSent. Statuses are
     * stored as enum ordinals, so reordering RequestData.RequestStatus would change what stored
     * values mean.
     */
    private static final String QUERY_REQUESTS_READY_NOT_SENT = "impressionId IS NOT NULL AND requestStatusColumn = " + RequestData.RequestStatus.NotSent.ordinal();
    /**
     * Static, so impression ids learned from visits survive across intents for the life of the
     * process; only updateVisit adds entries.
     */
    private static LinkedHashMap<Integer, String> visitOfView = new LinkedHashMap<>(); // viewId -> impressionId
    /**
     * Cached row count of the table; -1 means not yet counted, and getPendingSavedRequestsCount
     * loads it on first use.
     */
    private static int mPendingSavedRequestsCount = -1;

    // allows the other parts of the library to set the manager callback
    public static void setManagerCallback(RequestManagerCallback requestManagerCallback) {
        mRequestManagerCallback = requestManagerCallback;
    }

    public RequestService(String name) {
        super(name);
    }

    /**
     * Android creates services through a public no-argument constructor, so this one must stay.
     */
    public RequestService() {
        super(TAG);
    }

    // save the pending requests into the client DB and clear the in-memory queue
    private boolean savePendingRequests() {
        boolean isStorageSuccess = true;

        Log.d(TAG, " savePendingRequests still waiting " + mPendingSavedRequestsCount);

        SQLiteDatabase database = mRequestManagerCallback.getDatabase();
        LinkedHashMap<Integer, RequestData> pendingRequests = mRequestManagerCallback.getPendingRequests();
        try {

            LinkedHashMap<Integer, RequestData> queue = pendingRequests;
            // All inserts share one transaction: endTransaction in the finally block commits only
            // if setTransactionSuccessful was reached, so an SQLException mid-loop rolls back
            // every row, leaves the in-memory map as it was and makes the method return false.
            database.beginTransaction();
            for (RequestData requestData : queue.values()) {
                final ContentValues values = new ContentValues();
                values.put("apiKey", requestData.getApiKey());
                values.put("requestUrl", requestData.getRequestUrl());
                values.put("webViewUrl", requestData.getWebViewUrl());
                values.put("mainWindowName", requestData.getMainWindowName());
                values.put("viewsFoundCount", requestData.getViewsFoundCount());
                // ContentValues stores the boolean as an integer; sendPendingRequests reads it
                // back as true only when the value is 1.
                values.put("javaScriptEnabled", requestData.isJavaScriptEnabled());
                values.put("requestId", requestData.getRequestId());
                values.put("adWidth", requestData.getAdWidth());
                values.put("adHeight", requestData.getAdHeight());
                values.put("measuredMilliseconds", requestData.getMeasuredMilliseconds());
                values.put("initTimeMilliseconds", requestData.getInitTimeMilliseconds());
                // The request type is stored as its ordinal and read back with
                // RequestType.fromInt, so the enum order must stay fixed.
                values.put("type", requestData.getRequestType().ordinal());
                values.put("errorMessage", requestData.getErrorMessage());
                long[] buckets = requestData.getBuckets();
                // A non-null buckets array must hold at least 13 entries, indexes 0 to 12; with
                // null, the bucket columns are left out of the insert.
                if (buckets != null) {
                    values.put("buckets0", requestData.getBuckets()[0]);
                    values.put("buckets1", requestData.getBuckets()[1]);
                    values.put("buckets2", requestData.getBuckets()[2]);
                    values.put("buckets3", requestData.getBuckets()[3]);
                    values.put("buckets4", requestData.getBuckets()[4]);
                    values.put("buckets5", requestData.getBuckets()[5]);
                    values.put("buckets6", requestData.getBuckets()[6]);
                    values.put("buckets7", requestData.getBuckets()[7]);
                    values.put("buckets8", requestData.getBuckets()[8]);
                    values.put("buckets9", requestData.getBuckets()[9]);
                    values.put("buckets10", requestData.getBuckets()[10]);
                    values.put("buckets11", requestData.getBuckets()[11]);
                    values.put("buckets12", requestData.getBuckets()[12]);
                }
                values.put("impressionId", requestData.getImpressionId());
                values.put("requestStatusColumn", requestData.getRequestStatus().ordinal());
                values.put("viewId", requestData.getViewId());
                values.put("longitude", requestData.getLongitude());
                values.put("latitude", requestData.getLatitude());
                values.put("orientation", requestData.getOrientation());
                values.put("audioBucket", requestData.getAudioBucket());
                // The quarter number goes to the videoRequestType column and is read back through
                // BucketsManager.BucketsType.fromInteger.
                values.put("videoRequestType", requestData.getQuarterNumber());
                values.put("isNative", requestData.isNative());
                values.put("additionalParams", requestData.getAdditionalParams());
                database.insert(
                        "requests",
                        null,
                        values);
                // Adds one to the cached table count per row.
                mPendingSavedRequestsCount++;
            }
            database.setTransactionSuccessful();
            // Cleared only after the transaction is marked successful, so the map is emptied only
            // when its rows are about to be committed.
            queue.clear();

            Log.d(TAG, " savePendingRequests still waiting in DB " + mPendingSavedRequestsCount + " in list " + queue.size());

        } catch (SQLException sqlException) {
            Log.e(TAG, " savePendingRequests error ", sqlException);
            isStorageSuccess = false;
        } finally {
            database.endTransaction();
        }

        return isStorageSuccess;
    }

    // returns the number of requests saved in the DB
    private int getPendingSavedRequestsCount() {
        // Counts once by querying every row's _Id and caching the cursor size; later calls return
        // the cached value, which the save and delete paths keep adjusted.
        if (mPendingSavedRequestsCount < 0) {
            SQLiteDatabase database = mRequestManagerCallback.getDatabase();
            Cursor cursor = null;
            try {
                cursor = database.query(
                        "requests",
                        new String[]{"_Id"},
                        null,
                        null,
                        null,
                        null,
                        null);

                mPendingSavedRequestsCount = cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        Log.d(TAG, " getPendingSavedRequestsCount " + mPendingSavedRequestsCount);
        return mPendingSavedRequestsCount;
    }

    // send the saved and pending requests through the manager callback
    private boolean sendPendingRequests() {
        // Without bootstrap data nothing is sent, neither stored rows nor in-memory requests, and
        // the method returns false; past this check it returns true.
        if (!mRequestManagerCallback.isBootstrapExists()) {
            Log.d(TAG, " sendPendingRequests no bootstrap");
            return false;
        }

        SQLiteDatabase database = mRequestManagerCallback.getDatabase();
        // Grouping by requestId yields one row per request id, so several stored rows sharing an
        // id are sent once.
        Cursor cursor = database.query(
                "requests",
                null,
                QUERY_REQUESTS_READY_NOT_SENT,
                null,
                "requestId",
                null, null, null);

        // Retrieve the data from the cursor
        while (cursor.moveToNext()) {
            // Each row becomes a fresh RequestData that goes straight to sendRequest.
            RequestData requestData = new RequestData();
            requestData.setApiKey(cursor.getString(cursor.getColumnIndex("apiKey")));
            requestData.setWebViewUrl(cursor.getString(cursor.getColumnIndex("webViewUrl")));
            requestData.setMainWindowName(cursor.getString(cursor.getColumnIndex("mainWindowName")));
            requestData.setViewsFoundCount(cursor.getInt(cursor.getColumnIndex("viewsFoundCount")));
            requestData.setJavaScriptEnabled(cursor.getInt(cursor.getColumnIndex("javaScriptEnabled")) == 1);
            requestData.setAdWidth(cursor.getInt(cursor.getColumnIndex("adWidth")));
            requestData.setAdHeight(cursor.getInt(cursor.getColumnIndex("adHeight")));
            requestData.setMeasuredMilliseconds(cursor.getInt(cursor.getColumnIndex("measuredMilliseconds")));
            requestData.setInitTimeMilliseconds(cursor.getInt(cursor.getColumnIndex("initTimeMilliseconds")));
            requestData.setRequestType(RequestType.fromInt(cursor.getInt(cursor.getColumnIndex("type"))));
            requestData.setErrorMessage(cursor.getString(cursor.getColumnIndex("errorMessage")));
            // Rebuilds the 13-entry buckets array from columns buckets0 to buckets12.
            long[] buckets = {
                    cursor.getLong(cursor.getColumnIndex("buckets0")),
                    cursor.getLong(cursor.getColumnIndex("buckets1")),
                    cursor.getLong(cursor.getColumnIndex("buckets2")),
                    cursor.getLong(cursor.getColumnIndex("buckets3")),
                    cursor.getLong(cursor.getColumnIndex("buckets4")),
                    cursor.getLong(cursor.getColumnIndex("buckets5")),
                    cursor.getLong(cursor.getColumnIndex("buckets6")),
                    cursor.getLong(cursor.getColumnIndex("buckets7")),
                    cursor.getLong(cursor.getColumnIndex("buckets8")),
                    cursor.getLong(cursor.getColumnIndex("buckets9")),
                    cursor.getLong(cursor.getColumnIndex("buckets10")),
                    cursor.getLong(cursor.getColumnIndex("buckets11")),
                    cursor.getLong(cursor.getColumnIndex("buckets12")),
            };
            requestData.setBuckets(buckets);
            requestData.setImpressionId(cursor.getString(cursor.getColumnIndex("impressionId")));
            requestData.setViewId(cursor.getInt(cursor.getColumnIndex("viewId")));
            requestData.setRequestUrl(cursor.getString(cursor.getColumnIndex("requestUrl")));
            requestData.setRequestType(RequestType.fromInt(cursor.getInt(cursor.getColumnIndex("type"))));
            requestData.setRequestId(cursor.getInt(cursor.getColumnIndex("requestId")));
            requestData.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
            requestData.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
            requestData.setOrientation(cursor.getInt(cursor.getColumnIndex("orientation")));
            requestData.setAudioBucket(cursor.getInt(cursor.getColumnIndex("audioBucket")));
            requestData.setQuarterNumber(BucketsManager.BucketsType.fromInteger(cursor.getInt(cursor.getColumnIndex("videoRequestType"))));
            requestData.setNative(cursor.getInt(cursor.getColumnIndex("isNative")) == 1);
            requestData.setAdditionalParams(cursor.getString(cursor.getColumnIndex("additionalParams")));

            mRequestManagerCallback.sendRequest(requestData);
        }

        // After the loop, every row still matching the ready filter is marked Sending, so later
        // passes skip it until a failure intent resets it to NotSent.
        ContentValues data = new ContentValues();
        data.put("requestStatusColumn", RequestData.RequestStatus.Sending.ordinal());
        database.update(
                "requests",
                data,
                QUERY_REQUESTS_READY_NOT_SENT,
                null);
        cursor.close();


        LinkedHashMap<Integer, RequestData> pendingRequests = mRequestManagerCallback.getPendingRequests();
        // Then walks the in-memory map in insertion order. A NotSent request is sent when it has
        // an impression id or is itself a visit request, and is marked Sending right after
        // sendRequest so later passes skip it.
        for (RequestData requestData : pendingRequests.values()) {
            if ((requestData.getImpressionId() != null || requestData.getRequestType() == RequestType.VisitRequest) &&
                    requestData.getRequestStatus() == RequestData.RequestStatus.NotSent) {
                mRequestManagerCallback.sendRequest(requestData);
                requestData.setRequestStatus(RequestData.RequestStatus.Sending);
            } else if (requestData.getImpressionId() == null &&
                    requestData.getRequestStatus() == RequestData.RequestStatus.NotSent) {
                // A NotSent request without an impression id borrows the one recorded for its view
                // id. Example: after a visit for view 5 succeeds with impression "abc", a waiting
                // request for view 5 gets "abc" and is sent; with no entry it stays NotSent for a
                // later pass.
                if (visitOfView.containsKey(requestData.getViewId())) {
                    requestData.setImpressionId(visitOfView.get(requestData.getViewId()));
                    mRequestManagerCallback.sendRequest(requestData);
                    requestData.setRequestStatus(RequestData.RequestStatus.Sending);
                }
            }
        }
        return true;
    }

    /**
     * Records a visit's impression id for a view: in memory only for a positive view id and a
     * non-empty id, while the table update and the visitOfView entry happen for any input. Rows
     * and requests of that view take the new id even if they already had one, and stored rows then
     * match the ready filter.
     */
    private void updateVisit(int viewId, String impressionId) {
        SQLiteDatabase database = mRequestManagerCallback.getDatabase();
        LinkedHashMap<Integer, RequestData> pendingRequests = mRequestManagerCallback.getPendingRequests();

        if (viewId > 0 && (impressionId != null && !impressionId.isEmpty())) {
            for (RequestData request : pendingRequests.values()) {
                if (request.getViewId() == viewId) {
                    request.setImpressionId(impressionId);
                }
            }
        }

        ContentValues values = new ContentValues();
        values.put("impressionId", impressionId);
        database.update(
                "requests",
                values,
                "viewId =? ",
                new String[]{String.valueOf(viewId)});
        visitOfView.put(viewId, impressionId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            SQLiteDatabase database = mRequestManagerCallback.getDatabase();
            LinkedHashMap<Integer, RequestData> pendingRequests = mRequestManagerCallback.getPendingRequests();
            String action = intent.getAction();

            Log.d(TAG, " RequestService onHandleIntent " + action);

            // An action is required, because a switch on a null String throws
            // NullPointerException; an unknown action only logs.
            switch (action) {
                case ADD_REQUESTS_TO_QUEUE:
                    RequestData requestData = (RequestData) intent.getSerializableExtra(EXTRA_REQUEST_DATA);
                    if (requestData != null) {
                        // Keyed by request id, so a request whose id is already queued replaces
                        // the earlier one; a send pass follows at once.
                        pendingRequests.put(requestData.getRequestId(), requestData);

                        sendPendingRequests();
                    }
                    break;
                case REQUEST_SENT_SUCCESSFULLY:
                    RequestData request = (RequestData) intent.getSerializableExtra(EXTRA_REQUEST_DATA);
                    if (request != null) {
                        // A successful visit request with an impression id releases the requests
                        // waiting on its view id before the send pass below.
                        if (request.getRequestType() == RequestType.VisitRequest && request.getImpressionId() != null) {
                            updateVisit(request.getViewId(), request.getImpressionId());
                        }
                        if (pendingRequests.containsKey(request.getRequestId())) {
                            pendingRequests.remove(request.getRequestId());
                        }
                        // Deletes stored rows for the id and subtracts the number actually deleted
                        // from the cached count, so a request that lived only in memory leaves the
                        // count unchanged.
                        mPendingSavedRequestsCount -= database.delete(
                                "requests",
                                "requestId =? ",
                                new String[]{String.valueOf(request.getRequestId())});

                        // Another pass sends whatever the visit just made ready.
                        sendPendingRequests();
                    }
                    break;
                case REFRESH_PENDING_REQUESTS:
                    // Runs a send pass with no other change; requests reset by a failure go out
                    // again only through a pass like this, an add or a success.
                    sendPendingRequests();
                    break;
                case REQUEST_SENT_FAILED:
                    int requestId = intent.getIntExtra(EXTRA_REQUEST_ID, 0);
                    if (requestId != 0) {
                        // A queued request is reset in memory; otherwise its stored row goes back
                        // to NotSent so the ready filter matches it again. Neither branch sends
                        // right away.
                        if (pendingRequests.containsKey(requestId)) {
                            RequestData data = pendingRequests.get(requestId);
                            data.setRequestStatus(RequestData.RequestStatus.NotSent);
                        } else {
                            ContentValues data = new ContentValues();
                            data.put("requestStatusColumn", RequestData.RequestStatus.NotSent.ordinal());
                            database.update(
                                    "requests",
                                    data,
                                    "requestId =? ",
                                    new String[]{String.valueOf(requestId)});
                        }
                    }
                    break;
            }

            Log.d(TAG, " RequestService onHandleIntent " + action + " is finished ");
        }
    }
}
