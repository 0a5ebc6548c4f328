package com.garrotor.advert.adattribution;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The attribution database: the regions fetched from the location server (and which of them are
 * monitored), and the events waiting to be posted.
 */
final class GeofenceDatabase extends SQLiteOpenHelper {
    private static final String DB_NAME = "verve_geofences.db";
    private static final int DB_VERSION = 1;

    private static final String REGIONS = "regions";
    private static final String EVENTS = "events";

    private static GeofenceDatabase instance;

    static synchronized GeofenceDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private GeofenceDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // active: in the last fetched list; monitored: registered as a geofence or beacon region.
        db.execSQL("CREATE TABLE " + REGIONS + " (id TEXT PRIMARY KEY, name TEXT, latitude REAL, longitude REAL,"
                + " radius REAL, segment_id INTEGER, priority INTEGER, guid TEXT, major INTEGER, minor INTEGER,"
                + " rssi TEXT, active INTEGER NOT NULL DEFAULT 1, monitored INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE " + EVENTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, event TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Replaces the fetched regions; regions that are still monitored stay until the monitored set
     * changes.
     */
    synchronized void saveRegions(List<Object> regions) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(REGIONS, "monitored = 0", null);
            ContentValues inactive = new ContentValues();
            inactive.put("active", 0);
            db.update(REGIONS, inactive, null, null);
            for (Object o : regions) {
                MonitoredRegion region = (MonitoredRegion) o;
                ContentValues values = new ContentValues();
                values.put("name", region.name);
                values.put("latitude", region.latitude);
                values.put("longitude", region.longitude);
                values.put("radius", region.radius);
                values.put("segment_id", region.segmentId);
                values.put("priority", region.priority);
                if (region instanceof BeaconRegion) {
                    BeaconRegion beacon = (BeaconRegion) region;
                    values.put("guid", beacon.guid);
                    values.put("major", beacon.major);
                    values.put("minor", beacon.minor);
                    values.put("rssi", beacon.rssi);
                }
                values.put("active", 1);
                if (db.update(REGIONS, values, "id = ?", new String[]{region.id}) == 0) {
                    values.put("id", region.id);
                    db.insert(REGIONS, null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    synchronized List<MonitoredRegion> getRegions() {
        return queryRegions("active = 1");
    }

    synchronized List<MonitoredRegion> getMonitoredRegions() {
        return queryRegions("monitored = 1");
    }

    synchronized List<MonitoredRegion> getInactiveRegions() {
        return queryRegions("monitored = 0");
    }

    private List<MonitoredRegion> queryRegions(String selection) {
        List<MonitoredRegion> regions = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(REGIONS, new String[]{"id", "name", "latitude", "longitude", "radius",
                "segment_id", "priority", "guid", "major", "minor", "rssi"}, selection, null, null, null, "priority DESC, id")) {
            while (c.moveToNext()) {
                if (c.isNull(7) && c.isNull(10)) {
                    regions.add(new MonitoredRegion(c.getString(0), c.getString(1), c.getDouble(2), c.getDouble(3),
                            c.getFloat(4), c.getInt(5), c.getInt(6)));
                } else {
                    regions.add(new BeaconRegion(c.getString(0), c.getString(1), c.getString(7), c.getInt(8), c.getInt(9),
                            c.getString(10), c.getDouble(2), c.getDouble(3), c.getFloat(4), c.getInt(5), c.getInt(6)));
                }
            }
        }
        return regions;
    }

    /**
     * Marks exactly the given regions as monitored; regions neither monitored nor fetched any more
     * are dropped.
     */
    synchronized void updateMonitoredRegions(String[] regionIds) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("monitored", 0);
            db.update(REGIONS, values, null, null);
            values.put("monitored", 1);
            if (regionIds != null) {
                for (String id : regionIds) {
                    db.update(REGIONS, values, "id = ?", new String[]{id});
                }
            }
            db.delete(REGIONS, "monitored = 0 AND active = 0", null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    synchronized void saveEvents(List<GeofenceEvent> events) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (GeofenceEvent event : events) {
                ContentValues values = new ContentValues();
                values.put("event", event.toJson().toString());
                db.insert(EVENTS, null, values);
            }
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The stored events by their row id, oldest first.
     */
    synchronized LinkedHashMap<Integer, JSONObject> getPendingEvents() {
        LinkedHashMap<Integer, JSONObject> events = new LinkedHashMap<>();
        try (Cursor c = getReadableDatabase().query(EVENTS, new String[]{"_id", "event"}, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                try {
                    events.put(c.getInt(0), new JSONObject(c.getString(1)));
                } catch (JSONException ignored) {
                    // a row that is not JSON is never posted
                }
            }
        }
        return events;
    }

    synchronized void deleteEvents(Integer[] ids) {
        SQLiteDatabase db = getWritableDatabase();
        for (Integer id : ids) {
            db.delete(EVENTS, "_id = ?", new String[]{String.valueOf(id)});
        }
    }
}
