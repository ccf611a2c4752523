/*
 * Converts one text field value between the core's JSON and fields. toJson writes the same three
 * keys that fromJson reads.
 */
package com.ralnevio.documentreader.api.results;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONObject;

/**
 * One value of a text field, as read from one source (sourceType: 3 MRZ, 17 visual zone,
 * 18 barcode, 102 chip).
 */
public class DocumentReaderValue {
    public int sourceType;
    public String value;
    public String originalValue;

    public static DocumentReaderValue fromJson(JSONObject json) {
        if (json == null) return null;
        DocumentReaderValue ret = new DocumentReaderValue();
        ret.sourceType = json.optInt("sourceType");
        ret.value = json.optString("value", null);
        // originalValue falls back to value. For example, {sourceType: 3, value: "ABC"} gives
        // originalValue "ABC"; with neither key present, both are null.
        ret.originalValue = json.optString("originalValue", ret.value);
        return ret;
    }

    public String toJson() {
        try {
            JSONObject ret = new JSONObject();
            ret.put("sourceType", sourceType);
            // A null value or originalValue drops its key. fromJson then reads null back, so the
            // round trip keeps the nulls.
            ret.put("value", value);
            ret.put("originalValue", originalValue);
            return ret.toString();
        } catch (Exception e) {
            RegulaLog.d(e);
        }
        return null;
    }
}
