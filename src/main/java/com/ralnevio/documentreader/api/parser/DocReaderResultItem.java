/*
 * Holds the three integer header values that each container entry in a result list carries, and
 * converts them to and from a JSON object, logging and returning null on any failure.
 */
package com.ralnevio.documentreader.api.parser;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONObject;

class DocReaderResultItem {
    int resultType;
    int lightType;
    int pageIdx;

    /**
     * A null or empty string returns null without logging, while malformed JSON is logged and also
     * returns null, so callers cannot tell the two apart.
     */
    public static DocReaderResultItem fromJson(String json) {
        if (json != null && !json.isEmpty()) {
            try {
                return fromJson(new JSONObject(json));
            } catch (Exception ex) {
                RegulaLog.d(ex);
            }
        }
        return null;
    }

    public static DocReaderResultItem fromJson(JSONObject json) {
        if (json != null) {
            try {
                DocReaderResultItem res = new DocReaderResultItem();
                // optInt turns a missing or non-numeric key into 0, so an entry without
                // result_type gets type 0, which the results parser's switch ignores.
                res.resultType = json.optInt("result_type");
                res.lightType = json.optInt("light");
                res.pageIdx = json.optInt("page_idx");
                return res;
            } catch (Exception ex) {
                RegulaLog.d(ex);
            }
        }

        return null;
    }

    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("result_type", resultType);
            json.put("light", lightType);
            json.put("page_idx", pageIdx);
            return json.toString();
        } catch (Exception ex) {
            RegulaLog.d(ex);
        }

        return null;
    }
}
