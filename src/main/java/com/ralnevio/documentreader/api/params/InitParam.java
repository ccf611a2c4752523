package com.ralnevio.documentreader.api.params;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The folders the core keeps its database and resources in.
 */
public class InitParam {
    private final String storagePath;
    private final String applicationPath;

    public InitParam(String storagePath, String applicationPath) {
        this.storagePath = storagePath;
        this.applicationPath = applicationPath;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("storagePath", storagePath);
            json.put("applicationPath", applicationPath);
        } catch (JSONException e) {
            // keys and values are always valid
        }
        return json;
    }
}
