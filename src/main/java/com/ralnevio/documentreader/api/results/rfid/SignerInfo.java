/*
 * One signer of a security object: its issuer, signed attributes, certificate chain entries and
 * Long notification values.
 */
package com.ralnevio.documentreader.api.results.rfid;

import java.util.ArrayList;
import java.util.List;

public class SignerInfo {
    public Authority issuer;
    public List<String> signedAttributes = new ArrayList<>();
    public List<CertificateChain> certificateChain = new ArrayList<>();
    public List<Long> notifications = new ArrayList<>();
}
