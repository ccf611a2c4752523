/*
 * Reads the recognised document type from the core's JSON keys (DocumentName, ID, page_idx,
 * dFormat). toJson writes the name, ID and page index back as a JSON string.
 */
package com.ralnevio.documentreader.api.results;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONObject;

/**
 * The kind of document the core recognised on a page.
 */
public class DocumentReaderDocumentType {
    public String name;
    public int documentID;
    public int pageIndex;
    public int dFormat;

    public static DocumentReaderDocumentType fromJson(JSONObject json) {
        if (json == null) return null;
        DocumentReaderDocumentType ret = new DocumentReaderDocumentType();
        // A missing DocumentName gives null, and missing numbers give 0.
        ret.name = json.optString("DocumentName", null);
        ret.documentID = json.optInt("ID");
        ret.pageIndex = json.optInt("page_idx");
        ret.dFormat = json.optInt("dFormat");
        return ret;
    }

    /**
     * A null name drops the DocumentName key, because org.json removes keys put with null. Any
     * failure is logged and gives null.
     */
    public String toJson() {
        try {
            JSONObject ret = new JSONObject();
            ret.put("DocumentName", name);
            ret.put("ID", documentID);
            ret.put("page_idx", pageIndex);
            return ret.toString();
        } catch (Exception e) {
            RegulaLog.d(e);
        }
        return null;
    }
}
