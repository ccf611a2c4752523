/*
 * Holds reader setup options shared by subclasses: one custom database source, a file path or raw
 * bytes, fixed at construction, plus a mutable delayed-load flag, license update flag and JSON
 * blacklist. Each constructor sets its source and leaves the other null.
 */
package com.ralnevio.documentreader.api.params;

import org.json.JSONObject;

public abstract class BaseDocReaderConfig {

    private final String customDbPath;
    private final byte[] customDb;
    private boolean delayedNNLoad;
    /**
     * Boxed so that null means the flag was never set; the setter takes a primitive, so once set
     * it cannot return to null.
     */
    private Boolean licenseUpdate;
    private JSONObject blackList;

    BaseDocReaderConfig(String customDbPath) {
        this.customDbPath = customDbPath;
        this.customDb = null;
    }

    BaseDocReaderConfig(byte[] customDb) {
        this.customDb = customDb;
        this.customDbPath = null;
    }

    public JSONObject getBlackList() {
        return blackList;
    }

    public byte[] getCustomDb() {
        return customDb;
    }

    public String getCustomDbPath() {
        return customDbPath;
    }

    public boolean isDelayedNNLoad() {
        return delayedNNLoad;
    }

    /**
     * Returns null when setLicenseUpdate was never called, so callers must not unbox it blindly.
     */
    public Boolean isLicenseUpdate() {
        return licenseUpdate;
    }

    /**
     * Sets the blacklist.
     *
     * @param blackList blacklist as a Json object
     */
    public void setBlackList(JSONObject blackList) {
        this.blackList = blackList;
    }

    public void setDelayedNNLoad(boolean delayedNNLoad) {
        this.delayedNNLoad = delayedNNLoad;
    }

    /**
     * Sets the license update flag.
     *
     * @param licenseUpdate license update flag
     */
    public void setLicenseUpdate(boolean licenseUpdate) {
        this.licenseUpdate = licenseUpdate;
    }
}
