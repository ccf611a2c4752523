/*
 * Reads an element's position from the core's JSON. toJson writes the size, angle and page index
 * back as a string under the same keys.
 */
package com.ralnevio.documentreader.api.results;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONObject;

/**
 * Where the document, its MRZ or its barcode lies in the frame.
 */
public class ElementPosition {
    public int width;
    public int height;
    public double angle;
    public int pageIndex;
    public int objArea;
    public int objIntAngleDev;
    public int docFormat;

    public static ElementPosition fromJson(JSONObject json) {
        if (json == null) return null;
        ElementPosition ret = new ElementPosition();
        ret.width = json.optInt("width");
        ret.height = json.optInt("height");
        // angle defaults to 0 when it is missing or not a number.
        ret.angle = json.optDouble("angle", 0);
        ret.pageIndex = json.optInt("page_idx");
        // These keys are capitalised as the core sends them; missing ones read as 0.
        ret.objArea = json.optInt("ObjArea");
        ret.objIntAngleDev = json.optInt("ObjIntAngleDev");
        ret.docFormat = json.optInt("docFormat");
        return ret;
    }

    public String toJson() {
        try {
            JSONObject ret = new JSONObject();
            ret.put("width", width);
            ret.put("height", height);
            // org.json rejects NaN or infinite doubles with a JSONException. In that case toJson
            // logs the exception and returns null.
            ret.put("angle", angle);
            ret.put("page_idx", pageIndex);
            return ret.toString();
        } catch (Exception e) {
            RegulaLog.d(e);
        }
        return null;
    }
}
