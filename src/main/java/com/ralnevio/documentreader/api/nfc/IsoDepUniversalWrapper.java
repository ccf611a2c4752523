/*
 * Adapts Android's IsoDep to the tag interface and forwards each command unchanged.
 */
package com.ralnevio.documentreader.api.nfc;

import android.nfc.tech.IsoDep;

import java.io.IOException;

/**
 * A chip reached over the phone's NFC.
 */
public class IsoDepUniversalWrapper implements IUniversalNfcTag {
    private final IsoDep isoDep;

    public IsoDepUniversalWrapper(IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    @Override
    public void connect() throws IOException {
        // Connects only when not yet connected, so a second call to connect does not attempt
        // another connection.
        if (!isoDep.isConnected()) isoDep.connect();
    }

    @Override
    public byte[] transceive(byte[] command) throws IOException {
        return isoDep.transceive(command);
    }
}
