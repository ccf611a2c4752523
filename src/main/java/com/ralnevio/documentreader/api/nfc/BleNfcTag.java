/*
 * Turns the device's asynchronous callbacks into a blocking request and reply. The APDU callback
 * fills a queue, and transceive sends a command and then waits on that queue.
 */
package com.ralnevio.documentreader.api.nfc;

import com.ralnevio.documentreader.api.ble.BLEWrapper;
import com.ralnevio.documentreader.api.ble.BleWrapperCallback;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A chip reached through the Bluetooth reader device: each command goes to the device as an APDU
 * and the device's APDU response is the answer. The card counts as present from the device's ATR
 * response until cardAbsent.
 */
public class BleNfcTag implements IUniversalNfcTag {
    private static final int RESPONSE_TIMEOUT_MS = 5000;
    private final BLEWrapper bleManager;
    /**
     * Filled from the device's callback thread and drained by transceive. The blocking queue hands
     * answers between the two threads.
     */
    private final BlockingQueue<byte[]> responses = new LinkedBlockingQueue<>();
    /**
     * Starts as true, so commands are sent even before any ATR has arrived. volatile makes a
     * change from a callback visible to the thread in transceive.
     */
    private volatile boolean cardPresent = true;

    public BleNfcTag(BLEWrapper bleManager) {
        this.bleManager = bleManager;
        // With a null manager no callback is registered, and every transceive fails at once.
        if (bleManager != null) bleManager.addCallback(new BleWrapperCallback() {
            @Override
            public void onReceivedATRResponse(byte[] response) {
                cardPresent = true;
            }

            @Override
            public void onReceivedAPDUResponse(byte[] response) {
                responses.offer(response);
            }
        });
    }

    public BLEWrapper getBleManager() {
        return bleManager;
    }

    public void cardAbsent() {
        cardPresent = false;
    }

    @Override
    public void connect() {
    }

    @Override
    public byte[] transceive(byte[] command) throws IOException {
        if (bleManager == null || !cardPresent) throw new IOException("No card on the reader device");
        // Clearing first drops any late answer left from an earlier command, so it is not returned
        // as the answer to this one.
        responses.clear();
        bleManager.sendAPDU(command);
        try {
            // Waits at most 5000 ms. On a timeout poll gives null, which becomes an IOException.
            byte[] response = responses.poll(RESPONSE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (response == null) throw new IOException("The reader device did not answer");
            return response;
        } catch (InterruptedException e) {
            // An interruption is wrapped as an IOException, the only checked exception the
            // interface allows.
            throw new IOException(e);
        }
    }
}
