package com.elnotec.sdk.actions;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A date range with optional start and end times.
 */
public final class DateRange {
    /**
     * Null means the range has no lower bound.
     */
    @Nullable
    Long startTime;
    @Nullable
    Long endTime;

    public DateRange(@NonNull JSONObject jsonObject) throws JSONException {
        try {
            // A missing or empty "s" or "e" leaves that end unbounded instead of failing.
            if (!jsonObject.optString("s").equals("")) {
                startTime = parseDate(jsonObject.getString("s"));
            } else {
                startTime = null;
            }
            if (!jsonObject.optString("e").equals("")) {
                endTime = parseDate(jsonObject.getString("e"));
            } else {
                endTime = null;
            }
        } catch (ParseException e) {
            // Parse errors are rethrown as JSONException so callers only have to handle one
            // exception type.
            throw new JSONException("Couldn't parse valid time date");
        }
    }

    /**
     * Parse a ROX formatted date string to epoch milliseconds
     *
     * @param date date param in yyyy-MM-dd'T'HH:mm:ss.SSS'Z' format
     * @return milliseconds since epoch
     * @throws ParseException if the string doesn't match the format
     */
    private static long parseDate(String date) throws ParseException {
        // The literal 'Z' is matched but not applied, so the formatter's zone is set to UTC
        // explicitly. A new formatter is created per call because SimpleDateFormat is not
        // thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.parse(date).getTime();
    }
}
