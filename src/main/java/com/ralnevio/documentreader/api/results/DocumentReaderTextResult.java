package com.ralnevio.documentreader.api.results;

import com.ralnevio.common.utils.RegulaLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result text class which contains fields data and the status of the text recognition
 */
@SuppressWarnings({"WeakerAccess", "unused", "FieldCanBeLocal"})
public class DocumentReaderTextResult {
    public int status = 2;

    public List<DocumentReaderTextField> fields = new ArrayList<>();

    /**
     * Method to deserialize object from json string
     *
     * @param jsonString - json string of the object
     * @return DocumentReaderTextResult object from json
     */
    public static DocumentReaderTextResult fromJson(String jsonString) {
        if (jsonString == null || jsonString.isEmpty()) {
            return null;
        }
        try {
            return DocumentReaderTextResult.fromJson(new JSONObject(jsonString));
        } catch (Exception e) {
            RegulaLog.d(e);
        }
        return null;
    }

    /**
     * Method to deserialize DocumentReaderTextResult object from json
     *
     * @param json - json with object
     * @return DocumentReaderTextResult object from json
     */
    public static DocumentReaderTextResult fromJson(JSONObject json) {
        if (json == null)
            return null;

        DocumentReaderTextResult ret = new DocumentReaderTextResult();
        // A missing status parses as 2, the same as the field default. Fields that are not
        // objects, or that parse to null, are skipped.
        ret.status = json.optInt("status", 2);
        JSONArray array = json.optJSONArray("fields");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                DocumentReaderTextField val = DocumentReaderTextField.fromJson(array.optJSONObject(i));
                if (val != null) {
                    ret.fields.add(val);
                }
            }
        }
        return ret;
    }

    /**
     * Method to sort all text fields at text result by their type
     *
     * @param desc - flag that indicates sort order. if desc == true are sorted in descending order,
     *             otherwise - ascending order
     */
    public void sortByFieldType(boolean desc) {
        // Sorts the list in place. Collections.sort is stable, so fields of the same type keep
        // their relative order, and the first-of-type fallback in findByTypeAndLcid picks the same
        // field as before.
        Collections.sort(this.fields, new Comparator<DocumentReaderTextField>() {
            @Override
            public int compare(DocumentReaderTextField e1, DocumentReaderTextField e2) {
                // compareTo avoids the int overflow that subtracting two field types could cause.
                return desc ? Integer.valueOf(e2.fieldType).compareTo(e1.fieldType) :
                        Integer.valueOf(e1.fieldType).compareTo(e2.fieldType);
            }
        });
    }

    /**
     * Serialize DocumentReaderTextResult object to json-string
     *
     * @return String converted object
     */
    public String toJson() {
        try {
            JSONObject ret = new JSONObject();
            ret.put("status", status);
            // A null field list omits the fields key. A field whose toJson returns null is dropped
            // instead of failing the whole result.
            if (fields != null) {
                JSONArray val = new JSONArray();
                for (DocumentReaderTextField e : fields) {
                    if (e == null)
                        continue;
                    String s = e.toJson();
                    if (s != null) {
                        val.put(new JSONObject(s));
                    }
                }
                ret.put("fields", val);
            }
            return ret.toString();
        } catch (Exception e) {
            RegulaLog.d(e);
        }
        return null;
    }
}
