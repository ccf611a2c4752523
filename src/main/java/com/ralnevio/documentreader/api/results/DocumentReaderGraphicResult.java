/*
 * Holds the graphic fields of one result entry, read from and written to its pArrayFields array.
 */
package com.ralnevio.documentreader.api.results;

import com.ralnevio.common.utils.RegulaLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentReaderGraphicResult {
    public List<DocumentReaderGraphicField> fields = new ArrayList<>();

    public static DocumentReaderGraphicResult fromJson(JSONObject json) {
        if (json == null) return null;
        DocumentReaderGraphicResult ret = new DocumentReaderGraphicResult();
        JSONArray array = json.optJSONArray("pArrayFields");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Array items that are not objects give null and are skipped, so the list holds
                // only parsed fields.
                DocumentReaderGraphicField field = DocumentReaderGraphicField.fromJson(array.optJSONObject(i));
                if (field != null) ret.fields.add(field);
            }
        }
        return ret;
    }

    public String toJson() {
        try {
            JSONArray array = new JSONArray();
            for (DocumentReaderGraphicField field : fields) {
                // Each field serialises itself to a string, which is parsed back into an object so
                // it can be nested. A field whose toJson failed returns null and is left out,
                // instead of failing the whole result.
                String s = field.toJson();
                if (s != null) array.put(new JSONObject(s));
            }
            // Any other failure is logged and null is returned.
            return new JSONObject().put("pArrayFields", array).toString();
        } catch (Exception e) {
            RegulaLog.d(e);
        }
        return null;
    }
}
