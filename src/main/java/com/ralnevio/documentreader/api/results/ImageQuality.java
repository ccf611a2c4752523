package com.ralnevio.documentreader.api.results;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One image quality check: its type, the feature it looked at and its result (0 failed, 1 passed,
 * 2 not checked).
 */
public class ImageQuality {
    public int type;
    public int result = 2;
    public int featureType;

    public static ImageQuality fromJson(JSONObject json) {
        if (json == null) return null;
        ImageQuality ret = new ImageQuality();
        ret.type = json.optInt("type");
        ret.result = json.optInt("result", 2);
        ret.featureType = json.optInt("featureType");
        return ret;
    }

    JSONObject toJsonObject() throws JSONException {
        return new JSONObject().put("type", type).put("result", result).put("featureType", featureType);
    }
}
