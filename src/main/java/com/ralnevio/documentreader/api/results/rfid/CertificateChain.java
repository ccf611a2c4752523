/*
 * One certificate entry: its extensions, its issuer and subject authorities, and its Long
 * notification values.
 */
package com.ralnevio.documentreader.api.results.rfid;

import java.util.ArrayList;
import java.util.List;

public class CertificateChain {
    public List<String> extensions = new ArrayList<>();
    public Authority issuer;
    public Authority subject;
    public List<Long> notifications = new ArrayList<>();
}
