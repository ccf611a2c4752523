/*
 * Holds image quality check settings as nullable public fields and converts them to and from JSON.
 * The expectedPass codes are stored as ints but travel in JSON as names, translated through
 * eImageQualityCheckType by two private convertExpectedPass overloads. Glare settings live in the
 * nested GlaresCheckParams and are read and written through its own fromJson and toJsonObject.
 */
package com.ralnevio.documentreader.api.params;

import androidx.annotation.NonNull;

import com.ralnevio.documentreader.api.enums.eImageQualityCheckType;
import com.ralnevio.documentreader.api.internal.utils.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess"})
public class ImageQA {

    public Boolean focusCheck;
    public Boolean moireCheck;
    public Boolean colornessCheck;
    public Boolean glaresCheck;
    public GlaresCheckParams glaresCheckParams;
    public Integer dpiThreshold;
    public Integer angleThreshold;
    public Integer documentPositionIndent;
    public int[] expectedPass;

    public ImageQA() {
    }

    @NonNull
    private static String[] convertExpectedPass(int[] expectedPass) {
        if (expectedPass != null) {
            List<String> converted = new ArrayList<>();
            for (int e : expectedPass) {
                String value = eImageQualityCheckType.valueOf(e);
                if (value != null)
                    converted.add(value);
            }
            return converted.toArray(new String[0]);
        }
        return new String[0];
    }

    // Reverse mapping: unknown names are dropped, and unlike the other overload a null input
    // returns null rather than an empty array.
    private static int[] convertExpectedPass(String[] expectedPass) {
        if (expectedPass != null) {
            List<Integer> converted = new ArrayList<>();
            for (String e : expectedPass) {
                Integer value = eImageQualityCheckType.fromValue(e);
                if (value != null)
                    converted.add(value);
            }
            int size = converted.size();
            int[] result = new int[size];
            for (int i = 0; i < size; i++) {
                result[i] = converted.get(i);
            }
            return result;
        }
        return null;
    }

    // A null src leaves every field untouched; otherwise each field is reassigned from src in
    // turn.
    public void fromJson(JSONObject src) {
        if (src == null) return;
        dpiThreshold = JsonUtil.optInteger(src, "dpiThreshold");
        angleThreshold = JsonUtil.optInteger(src, "angleThreshold");
        focusCheck = JsonUtil.optBoolean(src, "focusCheck");
        glaresCheck = JsonUtil.optBoolean(src, "glaresCheck");
        colornessCheck = JsonUtil.optBoolean(src, "colornessCheck");
        moireCheck = JsonUtil.optBoolean(src, "moireCheck");
        documentPositionIndent = JsonUtil.optInteger(src, "documentPositionIndent");
        expectedPass = convertExpectedPass(JsonUtil.optStringArray(src, "expectedPass"));
        // Created before parsing, so after any non-null src this field is non-null even when src
        // has no glaresCheckParams object; the nested fromJson then leaves its values as they
        // were.
        if (glaresCheckParams == null)
            glaresCheckParams = new GlaresCheckParams();
        glaresCheckParams.fromJson(src.optJSONObject("glaresCheckParams"));
    }

    public JSONObject toJsonObject() {
        JSONObject dst = new JSONObject();
        JsonUtil.safePutObjectValue(dst, "dpiThreshold", dpiThreshold);
        JsonUtil.safePutObjectValue(dst, "angleThreshold", angleThreshold);
        JsonUtil.safePutObjectValue(dst, "focusCheck", focusCheck);
        JsonUtil.safePutObjectValue(dst, "glaresCheck", glaresCheck);
        JsonUtil.safePutObjectValue(dst, "colornessCheck", colornessCheck);
        JsonUtil.safePutObjectValue(dst, "moireCheck", moireCheck);
        JsonUtil.safePutObjectValue(dst, "documentPositionIndent", documentPositionIndent);
        // A null expectedPass is written as an empty name array, because the converter never
        // returns null.
        JsonUtil.safePutObjectArrayValue(dst, "expectedPass", convertExpectedPass(expectedPass));
        if (glaresCheckParams != null) {
            JsonUtil.safePutObjectValue(dst, "glaresCheckParams", glaresCheckParams.toJsonObject());
        }
        return dst;
    }

    // Two Double settings for the glare check, each null until set or read from JSON.
    public static class GlaresCheckParams {
        public Double imgMarginPart;
        public Double maxGlaringPart;

        /**
         * A null src keeps the current values.
         */
        public void fromJson(JSONObject src) {
            if (src == null) return;
            imgMarginPart = JsonUtil.optDouble(src, "imgMarginPart");
            maxGlaringPart = JsonUtil.optDouble(src, "maxGlaringPart");
        }

        public JSONObject toJsonObject() {
            JSONObject dst = new JSONObject();
            JsonUtil.safePutObjectValue(dst, "imgMarginPart", imgMarginPart);
            JsonUtil.safePutObjectValue(dst, "maxGlaringPart", maxGlaringPart);
            return dst;
        }
    }

}
