/*
 * Holds a chip session's overall status code, which is 2 until set.
 */
package com.ralnevio.documentreader.api.results.rfid;

public class RFIDSessionDataStatus {
    public int overallStatus = 2;
}
