/*
 * One access-control procedure read from the chip, kept as its Long notification values.
 */
package com.ralnevio.documentreader.api.results.rfid;

import java.util.ArrayList;
import java.util.List;

public class AccessControlProcedureType {
    public List<Long> notifications = new ArrayList<>();
}
