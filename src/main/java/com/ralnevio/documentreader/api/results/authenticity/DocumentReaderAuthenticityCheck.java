/*
 * Converts one authenticity check between the core's JSON and fields.
 */
package com.ralnevio.documentreader.api.results.authenticity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One authenticity check and its status (0 failed, 1 passed, 2 not checked).
 */
public class DocumentReaderAuthenticityCheck {
    public int type;
    public int status = 2;
    public int pageIndex;

    static DocumentReaderAuthenticityCheck fromJson(JSONObject json, int pageIndex) {
        if (json == null) return null;
        DocumentReaderAuthenticityCheck ret = new DocumentReaderAuthenticityCheck();
        ret.type = json.optInt("type");
        // A missing status stays 2, so an unreported check neither passes nor fails the folded
        // status.
        ret.status = json.optInt("status", 2);
        // The check's own page_idx wins; the result's page index is only the fallback.
        ret.pageIndex = json.optInt("page_idx", pageIndex);
        return ret;
    }

    /**
     * page_idx is written for every check, so reading the output back keeps each check's page even
     * without an outer page index.
     */
    JSONObject toJsonObject() throws JSONException {
        return new JSONObject().put("type", type).put("status", status).put("page_idx", pageIndex);
    }
}
