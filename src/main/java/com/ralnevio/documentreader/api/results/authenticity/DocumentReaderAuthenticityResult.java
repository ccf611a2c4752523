/*
 * Holds one result entry's authenticity checks, folds their statuses into one, and writes them
 * back under List. fromJson passes the entry's page_idx to each check as a fallback. getStatus
 * reads the current list on every call, so checks added or changed later are counted.
 */
package com.ralnevio.documentreader.api.results.authenticity;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.parser.DocReaderStatusVerifier;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentReaderAuthenticityResult {
    public List<DocumentReaderAuthenticityCheck> checks = new ArrayList<>();

    /**
     * The most severe status of all checks; 2 when there are none.
     */
    public int getStatus() {
        // Folding starts from 2, the least severe status. For example, statuses 1 and 2 fold to 1,
        // and a single 0 anywhere makes the result 0, because 0 overrides every other status.
        int status = 2;
        for (DocumentReaderAuthenticityCheck check : checks)
            status = DocReaderStatusVerifier.verifyResultStatus(check.status, status);
        return status;
    }

    public static DocumentReaderAuthenticityResult fromJson(JSONObject json) {
        if (json == null) return null;
        DocumentReaderAuthenticityResult ret = new DocumentReaderAuthenticityResult();
        JSONArray array = json.optJSONArray("List");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // For example, in an entry with page_idx 2, a check without page_idx gets page 2.
                // Items that are not objects give null and are skipped.
                DocumentReaderAuthenticityCheck check = DocumentReaderAuthenticityCheck.fromJson(array.optJSONObject(i), json.optInt("page_idx"));
                if (check != null) ret.checks.add(check);
            }
        }
        return ret;
    }

    /**
     * Any failure while building the string is logged and gives null.
     */
    public String toJson() {
        try {
            JSONArray array = new JSONArray();
            for (DocumentReaderAuthenticityCheck check : checks) array.put(check.toJsonObject());
            return new JSONObject().put("List", array).toString();
        } catch (Exception e) {
            RegulaLog.d(e);
        }
        return null;
    }
}
