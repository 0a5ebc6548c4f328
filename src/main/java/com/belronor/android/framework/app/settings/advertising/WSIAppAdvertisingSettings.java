package com.belronor.android.framework.app.settings.advertising;

import android.content.Context;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.advertising.targeting.AdTargeting;
import com.belronor.android.framework.utils.DestinationEndPoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The ads of each screen, in the order they are tried, and the ad targeting sources: the app's
 * res/raw/advertising.json, or the "advertising" preference that replaces it.
 */
public class WSIAppAdvertisingSettings {
    private final Context context;

    public WSIAppAdvertisingSettings(Context context) {
        this.context = context;
    }

    private JSONObject config() {
        String text = context.getSharedPreferences("WSIAppAdvertisingSettings", Context.MODE_PRIVATE).getString("advertising", null);
        try {
            if (text == null) {
                int id = context.getResources().getIdentifier("advertising", "raw", context.getPackageName());
                try (InputStream in = context.getResources().openRawResource(id)) {
                    byte[] bytes = new byte[in.available()];
                    text = new String(bytes, 0, in.read(bytes), "UTF-8");
                }
            }
            return new JSONObject(text);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("No advertising configuration", e);
        }
    }

    public List<Advertising> getAdvertising(DestinationEndPoint screen) {
        List<Advertising> ads = new ArrayList<>();
        JSONArray list = config().optJSONArray(screen.name());
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            Advertising ad = new Advertising(item.optString("provider"), item.optString("id"), item.optString("size", "w320_h50"));
            JSONObject params = item.optJSONObject("params");
            for (Iterator<String> names = params != null ? params.keys() : null; names != null && names.hasNext(); ) {
                String name = names.next();
                ad.sharedParams.adParams.put(name, params.optString(name));
            }
            ads.add(ad);
        }
        return ads;
    }

    /** The targeting sources of the "targeting" list ({"type": "Reveal", "key": API key}). */
    public Set<AdTargeting> getAdTargetingSet() {
        Set<AdTargeting> targeting = new HashSet<>();
        JSONArray list = config().optJSONArray("targeting");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            AdTargeting target = AdTargeting.AdTargetingType.getTypeFromString(item.optString("type"))
                    .createAdTarget(item.optString("key"), WSIApp.from(context));
            if (target != null) {
                targeting.add(target);
            }
        }
        return targeting;
    }
}
