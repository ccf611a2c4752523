/*
 * Groups the image quality checks read from a result entry's List array and writes them back under
 * the same key.
 */
package com.ralnevio.documentreader.api.results;

import com.ralnevio.common.utils.RegulaLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageQualityGroup {
    public List<ImageQuality> imageQualityList = new ArrayList<>();

    public static ImageQualityGroup fromJson(JSONObject json) {
        if (json == null) return null;
        ImageQualityGroup ret = new ImageQualityGroup();
        JSONArray array = json.optJSONArray("List");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Each check's result defaults to 2 when missing. Array items that are not objects
                // are skipped.
                ImageQuality quality = ImageQuality.fromJson(array.optJSONObject(i));
                if (quality != null) ret.imageQualityList.add(quality);
            }
        }
        return ret;
    }

    public String toJson() {
        try {
            JSONArray array = new JSONArray();
            // toJsonObject can throw a JSONException, which is caught below; the whole group then
            // gives null rather than a partial list.
            for (ImageQuality quality : imageQualityList) array.put(quality.toJsonObject());
            return new JSONObject().put("List", array).toString();
        } catch (Exception e) {
            RegulaLog.d(e);
        }
        return null;
    }
}
