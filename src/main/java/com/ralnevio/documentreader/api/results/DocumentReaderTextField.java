package com.ralnevio.documentreader.api.results;

import android.content.Context;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.enums.LCID;
import com.ralnevio.documentreader.api.enums.eVisualFieldType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Text field data with its values from different sources
 */
@SuppressWarnings({"WeakerAccess", "unused", "FieldCanBeLocal"})
public class DocumentReaderTextField {
    public int fieldType = 0;
    public int lcid = 0;
    public List<DocumentReaderValue> values = new ArrayList<>();
    public int status = 0;

    /**
     * Method to deserialize object from json string
     *
     * @param jsonString - json string of the object
     * @return DocumentReaderTextField object from json
     */
    public static DocumentReaderTextField fromJson(String jsonString) {
        if (jsonString == null || jsonString.isEmpty()) {
            return null;
        }
        try {
            return DocumentReaderTextField.fromJson(new JSONObject(jsonString));
        } catch (Exception e) {
            RegulaLog.d(e);
        }
        return null;
    }

    /**
     * Method to deserialize object from json
     *
     * @param json - json object of the text field object
     * @return DocumentReaderTextField object from json
     */
    public static DocumentReaderTextField fromJson(JSONObject json) {
        if (json == null)
            return null;

        DocumentReaderTextField ret = new DocumentReaderTextField();
        ret.fieldType = json.optInt("fieldType");
        // Missing keys default to 0. Entries in values that are not objects, or that parse to
        // null, are skipped, so values is never null after parsing.
        ret.lcid = json.optInt("lcid", 0);
        ret.status = json.optInt("status", 0);
        JSONArray array = json.optJSONArray("values");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj != null) {
                    DocumentReaderValue val = DocumentReaderValue.fromJson(obj);
                    if (val != null) {
                        ret.values.add(val);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * A method to get genuine field name using translation model
     *
     * @param context - which is needed to get strings for translation
     * @return String name of the field
     */
    public String getFieldName(Context context) {
        return eVisualFieldType.getTranslation(context, fieldType);
    }

    /**
     * Method to get language name using translation model
     *
     * @param context - which is needed to get strings for translation
     * @return String name of the language
     */
    public String getLcidName(Context context) {
        return LCID.getTranslation(context, lcid);
    }

    /**
     * Method to get text field value from the highest priority source
     * (source type 3, then 102, then 18, then 17; other sources are ignored)
     */
    public DocumentReaderValue value() {
        // A 3 returns at once; 102 always replaces the current pick; 18 replaces it unless it is
        // 102; 17 replaces only a 17 or nothing. Among equal sources the last one wins, unlike
        // findBySource, which takes the first. Example: sources 17, 18, 17 give the 18; 18, 102,
        // 18 give the 102; an empty list gives null.
        DocumentReaderValue value = null;

        for (DocumentReaderValue e : values) {

            if (e.sourceType == 3) {
                return e;
            } else if (e.sourceType == 18) {
                if (value != null && value.sourceType == 102)
                    continue;
            } else if (e.sourceType == 17) {
                if (value != null && (value.sourceType == 102
                        || value.sourceType == 18))
                    continue;
            } else if (e.sourceType != 102) {
                continue;
            }
            value = e;
        }

        return value;
    }

    /*
     * Serialize object to JSON string
     * @return JSON string of the object
     */
    public String toJson() {
        try {
            JSONObject ret = new JSONObject();
            ret.put("fieldType", fieldType);
            ret.put("lcid", lcid);
            ret.put("status", status);
            // A null values list omits the key. Null entries and entries whose toJson is null are
            // skipped, and each entry is nested as an object.
            if (values != null) {
                JSONArray val = new JSONArray();
                for (DocumentReaderValue e : values) {
                    if (e == null)
                        continue;
                    String s = e.toJson();
                    if (s != null) {
                        val.put(new JSONObject(s));
                    }
                }
                ret.put("values", val);
            }
            return ret.toString();
        } catch (Exception e) {
            RegulaLog.d(e);
        }
        return null;
    }

}
