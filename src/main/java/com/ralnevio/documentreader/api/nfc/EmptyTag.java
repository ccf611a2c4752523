package com.ralnevio.documentreader.api.nfc;

import java.io.IOException;

/**
 * No chip of its own: used where the chip is reached another way (through the data transceiver).
 */
public class EmptyTag implements IUniversalNfcTag {
    @Override
    public void connect() {
    }

    @Override
    public byte[] transceive(byte[] command) throws IOException {
        throw new IOException("No tag");
    }
}
