package com.ralnevio.documentreader.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Data the reader keeps between the steps of a chip reading; dropped when the reading screen is
 * left (RfidActivity.onBackPressed).
 */
class SyncManager {
    private static SyncManager instance;
    private final Map<String, Object> data = new HashMap<>();

    static SyncManager getInstance() {
        if (instance == null) instance = new SyncManager();
        return instance;
    }

    void clearData() {
        data.clear();
    }
}
