/*
 * Serializes a processing request into a single JSON string without touching the network. A JSON
 * failure is logged, and whatever was built up to that point is returned.
 */
package com.ralnevio.documentreader.api.internal.params;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.params.Functionality;
import com.ralnevio.documentreader.api.params.OnlineProcessingConfig;
import com.ralnevio.documentreader.api.params.ProcessParam;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CoreProcessParams {
    private CoreProcessParams() {
    }

    /**
     * The request body for the processing service: the session tag (when given), the process
     * params and the base64 images, each with its page index.
     */
    public static String getCoreProcessParams(String tag, ProcessParam processParam, Functionality functionality,
                                              OnlineProcessingConfig config, String[] images) {
        JSONObject body = new JSONObject();
        try {
            // A null tag leaves the key out entirely rather than writing a JSON null.
            if (tag != null) {
                body.put("tag", tag);
            }
            // processParam must not be null. A NullPointerException here is not a JSONException,
            // so this catch would not handle it.
            body.put("processParam", processParam.getCoreJson());
            JSONArray list = new JSONArray();
            // images must not be null. page_idx is the array position, so two images become pages
            // 0 and 1, in that order.
            for (int i = 0; i < images.length; i++) {
                list.put(new JSONObject().put("ImageData", new JSONObject().put("image", images[i])).put("page_idx", i));
            }
            body.put("List", list);
        } catch (JSONException e) {
            RegulaLog.e(e);
        }
        return body.toString();
    }
}
