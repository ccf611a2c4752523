/*
 * Stand-in for the Bluetooth reader device: a callback that ignores every event, so a screen
 * overrides only the events it handles.
 */
package com.ralnevio.documentreader.api.ble;

import android.bluetooth.BluetoothDevice;

import com.ralnevio.documentreader.api.ble.callback.BleManagerCallback;

public class BleWrapperCallback implements BleManagerCallback {
    @Override public void onDeviceSearching() { }
    @Override public void onDeviceStopSearching() { }
    @Override public void onDeviceConnecting(BluetoothDevice device) { }
    @Override public void onDeviceConnected(BluetoothDevice device) { }
    @Override public void onDeviceReady() { }
    @Override public void onDeviceDisconnected(BluetoothDevice device) { }
    @Override public void onLinkLossOccurred(BluetoothDevice device) { }
    @Override public void onError(BluetoothDevice device, String message, int errorCode) { }
    @Override public void onBatteryValueReceived(int value) { }
    @Override public void onMtuChanged(int mtu) { }
    @Override public void onParametersResponse(byte[] response) { }
    @Override public void onReceivedATRResponse(byte[] response) { }
    @Override public void onReceivedAPDUResponse(byte[] response) { }
    @Override public void onCardStatusChanged(byte[] response, boolean present) { }
    @Override public void onStartFlashing() { }
    @Override public void onStartFlashingWithDelay() { }
    @Override public void onStopBeforeFinishFlashing() { }
    @Override public void onStopFlashingWithDelay() { }
}
