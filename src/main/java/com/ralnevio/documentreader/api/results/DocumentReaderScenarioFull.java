/*
 * Parses one scenario description from a JSON string. It fills the inherited fields shown to the
 * app, plus four frame proportions for single pages and double-page spreads in each orientation.
 */
package com.ralnevio.documentreader.api.results;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONObject;

/**
 * A processing scenario as the core describes it, with the document frame's proportions.
 */
public class DocumentReaderScenarioFull extends DocumentReaderScenario {
    public double frameKWHLandscape;
    public double frameKWHPortrait;
    public double frameKWHDoublePageSpreadLandscape;
    public double frameKWHDoublePageSpreadPortrait;

    public static DocumentReaderScenarioFull fromJson(String jsonString) {
        // Null or empty input returns null without any parsing. Malformed JSON makes the
        // JSONObject constructor throw; the exception is logged and null is returned as well.
        if (jsonString == null || jsonString.isEmpty()) return null;
        try {
            JSONObject json = new JSONObject(jsonString);
            DocumentReaderScenarioFull ret = new DocumentReaderScenarioFull();
            // Missing text keys give null rather than an empty string, so callers can tell
            // "absent" from "empty".
            ret.name = json.optString("name", null);
            ret.caption = json.optString("caption", null);
            ret.description = json.optString("description", null);
            ret.uvTorch = json.optBoolean("uvTorch");
            ret.seriesProcessMode = json.optBoolean("seriesProcessMode");
            // Missing or non-numeric proportions read as 0, and missing flags read as false.
            ret.frameKWHLandscape = json.optDouble("frameKWHLandscape", 0);
            ret.frameKWHPortrait = json.optDouble("frameKWHPortrait", 0);
            ret.frameKWHDoublePageSpreadLandscape = json.optDouble("frameKWHDoublePageSpreadLandscape", 0);
            ret.frameKWHDoublePageSpreadPortrait = json.optDouble("frameKWHDoublePageSpreadPortrait", 0);
            return ret;
        } catch (Exception e) {
            RegulaLog.d(e);
        }
        return null;
    }
}
