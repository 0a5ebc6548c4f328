package com.garrotor.advert.internal.vrvtypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How an ad asks to be resized: {"animate": true|false}.
 */
public class ResizeAttributes {

    private boolean resizeAnimation;

    public void parseFromJson(String json) throws JSONException {
        resizeAnimation = new JSONObject(json).optBoolean("animate", false);
    }

    public boolean isResizeAnimation() {
        return resizeAnimation;
    }
}
