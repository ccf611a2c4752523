/*
 * Converts one decoded barcode between the core's JSON and plain fields, carrying the raw data as
 * Base64 text in the JSON.
 */
package com.ralnevio.documentreader.api.results;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One decoded barcode: its type (enums.BarcodeType), status and raw data.
 */
public class DocumentReaderBarcodeField {
    public int barcodeType;
    public int status;
    public int pageIndex;
    public byte[] data;

    static DocumentReaderBarcodeField fromJson(JSONObject json, int pageIndex) {
        if (json == null) return null;
        DocumentReaderBarcodeField ret = new DocumentReaderBarcodeField();
        ret.barcodeType = json.optInt("barcodeType");
        ret.status = json.optInt("status");
        // The entry's own page_idx wins. The page index passed in is used only when that key is
        // missing.
        ret.pageIndex = json.optInt("page_idx", pageIndex);
        String data = json.optString("data", null);
        // Missing data leaves the array null. A string that is not valid Base64 makes
        // Base64.decode throw IllegalArgumentException out of fromJson.
        if (data != null) ret.data = Base64.decode(data, Base64.DEFAULT);
        return ret;
    }

    JSONObject toJsonObject() throws JSONException {
        JSONObject ret = new JSONObject().put("barcodeType", barcodeType).put("status", status).put("page_idx", pageIndex);
        // NO_WRAP keeps the encoded data on one line, and the DEFAULT decoding in fromJson reads
        // it back.
        if (data != null) ret.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
        return ret;
    }
}
