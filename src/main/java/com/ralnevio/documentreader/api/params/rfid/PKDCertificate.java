package com.ralnevio.documentreader.api.params.rfid;

/**
 * A certificate for checking a document's chip; its public fields are copied to the core's own
 * certificate record.
 */
public class PKDCertificate {
}
