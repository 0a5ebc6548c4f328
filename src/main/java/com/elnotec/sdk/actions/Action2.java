/*
 * Holds one server-defined action parsed from JSON and decides whether it may fire now. parse
 * fills the fields, and tryTrigger combines the hooks canTrigger, isRegionValid and onTrigger with
 * isValidTime; toJson writes the action back out. Time gating has three parts: the validTimes
 * ranges, a frequency mute for this action, and prerequisite checks. The mute and the
 * prerequisites read last-trigger timestamps that recordTrigger stores in the default
 * SharedPreferences under the action id and that ActionPreferences reads back.
 */
package com.elnotec.sdk.actions;

import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.regions.SignalEvent;
import com.elnotec.system.logging.Logger2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Action2 implements JsonConvertible {
    String action;
    protected int frequency;
    protected String message;
    public String name;
    /**
     * parse replaces the whole set when "signal_ids" is present; otherwise it stays the empty set
     * created here.
     */
    public Set<String> signalIds = new HashSet<>();
    public String id;
    public String correlationId;
    String url;
    private String event;
    private String textColor;
    private String backgroundColor;
    private String heroImageUrl;
    private String adIconImageUrl;
    protected boolean isApp;
    protected Set<MinuteRange> prerequisites = new HashSet<>();
    public boolean muted;

    @NonNull
    public List<String> tags = new ArrayList();

    @NonNull
    protected List<DateRange> validTimes = new ArrayList();

    /**
     * The id is read here rather than in parse, so calling parse again refreshes every other field
     * but keeps the id.
     */
    public Action2(@NonNull JSONObject json) throws JSONException {
        this.id = json.optString("id");
        this.parse(json);
    }

    public final void parse(@NonNull JSONObject theJson) throws JSONException {
        // For missing keys, optString yields an empty string, optInt zero and optBoolean the given
        // default, so these fields never become null. A frequency of 0 means no frequency mute,
        // and is_app defaults to true.
        this.url = theJson.optString("url");
        this.name = theJson.optString("name");
        this.action = theJson.optString("action");
        this.event = theJson.optString("event");
        this.textColor = theJson.optString("text_color");
        this.backgroundColor = theJson.optString("background_color");
        this.heroImageUrl = theJson.optString("hero_image_url");
        this.adIconImageUrl = theJson.optString("ad_icon_image_url");
        this.frequency = theJson.optInt("frequency");
        this.message = theJson.optString("message");
        this.isApp = theJson.optBoolean("is_app", true);
        JSONObject meta = theJson.optJSONObject("meta");
        JSONArray metaTags = meta.optJSONArray("tags");
        int i;
        // Tags are appended, not cleared, so a second parse on the same object adds to the list
        // from the first.
        if (null != metaTags) {
            for(i = 0; i < metaTags.length(); ++i) {
                this.tags.add(metaTags.optString(i));
            }
        }

        JSONArray trigs = theJson.optJSONArray("signal_ids");
        Set<String> ids;
        if (trigs != null) {
            ids = new HashSet();

            for(i = 0; i < trigs.length(); ++i) {
                // Ids are stored upper-cased, so "ab12" becomes "AB12"; anything compared against
                // signalIds must use the same case.
                ids.add(trigs.getString(i).toUpperCase());
            }
            this.signalIds = ids;
        }

        JSONArray prereqs = theJson.optJSONArray("prereqs");
        // Each prerequisite becomes a MinuteRange, and prerequisitesMet later checks every one of
        // them.
        for( i = 0; i < prereqs.length(); ++i) {
            MinuteRange element = new MinuteRange(prereqs.getJSONObject(i));
            this.prerequisites.add(element);
        }

        JSONArray localJSONArray3 = theJson.optJSONArray("valid_times");
        i = 0;
        // Valid-time ranges are appended like tags, and isValidTime requires the current time to
        // fall inside every one of them.
        while (i < localJSONArray3.length()) {
            this.validTimes.add(new DateRange(localJSONArray3.getJSONObject(i)));
            i += 1;
        }
    }

    /**
     * Runs the three checks in order and stops at the first false, so isRegionValid and
     * isValidTime run only when canTrigger passes. Each passing trigger gets a fresh correlation
     * id before onTrigger runs, and toJson reports it. The result is true once the checks pass,
     * even when onTrigger returns false and completion is skipped.
     */
    public boolean tryTrigger(SignalEvent signal, Runnable completion) {
        boolean trigger = false;
        if (this.canTrigger(signal) && this.isRegionValid(signal) && this.isValidTime()) {
            this.correlationId = UUID.randomUUID().toString();
            if (this.onTrigger()) {
                completion.run();
            }

            trigger = true;
        }

        return trigger;
    }

    /**
     * In this class canTrigger, isRegionValid and onTrigger all return false, so tryTrigger
     * returns false unless they are overridden.
     */
    public boolean canTrigger(SignalEvent signalEvent) {
        return false;
    }

    public boolean isRegionValid(SignalEvent signalEvent) {
        return false;
    }

    public boolean onTrigger() {
        return false;
    }

    /**
     * Gives true only when three gates hold in order: the current time lies inside every
     * validTimes entry, the frequency mute has expired, and prerequisitesMet holds. An empty
     * validTimes list passes the first gate.
     */
    public final boolean isValidTime() {
        boolean valid = false;
        Iterator iterator = this.validTimes.iterator();


        DateRange time;

        while(true) {
            if (iterator.hasNext()) {
                boolean afterStart = true;

                boolean beforeEnd;
                time = (DateRange)iterator.next();
                // A null bound leaves that side open. Both comparisons are strict, so a start
                // equal to now does not count as started.
                if (time.startTime != null) {
                    afterStart = time.startTime.longValue() - System.currentTimeMillis() < 0L;
                }

                beforeEnd = true;
                if (time.endTime != null) {
                    beforeEnd = time.endTime.longValue() - System.currentTimeMillis() > 0L;
                }

                // This range contains now, so the loop moves on. Any range that does not contain
                // now falls through to the "not a valid time" break with valid still false.
                if (beforeEnd && afterStart) {
                    continue;
                }
            } else {
                Logger2.info("Action - " + this.message + "     current time is valid");
                // Frequency is in minutes and is multiplied as a long. Example: a last trigger at
                // 1,000,000 ms with frequency 5 gives 1,000,000 + 300,000 = 1,300,000, and the
                // action is muted before then. With no stored time the base is 0, so the mute has
                // long expired.
                long nextValidTime = ActionPreferences.getLastTriggerTime(this.id) + (long)this.frequency * 60 * 1000;
                Logger2.info("Action - " + this.message + "  trigger mute time " + (nextValidTime - System.currentTimeMillis()));
                double muteRemaining = nextValidTime - System.currentTimeMillis();
                if (muteRemaining > 0.0D) {
                    Logger2.info("Action - " + this.message + "     muted due to frequency, unmuted in " + muteRemaining / 60000.0 + " minutes");
                } else {
                    Logger2.info("Action - " + this.message + "     trigger not muted");
                    if (!this.prerequisitesMet()) {
                        Logger2.info("Action - " + this.message + "     muted due to uncompleted prereqs");
                    } else {
                        valid = true;
                    }
                }
                break;
            }

            Logger2.info("Action - " + this.message + "     not a valid time");
            break;
        }

        return valid;
    }

    /**
     * A prerequisite is met when its fired flag matches whether its range holds the minutes since
     * its id last triggered: fired needs the delta in range, and not fired needs it out of range.
     * The first unmet prerequisite returns false, and an empty set returns true.
     */
    private boolean prerequisitesMet() {
        Iterator iterator = this.prerequisites.iterator();

        MinuteRange time;
        double minutesDelta;
        do {
            if (!iterator.hasNext()) {
                return true;
            }

            time = (MinuteRange)iterator.next();
            // Converts milliseconds to minutes by way of seconds: 120,000 ms gives 120 s, times
            // 0.0166667 is about 2.0 minutes. An id that never triggered reads 0, so the delta is
            // the whole epoch time in minutes.
            minutesDelta = ((double) System.currentTimeMillis() - ActionPreferences.getLastTriggerTime(time.id)) * 0.001 * 0.0166667;
        } while((time.fired && time.isInRange(minutesDelta)) || (!time.fired && !time.isInRange(minutesDelta)));

        return false;
    }

    /**
     * Stores the current time under the action id with a synchronous commit. getLastTriggerTime
     * reads this same key for the frequency mute and for any prerequisite whose id matches.
     */
    public void recordTrigger() {
        String key = this.id;
        long currentTimeMillis = System.currentTimeMillis();
        PreferenceManager.getDefaultSharedPreferences(ELNOTECService.context).edit().putLong(key, currentTimeMillis)
                .commit();
    }

    public final boolean isAppAction() {
        return this.isApp;
    }

    /**
     * putOpt skips null values, so an open bound drops its "start" or "end" key, and a range with
     * both bounds open becomes an empty object.
     */
    private JSONArray validTimesToJson() {
        JSONArray json = new JSONArray();
        Iterator iterator = this.validTimes.iterator();

        while(iterator.hasNext()) {
            DateRange vt = (DateRange)iterator.next();

            try {
                JSONObject jsonOBJ = new JSONObject();
                jsonOBJ.putOpt("start", vt.startTime);
                jsonOBJ.putOpt("end", vt.endTime);
                json.put(jsonOBJ);
            } catch (JSONException e) {
               Logger2.info("cannot output action times json");
            }
        }

        return json;
    }

    @NonNull
    public final JSONObject toJson3() throws JSONException {
        JSONObject output = new JSONObject();
        output.putOpt("action", this.action);
        output.putOpt("event", this.event);
        output.putOpt("id", this.id);
        output.putOpt("message", this.message);
        output.putOpt("frequency", this.frequency);
        output.putOpt("url", this.url);
        output.putOpt("ad_icon_image_url", this.adIconImageUrl);
        output.putOpt("hero_image_url", this.heroImageUrl);
        output.putOpt("background_color", this.backgroundColor);
        output.putOpt("text_color", this.textColor);
        return output;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject output = this.toJson3();
            output.putOpt("name", this.name);
            output.putOpt("tags", new JSONArray(this.tags));
            output.putOpt("correlation_id", this.correlationId);
            output.putOpt("valid_times", this.validTimesToJson());
            return output;
        } catch (JSONException e) {
            Logger2.info("JSON Error making public action json");
            return new JSONObject();
        }
    }
}
