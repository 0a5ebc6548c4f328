/*
 * Opens and creates the SQLite database that stores requests in a single table. Column names are
 * public constants, so code that reads and writes rows uses the same strings as the schema.
 * onCreate builds the table from CREATE_TABLE. onUpgrade drops the table and builds it again, so
 * any version increase discards every stored row.
 */
package com.valsalor.dvsdk.managers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper{

    private static final String DATABASE_NAME = "requests_data_base";
    /**
     * Must be raised whenever CREATE_TABLE changes. An existing database gets a new schema only
     * through onUpgrade, which runs only when this number is higher than the stored version, and
     * that upgrade erases all rows.
     */
    private static final int DATABASE_VERSION = 6;
    public static final String REQUESTS_TABLE = "requests";

    /**
     * INTEGER PRIMARY KEY makes this column an alias for SQLite's rowid, so a row inserted without
     * it is given a new id automatically.
     */
    public static final String Id = "_Id";

    public static final String apiKeyColumn = "apiKey";

    public static final String requestUrlColumn = "requestUrl";

    public static final String webViewUrlColumn = "webViewUrl";

    public static final String mainWindowNameColumn = "mainWindowName";

    public static final String viewsFoundCountColumn = "viewsFoundCount";

    /**
     * Stored as INTEGER because SQLite has no separate boolean type; isNativeColumn is stored the
     * same way.
     */
    public static final String javaScriptEnabledColumn = "javaScriptEnabled";

    public static final String requestIdColumn = "requestId";

    public static final String adWidthColumn = "adWidth";

    public static final String adHeightColumn = "adHeight";

    public static final String measuredMillisecondsColumn = "measuredMilliseconds";

    public static final String initTimeMillisecondsColumn = "initTimeMilliseconds";

    public static final String typeColumn = "type";

    public static final String errorMessageColumn = "errorMessage";

    /**
     * Thirteen fixed INTEGER columns, buckets0 through buckets12, hold bucket values, and the
     * table has no column for a fourteenth.
     */
    public static final String bucketsColumn0 = "buckets0";

    public static final String bucketsColumn1 = "buckets1";

    public static final String bucketsColumn2 = "buckets2";

    public static final String bucketsColumn3 = "buckets3";

    public static final String bucketsColumn4 = "buckets4";

    public static final String bucketsColumn5 = "buckets5";

    public static final String bucketsColumn6 = "buckets6";

    public static final String bucketsColumn7 = "buckets7";

    public static final String bucketsColumn8 = "buckets8";

    public static final String bucketsColumn9 = "buckets9";

    public static final String bucketsColumn10 = "buckets10";

    public static final String bucketsColumn11 = "buckets11";

    public static final String bucketsColumn12 = "buckets12";

    public static final String impressionIdColumn = "impressionId";

    public static final String requestStatusColumn = "requestStatusColumn";

    public static final String longitudeColumn = "longitude";

    public static final String latitudeColumn = "latitude";

    public static final String viewIdColumn = "viewId";

    public static final String orientationColumn = "orientation";

    public static final String audioBucketColumn = "audioBucket";

    public static final String videoRequestTypeColumn = "videoRequestType";

    public static final String isNativeColumn = "isNative";

    public static final String additionalParamsColumn = "additionalParams";

    /**
     * No column has NOT NULL or a default, so every value except the key may be null and readers
     * must allow for it. The declared types are SQLite affinities, so a value of another type is
     * still accepted.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE " +
                    REQUESTS_TABLE +
                    "(" +
                    Id + " INTEGER PRIMARY KEY," +
                    apiKeyColumn + " TEXT, " +
                    requestUrlColumn + " TEXT, " +
                    webViewUrlColumn + " TEXT, " +
                    mainWindowNameColumn + " TEXT, " +
                    viewsFoundCountColumn + " INTEGER, " +
                    javaScriptEnabledColumn + " INTEGER, " +
                    requestIdColumn + " INTEGER, " +
                    adWidthColumn + " INTEGER, " +
                    adHeightColumn + " INTEGER, " +
                    measuredMillisecondsColumn + " INTEGER, " +
                    initTimeMillisecondsColumn + " INTEGER, " +
                    typeColumn + " INTEGER, " +
                    errorMessageColumn + " TEXT, " +
                    bucketsColumn0 +" INTEGER, " +
                    bucketsColumn1 +" INTEGER, " +
                    bucketsColumn2 +" INTEGER, " +
                    bucketsColumn3 +" INTEGER, " +
                    bucketsColumn4 +" INTEGER, " +
                    bucketsColumn5 +" INTEGER, " +
                    bucketsColumn6 +" INTEGER, " +
                    bucketsColumn7 +" INTEGER, " +
                    bucketsColumn8 +" INTEGER, " +
                    bucketsColumn9 +" INTEGER, " +
                    bucketsColumn10 +" INTEGER, " +
                    bucketsColumn11 +" INTEGER, " +
                    bucketsColumn12 +" INTEGER, " +
                    impressionIdColumn + " TEXT, " +
                    requestStatusColumn + " INTEGER, " +
                    longitudeColumn + " REAL, " +
                    latitudeColumn + " REAL, " +
                    viewIdColumn + " INTEGER, " +
                    orientationColumn + " INTEGER, " +
                    audioBucketColumn + " INTEGER, " +
                    videoRequestTypeColumn + " INTEGER, " +
                    isNativeColumn + " INTEGER, " +
                    additionalParamsColumn + " TEXT " +
                    ")";

    /**
     * IF EXISTS keeps the drop from failing when the table is absent.
     */
    private static final String DROP_TABLE = "DROP TABLE IF EXISTS " + REQUESTS_TABLE;

    /**
     * SQLiteOpenHelper opens or creates the file on the first getWritableDatabase or
     * getReadableDatabase call, not here. The null argument selects the default cursor factory.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created, never for an existing file.
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade, from any older version, takes this same path, discarding all stored rows
        // before the table is rebuilt.
        db.execSQL(DROP_TABLE);
        onCreate(db);
    }
}
