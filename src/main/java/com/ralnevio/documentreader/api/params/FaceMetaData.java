package com.ralnevio.documentreader.api.params;

import android.graphics.Rect;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A face found in the frame, passed to the core with the image.
 */
public class FaceMetaData {
    public int ID;
    public Rect bounds;

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("ID", ID);
            if (bounds != null) {
                json.put("left", bounds.left);
                json.put("top", bounds.top);
                json.put("right", bounds.right);
                json.put("bottom", bounds.bottom);
            }
        } catch (JSONException e) {
            // keys and values are always valid
        }
        return json;
    }
}
