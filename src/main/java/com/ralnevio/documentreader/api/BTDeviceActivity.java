package com.ralnevio.documentreader.api;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.ralnevio.common.RegCameraFragment;
import com.ralnevio.common.http.RequestResponseData;
import com.ralnevio.common.video.Encoder;
import com.ralnevio.documentreader.api.ble.BLEWrapper;
import com.ralnevio.documentreader.api.ble.callback.BleManagerCallback;

/**
 * Base of the reader's screens that may work with the Bluetooth reader device (torch or chip
 * reader) and record the processing video: the capture screen and the chip-reading screen. It
 * decides in onCreate whether the screen may start, connects the device when the screen uses one,
 * shows the help dialog when the device is missing, and feeds camera frames to the video encoder.
 */
public abstract class BTDeviceActivity extends FragmentActivity {
    private static final String BT_DEVICE_HELP_TAG = "btDeviceHelpTag";

    /** Main-thread handler for posts from camera, recognition and device threads. */
    protected final Handler HANDLER = new Handler(Looper.getMainLooper());
    /** Set when isAllowToStartActivity refused: the screen finishes and sets nothing up. */
    protected boolean isFinishCreationActivity;
    protected RegCameraFragment cameraFragment;
    protected BLEWrapper bleManager;
    protected DialogFragment btDeviceHelpFragment;

    protected Encoder videoEncoder;
    /** Layout orientation the recording started with, -1 before one is known. */
    protected int startVideoOrientation = -1;
    protected boolean isStartRecording;
    /** Status handed to the encoder when the video is closed: 0 recorded, 1 cancelled. */
    protected int videoStatus;

    public abstract void performCustomization();

    public abstract void performRequestFromCore(RequestResponseData data, boolean isAuthenticate, String urlForAuthenticator);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isAllowToStartActivity()) {
            isFinishCreationActivity = true;
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shouldUseBleDevice()) {
            if (bleManager == null) {
                bleManager = new BLEWrapper(getApplicationContext(), false, getBleManagerCallbacks());
            }
            verifyBleState();
        }
    }

    /** Back is a cancel, as the screens' Close and skip buttons: the reader is told, then the screen finishes. */
    @Override
    public void onBackPressed() {
        DocumentReader.Instance().notifyClient(2, null);
        finish();
    }

    /** The base lets every start through; screens add their own checks. */
    protected boolean isAllowToStartActivity() {
        return true;
    }

    protected boolean shouldUseBleDevice() {
        return false;
    }

    protected BleManagerCallback getBleManagerCallbacks() {
        return null;
    }

    /** Asks to turn Bluetooth on, or looks for the device when it is not connected yet. */
    protected void verifyBleState() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            return;
        }
        if (bleManager != null && !bleManager.isConnected() && !bleManager.isSearching()) {
            bleManager.searchDevice(ProxyFunctionality.getBtDeviceName());
        }
    }

    protected boolean isSearchBTDevice() {
        return bleManager != null && bleManager.isSearching();
    }

    /** Ends this screen's use of the device; a device the screen connected itself is dropped. */
    protected void completeUsingBleDevice() {
        if (bleManager == null) {
            return;
        }
        bleManager.removeCallback(getBleManagerCallbacks());
        if (shouldUseBleDevice()) {
            bleManager.disconnect();
        }
    }

    protected void completeUsingBle() {
        completeUsingBleDevice();
    }

    protected void showBTDeviceHelpDialog() {
        HANDLER.post(() -> {
            if (isFinishing() || btDeviceHelpFragment != null && btDeviceHelpFragment.isAdded()) {
                return;
            }
            btDeviceHelpFragment = new BTDeviceHelpFragment();
            btDeviceHelpFragment.show(getSupportFragmentManager(), BT_DEVICE_HELP_TAG);
        });
    }

    /** Shows the device's battery level (0..100) as the image level of the battery icon. */
    protected void updateBatteryLevel(int value, ImageView batteryView) {
        batteryView.setVisibility(View.VISIBLE);
        batteryView.setImageLevel(value);
    }

    /** Gives the encoder the camera frame size and the start orientation. */
    protected void setupVideoEncoderSettings() {
        if (videoEncoder != null && cameraFragment != null) {
            videoEncoder.setFrameParams(cameraFragment.getFrameWidth(), cameraFragment.getFrameHeight(),
                    cameraFragment.getFrameFormat(), startVideoOrientation);
        }
    }

    protected void addFrameToEncoder(byte[] frame) {
        if (videoEncoder != null && isStartRecording) {
            videoEncoder.addFrame(frame);
        }
    }

    /** Closes the recording with videoStatus; the encoder reports the file to its completion. */
    protected void completeVideoEncoder() {
        Encoder encoder = videoEncoder;
        videoEncoder = null;
        isStartRecording = false;
        if (encoder != null) {
            encoder.finishEncode(videoStatus);
        }
    }

    public static class BTDeviceHelpFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                    .setMessage(R.string.strBtDeviceHelp)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }
}
