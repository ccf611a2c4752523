/*
 * Holds what a chip reading session found, but only the overall status crosses JSON in either
 * direction. fromJson sets nothing but sessionDataStatus, and toJson writes nothing else, so the
 * access-control, application and security-object lists stay as whatever the caller put in them.
 */
package com.ralnevio.documentreader.api.results.rfid;

import com.ralnevio.common.utils.RegulaLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * What a chip reading session found. fromJson reads the session's overall status
 * (RFID_Session_Data_Status.overallStatus).
 */
public class RFIDSessionData {
    public List<AccessControlProcedureType> accessControls = new ArrayList<>();
    public List<Application> applications = new ArrayList<>();
    public List<SecurityObject> securityObjects = new ArrayList<>();
    public RFIDSessionDataStatus sessionDataStatus;

    /**
     * Returns null for a null object. Otherwise it returns a session whose status stays null when
     * RFID_Session_Data_Status is absent, so callers must null-check sessionDataStatus.
     */
    public static RFIDSessionData fromJson(JSONObject json) {
        if (json == null) return null;
        RFIDSessionData ret = new RFIDSessionData();
        JSONObject status = json.optJSONObject("RFID_Session_Data_Status");
        if (status != null) {
            ret.sessionDataStatus = new RFIDSessionDataStatus();
            // A missing overallStatus key falls back to 2, the same value RFIDSessionDataStatus
            // starts with.
            ret.sessionDataStatus.overallStatus = status.optInt("overallStatus", 2);
        }
        return ret;
    }

    /**
     * With no status the result is the empty object {}. Any exception is logged and null is
     * returned in its place.
     */
    public String toJson() {
        try {
            JSONObject ret = new JSONObject();
            if (sessionDataStatus != null)
                ret.put("RFID_Session_Data_Status", new JSONObject().put("overallStatus", sessionDataStatus.overallStatus));
            return ret.toString();
        } catch (Exception e) {
            RegulaLog.d(e);
        }
        return null;
    }
}
