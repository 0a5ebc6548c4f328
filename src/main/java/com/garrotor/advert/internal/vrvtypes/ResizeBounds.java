package com.garrotor.advert.internal.vrvtypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bounds an ad asks for or is given, in dips: {"x", "y", "width", "height"}.
 */
public class ResizeBounds {

    private int x;
    private int y;
    private int width;
    private int height;

    public ResizeBounds() {
    }

    public ResizeBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getJson() throws JSONException {
        return new JSONObject().put("x", x).put("y", y).put("width", width).put("height", height).toString();
    }

    public void parseFromJson(String json) throws JSONException {
        JSONObject bounds = new JSONObject(json);
        x = bounds.getInt("x");
        y = bounds.getInt("y");
        width = bounds.getInt("width");
        height = bounds.getInt("height");
    }
}
