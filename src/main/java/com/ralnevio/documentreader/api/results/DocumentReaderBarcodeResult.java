/*
 * Collects the barcode fields of one result entry and writes them back in the same "fields"
 * layout. fromJson passes the entry's page_idx down to each field as a fallback. toJson writes
 * each field's own page_idx, so a round trip keeps every field's page.
 */
package com.ralnevio.documentreader.api.results;

import com.ralnevio.common.utils.RegulaLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentReaderBarcodeResult {
    public List<DocumentReaderBarcodeField> fields = new ArrayList<>();

    public static DocumentReaderBarcodeResult fromJson(JSONObject json) {
        if (json == null) return null;
        DocumentReaderBarcodeResult ret = new DocumentReaderBarcodeResult();
        JSONArray array = json.optJSONArray("fields");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // For example, in an entry with page_idx 1, a field without page_idx gets page 1,
                // while a field with page_idx 0 keeps 0. Array items that are not objects give
                // null and are skipped.
                DocumentReaderBarcodeField field = DocumentReaderBarcodeField.fromJson(array.optJSONObject(i), json.optInt("page_idx"));
                if (field != null) ret.fields.add(field);
            }
        }
        return ret;
    }

    /**
     * Returns a string rather than a JSONObject. Any failure while building it is logged, and null
     * is returned.
     */
    public String toJson() {
        try {
            JSONArray array = new JSONArray();
            for (DocumentReaderBarcodeField field : fields) array.put(field.toJsonObject());
            return new JSONObject().put("fields", array).toString();
        } catch (Exception e) {
            RegulaLog.d(e);
        }
        return null;
    }
}
