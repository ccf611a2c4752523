package com.ralnevio.common;

/**
 * What a camera fragment tells its activity.
 */
public interface CameraCallbacks {
    void onCameraOpened(boolean isCameraOpened);

    void onFrame(byte[] frame);

    boolean isFocusMoving();
}
