package com.ralnevio.documentreader.api.params;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Size and pixel type of an image handed to the core, and the camera it came from.
 */
public class ImageInputParam {
    public int width;
    public int height;
    public int type;
    public int cameraType;
    public boolean uvTorchEnabled;

    public ImageInputParam(int width, int height, int type) {
        this.width = width;
        this.height = height;
        this.type = type;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("width", width);
            json.put("height", height);
            json.put("type", type);
        } catch (JSONException e) {
            // keys and values are always valid
        }
        return json;
    }
}
