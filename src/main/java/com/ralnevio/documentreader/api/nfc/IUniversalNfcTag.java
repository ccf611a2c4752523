package com.ralnevio.documentreader.api.nfc;

import java.io.IOException;

/**
 * A document chip the core talks to: over the phone's NFC or another reader.
 */
public interface IUniversalNfcTag {
    void connect() throws IOException;

    byte[] transceive(byte[] command) throws IOException;
}
