/*
 * Stand-in for the Bluetooth reader device (the external UV/IR torch and chip reader), which this
 * build cannot reach. A search looks for the named device and finds none: the callbacks hear
 * "searching" and then "stopped searching", the wrapper stays disconnected (state 0), never
 * flashes and reports no battery value (-1). Requests to a device that is not connected do
 * nothing.
 */
package com.ralnevio.documentreader.api.ble;

import android.content.Context;

import com.ralnevio.documentreader.api.ble.callback.BleManagerCallback;

import java.util.ArrayList;
import java.util.List;

public class BLEWrapper {
    private final List<BleManagerCallback> callbacks = new ArrayList<>();
    private boolean searching;

    public BLEWrapper(Context context, boolean rfidDevice, BleManagerCallback callback) {
        addCallback(callback);
    }

    public void addCallback(BleManagerCallback callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeCallback(BleManagerCallback callback) {
        callbacks.remove(callback);
    }

    /** Looks for the device by name; no device answers here. */
    public void searchDevice(String deviceName) {
        searching = true;
        for (BleManagerCallback callback : new ArrayList<>(callbacks)) callback.onDeviceSearching();
        searching = false;
        for (BleManagerCallback callback : new ArrayList<>(callbacks)) callback.onDeviceStopSearching();
    }

    public boolean isSearching() { return searching; }

    /** 0 disconnected, 1 connecting, 2 connected. */
    public int getConnectionState() { return 0; }

    public boolean isConnected() { return getConnectionState() == 2; }

    public int getBatteryValue() { return -1; }

    public boolean isFlashing() { return false; }

    public boolean isCommandWriting() { return false; }

    public void disconnect() { }

    public void readBatteryLevel() { }

    public void requestFlashing() { }

    public void requestFlashingFullIR() { }

    public void requestFlashingLeftIR() { }

    public void requestFlashingRightIR() { }

    public void requestTurnOffAll() { }

    public void startPolling() { }

    public void stopPolling() { }

    public void powerOn() { }

    public void powerOff() { }

    /** Sends a command to the card on the device; its answer comes to onReceivedAPDUResponse. */
    public void sendAPDU(byte[] apdu) { }
}
