/*
 * Keeps license data parsed from the license section of the initialization reply, and hands out
 * copies of the country filter so callers cannot change the stored list.
 */
package com.ralnevio.documentreader.api;

import com.ralnevio.common.utils.RegulaLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/***
 * Stores license related data
 */
public class License {
    /**
     * Stays null when the reply has no non-empty filter, and getCountryFilter then returns null
     * rather than an empty list.
     */
    private ArrayList<String> countryFilter;
    private Date expiryDate;
    private boolean isRfidAvailable;

    /**
     * A null argument throws inside the try and is only logged, so the fields keep their previous
     * values.
     */
    void fromJson(JSONObject jsonLicense) {
        try {
            // The reply gives seconds while Date takes milliseconds; for example, 86400 becomes
            // 86400000 ms, one day after the epoch.
            expiryDate = jsonLicense.has("expiryDate") ? new Date(jsonLicense.getLong("expiryDate") * 1000L) : null;

            String filter = jsonLicense.optString("countryFilter");
            if (filter != null && !filter.isEmpty()) {
                this.countryFilter = new ArrayList<>();
                // A value such as "DEU, FRA" yields the entries DEU and FRA after trimming.
                String[] countries = filter.split(",");
                for (String country : countries)
                    this.countryFilter.add(country.trim());
            }

            isRfidAvailable = jsonLicense.has("info") ? jsonLicense.optJSONObject("info").optBoolean("rfid") : false;
        } catch (Exception e) {
            RegulaLog.d(e);
        }
    }

    /**
     * @return List of countries identifiers
     */
    public List<String> getCountryFilter() {
        return countryFilter != null ? new ArrayList<>(countryFilter) : null;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public boolean isRfidAvailable() {
        return isRfidAvailable;
    }
}
