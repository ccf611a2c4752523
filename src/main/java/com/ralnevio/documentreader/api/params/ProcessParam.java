/*
 * Carries processing options as public fields and turns them into the JSON object the core
 * receives. Callers fill the fields directly or through the few accessors. getCoreJson reads them
 * at call time and builds a new object on each call, so a later field change shows up only in
 * later calls.
 */
package com.ralnevio.documentreader.api.params;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the core does with each image; getCoreJson is what the core receives as processParam.
 */
public class ProcessParam {
    /**
     * These fields are public and read directly by getCoreJson. The string fields may be null.
     */
    public String scenario;
    public String dateFormat;
    public String[] doBarcodes;
    public String sessionLogFolder;
    public boolean uvTorchEnabled;
    public FaceMetaData[] faceMetaData;
    public boolean checkHologram;
    public String captureButtonScenario;
    public boolean multipageProcessing;
    public boolean doublePageSpread;
    public boolean debugSaveLogs;
    public boolean logs;
    public boolean manualCrop;

    public String getScenario() {
        return scenario;
    }

    public void setScenario(String scenario) {
        this.scenario = scenario;
    }

    public boolean isLogEnable() {
        return logs;
    }

    public boolean isManualCropAvailable() {
        return manualCrop;
    }

    /**
     * org.json removes a key whose value is put as null. An unset scenario, dateFormat,
     * sessionLogFolder or captureButtonScenario is therefore left out of the object rather than
     * sent as null.
     */
    public JSONObject getCoreJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("scenario", scenario);
            json.put("dateFormat", dateFormat);
            // doBarcodes is added only when set, as an array of its strings in order. When it is
            // null the key is absent. The boolean options are always written, false when
            // untouched.
            if (doBarcodes != null) json.put("doBarcodes", new JSONArray(doBarcodes));
            json.put("sessionLogFolder", sessionLogFolder);
            json.put("uvTorchEnabled", uvTorchEnabled);
            json.put("checkHologram", checkHologram);
            json.put("captureButtonScenario", captureButtonScenario);
            json.put("multipageProcessing", multipageProcessing);
            json.put("doublePageSpread", doublePageSpread);
            json.put("debugSaveLogs", debugSaveLogs);
            json.put("logs", logs);
            json.put("manualCrop", manualCrop);
        } catch (JSONException e) {
            // keys and values are always valid
        }
        return json;
    }
}
