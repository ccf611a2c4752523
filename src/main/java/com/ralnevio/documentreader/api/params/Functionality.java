/*
 * Holds the screen settings as private fields with public getters. Only the nested editor writes
 * them, and it offers just two setters: orientation and video capture motion control. Every other
 * field keeps the initial value shown here.
 */
package com.ralnevio.documentreader.api.params;

import java.util.List;

/**
 * How the reader's screens behave. Changed through edit(); each setter takes effect at once.
 */
public class Functionality {
    /**
     * The string settings have no initial value and are null.
     */
    private String serviceURL;
    private String btDeviceName;
    private String cameraFrame;
    private int cameraMode = 0;
    private int orientation = 0;
    private int cameraHeight = 0;
    private int cameraWidth = 0;
    private int captureMode = 0;
    private long showCaptureButtonDelayFromDetect = 5;
    private long showCaptureButtonDelayFromStart = 10;
    private boolean startDocReaderForResult = false;
    /**
     * The default factor of 1 leaves the picture unscaled.
     */
    private float zoomFactor = 1f;
    private boolean btDeviceApiPresent = false;
    private boolean cameraTorchCheckDisabled = false;
    private boolean databaseAutoupdate = false;
    private boolean displayMetaData = false;
    private boolean onlineMode = false;
    private boolean pictureOnBoundsReady = false;
    private boolean showCameraSwitchButton = false;
    private boolean showCaptureButton = false;
    private boolean showChangeFrameButton = false;
    /**
     * Unlike most flags, the close, skip-next-page and torch buttons default to shown, and
     * skipping focusing frames defaults to on.
     */
    private boolean showCloseButton = true;
    private boolean showSkipNextPageButton = true;
    private boolean showTorchButton = true;
    private boolean skipFocusingFrames = true;
    /**
     * There is no initial list, so getExcludedCamera2Models returns null rather than an empty
     * list, and callers must check for null.
     */
    private List<String> excludedCamera2Models;
    private boolean useAuthenticator = false;
    private boolean videoCaptureMotionControl = false;
    private boolean zoomEnabled = false;

    /**
     * Each call returns a new editor, but every editor writes straight into this same object
     * rather than into a copy. There is no commit step.
     */
    public FunctionalityEditor edit() {
        return new FunctionalityEditor();
    }

    /**
     * A non-static inner class, so it reaches the outer instance's fields directly. Each setter
     * returns this, which lets calls be chained.
     */
    public class FunctionalityEditor {
        public FunctionalityEditor setVideoCaptureMotionControl(boolean value) {
            videoCaptureMotionControl = value;
            return this;
        }

        /**
         * The value is stored as given, with no range check.
         */
        public FunctionalityEditor setOrientation(int value) {
            orientation = value;
            return this;
        }
    }

    public String getServiceURL() { return serviceURL; }
    public String getBtDeviceName() { return btDeviceName; }
    public String getCameraFrame() { return cameraFrame; }
    public int getCameraMode() { return cameraMode; }
    public int getOrientation() { return orientation; }
    public int getCameraHeight() { return cameraHeight; }
    public int getCameraWidth() { return cameraWidth; }
    public int getCaptureMode() { return captureMode; }
    public long getShowCaptureButtonDelayFromDetect() { return showCaptureButtonDelayFromDetect; }
    public long getShowCaptureButtonDelayFromStart() { return showCaptureButtonDelayFromStart; }
    public boolean getStartDocReaderForResult() { return startDocReaderForResult; }
    public float getZoomFactor() { return zoomFactor; }
    public boolean isBTDeviceApiPresent() { return btDeviceApiPresent; }
    public boolean isCameraTorchCheckDisabled() { return cameraTorchCheckDisabled; }
    public boolean isDatabaseAutoupdate() { return databaseAutoupdate; }
    public boolean isDisplayMetaData() { return displayMetaData; }
    public boolean isOnlineMode() { return onlineMode; }
    public boolean isPictureOnBoundsReady() { return pictureOnBoundsReady; }
    public boolean isShowCameraSwitchButton() { return showCameraSwitchButton; }
    public boolean isShowCaptureButton() { return showCaptureButton; }
    public boolean isShowChangeFrameButton() { return showChangeFrameButton; }
    public boolean isShowCloseButton() { return showCloseButton; }
    public boolean isShowSkipNextPageButton() { return showSkipNextPageButton; }
    public boolean isShowTorchButton() { return showTorchButton; }
    public boolean isSkipFocusingFrames() { return skipFocusingFrames; }
    public List<String> getExcludedCamera2Models() { return excludedCamera2Models; }
    public boolean isUseAuthenticator() { return useAuthenticator; }
    public boolean isVideoCaptureMotionControl() { return videoCaptureMotionControl; }
    public boolean isZoomEnabled() { return zoomEnabled; }
}
