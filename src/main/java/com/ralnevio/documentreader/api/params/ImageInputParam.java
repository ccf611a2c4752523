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
    /** Camera frame details the capture screen adds: light, resolution (1 full picture), pixel format, sensor values, rotation and the frame crop in pixels. */
    public int lightType;
    public int resolutionType;
    public int format;
    public int sensorSensitivity;
    public double frameDuration;
    public double exposureTime;
    public int rotation;
    public int frameLeft, frameTop, frameRight, frameBottom;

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
            json.put("lightType", lightType);
            json.put("resolutionType", resolutionType);
            json.put("format", format);
            json.put("iso", sensorSensitivity);
            json.put("frameDuration", frameDuration);
            json.put("exposureTime", exposureTime);
            json.put("rotation", rotation);
            json.put("frameRect", new JSONObject().put("left", frameLeft).put("top", frameTop)
                    .put("right", frameRight).put("bottom", frameBottom));
        } catch (JSONException e) {
            // keys and values are always valid
        }
        return json;
    }
}
