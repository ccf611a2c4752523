package com.ralnevio.documentreader.api.parser;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the text fields of a result from the core's container list, as a JSON array of
 * {fieldType, lcid, status, values: [{sourceType, value, originalValue}]} that
 * DocumentReaderTextResult reads. Two kinds of elements carry text:
 * - an element read from one source ("FieldValues": [{fieldType, lcid, value, originalValue}]);
 *   its result_type is the values' source type (3 MRZ, 17 visual zone, 18 barcode, 102 chip);
 * - the lexical analysis (result_type 15, "ListVerifiedFields": [{fieldType, lcid, status,
 *   values}]): the status of each field after the sources were compared, and values from sources
 *   not listed on their own.
 * A field is one fieldType and lcid; a source gives each field at most one value.
 */
final class DocReaderTextFieldsParser {

    static void parseExtendedValues(JSONArray list, JSONArray textFields) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject element = list.optJSONObject(i);
            JSONArray values = element == null ? null : element.optJSONArray("FieldValues");
            if (values == null) continue;
            int sourceType = element.optInt("result_type");
            for (int j = 0; j < values.length(); j++) {
                JSONObject value = values.optJSONObject(j);
                if (value == null) continue;
                String text = value.optString("value", null);
                addValue(getField(textFields, value.optInt("fieldType"), value.optInt("lcid")), sourceType,
                        text, value.optString("originalValue", text));
            }
        }
    }

    static void parseOcrLexicalAnalyze(JSONArray textFields, JSONObject element) {
        JSONArray verified = element.optJSONArray("ListVerifiedFields");
        if (verified == null) return;
        for (int i = 0; i < verified.length(); i++) {
            JSONObject item = verified.optJSONObject(i);
            if (item == null) continue;
            JSONObject field = getField(textFields, item.optInt("fieldType"), item.optInt("lcid"));
            try {
                field.put("status", item.optInt("status", field.optInt("status")));
            } catch (JSONException e) {
                RegulaLog.e(e);
            }
            JSONArray values = item.optJSONArray("values");
            for (int j = 0; values != null && j < values.length(); j++) {
                JSONObject value = values.optJSONObject(j);
                if (value == null) continue;
                String text = value.optString("value", null);
                addValue(field, value.optInt("sourceType"), text, value.optString("originalValue", text));
            }
        }
    }

    /**
     * The text result: the fields, and as its status the most severe status among them.
     */
    static JSONObject getTextFieldsJSONObject(JSONArray textFields) {
        int status = 2;
        for (int i = 0; i < textFields.length(); i++)
            status = DocReaderStatusVerifier.verifyResultStatus(textFields.optJSONObject(i).optInt("status", 2), status);
        JSONObject json = new JSONObject();
        try {
            json.put("status", status);
            json.put("fields", textFields);
        } catch (JSONException e) {
            RegulaLog.e(e);
        }
        return json;
    }

    private static JSONObject getField(JSONArray textFields, int fieldType, int lcid) {
        for (int i = 0; i < textFields.length(); i++) {
            JSONObject field = textFields.optJSONObject(i);
            if (field.optInt("fieldType") == fieldType && field.optInt("lcid") == lcid) return field;
        }
        JSONObject field = new JSONObject();
        try {
            field.put("fieldType", fieldType).put("lcid", lcid).put("status", 2).put("values", new JSONArray());
        } catch (JSONException e) {
            RegulaLog.e(e);
        }
        textFields.put(field);
        return field;
    }

    private static void addValue(JSONObject field, int sourceType, String text, String originalText) {
        JSONArray values = field.optJSONArray("values");
        for (int i = 0; i < values.length(); i++)
            if (values.optJSONObject(i).optInt("sourceType") == sourceType) return;
        try {
            values.put(new JSONObject().put("sourceType", sourceType).put("value", text).put("originalValue", originalText));
        } catch (JSONException e) {
            RegulaLog.e(e);
        }
    }
}
