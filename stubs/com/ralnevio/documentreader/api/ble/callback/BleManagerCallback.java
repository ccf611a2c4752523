/*
 * Stand-in for the Bluetooth reader device (the external torch / chip reader): the events its
 * wrapper reports to the screens that use it.
 */
package com.ralnevio.documentreader.api.ble.callback;

import android.bluetooth.BluetoothDevice;

public interface BleManagerCallback {
    void onDeviceSearching();

    void onDeviceStopSearching();

    void onDeviceConnecting(BluetoothDevice device);

    void onDeviceConnected(BluetoothDevice device);

    void onDeviceReady();

    void onDeviceDisconnected(BluetoothDevice device);

    void onLinkLossOccurred(BluetoothDevice device);

    void onError(BluetoothDevice device, String message, int errorCode);

    void onBatteryValueReceived(int value);

    void onMtuChanged(int mtu);

    void onParametersResponse(byte[] response);

    void onReceivedATRResponse(byte[] response);

    void onReceivedAPDUResponse(byte[] response);

    void onCardStatusChanged(byte[] response, boolean present);

    void onStartFlashing();

    void onStartFlashingWithDelay();

    void onStopBeforeFinishFlashing();

    void onStopFlashingWithDelay();
}
