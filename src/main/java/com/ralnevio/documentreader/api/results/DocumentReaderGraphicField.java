/*
 * Turns one image entry from the core into a field and back, with the image bytes held in the
 * inherited container. The image arrives Base64-encoded together with its width, height and
 * format. fromJson decodes it into the container's data, and toJson re-encodes that data in the
 * same keys, so fromJson can read the output again.
 */
package com.ralnevio.documentreader.api.results;

import android.util.Base64;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONObject;

/**
 * An image the core cut out of the document (portrait, signature, the whole document...).
 */
public class DocumentReaderGraphicField extends DocumentReaderImageContainer {
    public int fieldType;
    public int light;
    public int sourceType;
    public int pageIndex;

    public static DocumentReaderGraphicField fromJson(JSONObject json) {
        if (json == null) return null;
        DocumentReaderGraphicField ret = new DocumentReaderGraphicField();
        ret.fieldType = json.optInt("fieldType");
        ret.light = json.optInt("light");
        ret.sourceType = json.optInt("sourceType");
        ret.pageIndex = json.optInt("page_idx");
        String image = json.optString("image", null);
        // The image is set only when present. A missing format defaults to png and missing sizes
        // default to 0; the sizes matter only when the format is raw, in getBitmap.
        if (image != null)
            ret.setData(Base64.decode(image, Base64.DEFAULT), json.optInt("width"), json.optInt("height"), json.optString("format", "png"));
        return ret;
    }

    public String toJson() {
        try {
            JSONObject ret = new JSONObject();
            ret.put("fieldType", fieldType);
            ret.put("light", light);
            ret.put("sourceType", sourceType);
            ret.put("page_idx", pageIndex);
            // data, width, height and format are the container's package-private fields. Without
            // an image, only the four numeric fields are written.
            if (data != null) {
                ret.put("image", Base64.encodeToString(data, Base64.NO_WRAP));
                ret.put("width", width);
                ret.put("height", height);
                ret.put("format", format);
            }
            return ret.toString();
        } catch (Exception e) {
            RegulaLog.d(e);
        }
        return null;
    }
}
