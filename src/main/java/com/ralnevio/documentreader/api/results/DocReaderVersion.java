package com.ralnevio.documentreader.api.results;

import org.json.JSONObject;

/**
 * Versions of the core and of its document database, from the init reply's coreInfo.
 */
public class DocReaderVersion {
    public String core;
    public String coreMode;
    public String database;

    public static DocReaderVersion fromJson(JSONObject json) {
        if (json == null) return null;
        DocReaderVersion ret = new DocReaderVersion();
        ret.core = json.optString("version", null);
        ret.coreMode = json.optString("mode", null);
        ret.database = json.optString("database", null);
        return ret;
    }
}
