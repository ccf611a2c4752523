/*
 * Holds the licensing outcome of initialization, filled from the core's JSON reply. Message,
 * status, error code and logo flag come from its license object, and RFID availability comes from
 * its initialized object.
 */
package com.ralnevio.documentreader.api;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONObject;

class InitializationResponse {
    private String mMessage;
    private int mResponseCode;
    private boolean mRfidAvaliable;
    private boolean mShowLogo = false;
    private boolean mStatus = false;

    public InitializationResponse() {
        mMessage = "Not checked";
    }

    /**
     * Fields are set in order. A missing license object therefore leaves everything unchanged,
     * while a missing initialized object throws only after the license fields are updated, leaving
     * the rfid flag as it was. Absent keys fall back to Not checked, false or 0.
     */
    void fromJson(JSONObject json) {
        if (json == null)
            return;
        try {
            JSONObject licenseObject = json.getJSONObject("license");
            mMessage = licenseObject.optString("message", "Not checked");
            mShowLogo = licenseObject.optBoolean("showLogo", false);
            mStatus = licenseObject.optBoolean("status", false);
            mResponseCode = licenseObject.optInt("errorCode", 0);

            JSONObject initialized = json.getJSONObject("initialized");
            mRfidAvaliable = initialized.optBoolean("rfid", false);
        } catch (Exception e) {
            RegulaLog.d(e);
        }
    }

    public String getMessage() {
        return mMessage;
    }

    int getResponseCode() {
        return mResponseCode;
    }

    public boolean isRfidAvailable() {
        return mRfidAvaliable;
    }

    public boolean isShowLogo() {
        return mShowLogo;
    }

    public boolean isStatus() {
        return mStatus;
    }
}
