/*
 * Reads capture-screen settings from the DocumentReader singleton's functionality object and
 * normalizes them. It substitutes defaults for empty or out-of-range values and combines some
 * settings with the process parameters, the scanner-mode flag or device checks. Every method reads
 * the singleton on each call, so results always follow the current settings. The online-processing
 * configuration, forced page count and processing-video recording are fixed to off values.
 */
package com.ralnevio.documentreader.api;

import android.os.Build;

import com.ralnevio.common.utils.CameraUtil;
import com.ralnevio.documentreader.api.params.OnlineProcessingConfig;
import com.ralnevio.documentreader.api.results.DocumentReaderScenarioFull;

class ProxyFunctionality {
    ProxyFunctionality() {
    }

    String getServiceURL() {
        return DocumentReader.Instance().functionality().getServiceURL();
    }

    /**
     * A null or empty device name falls back to a fixed default name.
     */
    static String getBtDeviceName() {
        String deviceName = DocumentReader.Instance().functionality().getBtDeviceName();
        if (deviceName == null || deviceName.isEmpty())
            return "Regula 0000";
        return deviceName;
    }

    /**
     * Scanner mode always gets no frame. Otherwise only none, document and max are kept, and
     * anything else, including an empty value, becomes id1. For example, "wide" with a scenario
     * whose proportions are both zero goes to id1 and then to max.
     */
    static String getCameraFrame(DocumentReaderScenarioFull scenario, boolean scannerMode) {
        if (scannerMode)
            return "none";
        String frameValue = DocumentReader.Instance().functionality().getCameraFrame();
        if (frameValue == null || frameValue.isEmpty())
            frameValue = "id1";
        else {
            switch (frameValue) {
                case "none":
                case "document":
                case "max":
                    break;
                default:
                    frameValue = "id1";
                    break;
            }
        }

        // A scenario without frame proportions falls back to the full-size frame
        if ("id1".equals(frameValue) && scenario != null && scenario.frameKWHLandscape == 0 && scenario.frameKWHPortrait == 0)
            frameValue = "max";

        return frameValue;
    }

    static int getCameraMode() {
        int cameraMode = DocumentReader.Instance().functionality().getCameraMode();
        // Settings 0 and 2 give 2 when Camera2 is supported and 1 otherwise. Any other setting,
        // such as 1 or 3, gives 1.
        if (cameraMode == 0 || DocumentReader.Instance().functionality().getCameraMode() == 2)
            cameraMode = isSupportCamera2() ? 2 : 1;
        else cameraMode = 1;
        return cameraMode;
    }

    static String getDefaultCameraFrame(DocumentReaderScenarioFull scenario, boolean scannerMode) {
        String cameraFrameValue = getCameraFrame(scenario, scannerMode);
        // Same as getCameraFrame, except that max maps back to id1, so the result is never max.
        return "max".equals(cameraFrameValue) ? "id1" : cameraFrameValue;
    }

    static int getOrientation() {
        int value = DocumentReader.Instance().functionality().getOrientation();
        // Only 0, 1 and 2 are accepted; for example, -1 or 3 becomes 0.
        return value < 0 || value > 2 ? 0 : value;
    }

    static int getPreviewHeight() {
        return DocumentReader.Instance().functionality().getCameraHeight();
    }

    static int getPreviewWidth() {
        return DocumentReader.Instance().functionality().getCameraWidth();
    }

    static long getShowCaptureButtonDelayFromDetect(boolean cameraPresent) {
        long delay = 0;
        // A delay applies only with a camera present and a capture mode other than 1 or 2. Values
        // outside 0 to 29 become 5, so 45 gives 5 while 0 stays 0.
        if (!(DocumentReader.Instance().functionality().getCaptureMode() == 2 || DocumentReader.Instance().functionality().getCaptureMode() == 1) && cameraPresent) {
            delay = DocumentReader.Instance().functionality().getShowCaptureButtonDelayFromDetect();
            if (delay < 0 || delay >= 30)
                delay = 5;
        }
        return delay;
    }

    static long getShowCaptureButtonDelayFromStart(boolean cameraPresent) {
        long delay = 0;
        // Same rule as the delay from detection, but with the range 0 to 59 and a default of 10.
        if (!(DocumentReader.Instance().functionality().getCaptureMode() == 2 || DocumentReader.Instance().functionality().getCaptureMode() == 1) && cameraPresent) {
            delay = DocumentReader.Instance().functionality().getShowCaptureButtonDelayFromStart();
            if (delay < 0 || delay >= 60)
                delay = 10;
        }
        return delay;
    }

    static boolean getStartDocReaderForResult() {
        return DocumentReader.Instance().functionality().getStartDocReaderForResult();
    }

    static float getZoomFactor() {
        return DocumentReader.Instance().functionality().getZoomFactor();
    }

    static boolean isBTDeviceApiPresent() {
        return DocumentReader.Instance().functionality().isBTDeviceApiPresent();
    }

    static boolean isCameraTorchCheckDisabled() {
        return DocumentReader.Instance().functionality().isCameraTorchCheckDisabled();
    }

    static boolean isDatabaseAutoupdate() {
        return DocumentReader.Instance().functionality().isDatabaseAutoupdate();
    }

    static boolean isDisplayMetaData() {
        return DocumentReader.Instance().functionality().isDisplayMetaData();
    }

    static boolean isOnlineMode() {
        return DocumentReader.Instance().functionality().isOnlineMode();
    }

    static boolean isPictureOnBoundsReady() {
        return DocumentReader.Instance().functionality().isPictureOnBoundsReady() && !DocumentReader.Instance().processParams().getScenario().equals("Capture") && DocumentReader.Instance().functionality().getCaptureMode() != 2;
    }

    static boolean isShowCameraSwitchButton() {
        return DocumentReader.Instance().functionality().isShowCameraSwitchButton();
    }

    /**
     * Outside scanner mode the button always shows. In scanner mode it hides when both the feature
     * flag and the authenticator are set, shows for any non-zero capture mode, and otherwise
     * follows the setting.
     */
    static boolean isShowCaptureButton(boolean feature, boolean scannerMode) {
        if (!scannerMode)
            return true;
        if (feature && isUseAuthenticator())
            return false;
        if (DocumentReader.Instance().functionality().getCaptureMode() != 0)
            return true;
        return (DocumentReader.Instance().functionality().isShowCaptureButton());
    }

    static boolean isShowChangeFrameButton() {
        return DocumentReader.Instance().functionality().isShowChangeFrameButton();
    }

    static boolean isShowCloseButton() {
        return DocumentReader.Instance().functionality().isShowCloseButton();
    }

    static boolean isShowSkipNextPageButton() {
        return DocumentReader.Instance().functionality().isShowSkipNextPageButton();
    }

    static boolean isShowTorchButton() {
        // The torch button stays hidden whenever hologram checking is on, regardless of its own
        // setting.
        return DocumentReader.Instance().functionality().isShowTorchButton() && !DocumentReader.Instance().processParams().checkHologram;
    }

    static boolean isSkipFocusingFrames() {
        return DocumentReader.Instance().functionality().isSkipFocusingFrames();
    }

    /**
     * Camera2 needs Lollipop (API 21) or later, a device model not on the excluded list (a null
     * list excludes nothing), and support as reported by CameraUtil.
     */
    private static boolean isSupportCamera2() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return false;
        boolean isExclude = DocumentReader.Instance().functionality().getExcludedCamera2Models() != null ? DocumentReader.Instance().functionality().getExcludedCamera2Models().contains(Build.MODEL) : false;
        if (isExclude)
            return false;
        return (CameraUtil.isDeviceSupportCamera2());
    }

    static boolean isUseAuthenticator() {
        return DocumentReader.Instance().functionality().isUseAuthenticator();
    }

    static boolean isVideoCaptureMotionControl() {
        return DocumentReader.Instance().functionality().isVideoCaptureMotionControl();
    }

    static boolean isZoomEnabled(boolean scannerMode) {
        // Zoom is only offered in scanner mode.
        return scannerMode && DocumentReader.Instance().functionality().isZoomEnabled();
    }

    /**
     * The older reader keeps no online-processing configuration: its online mode runs inside the
     * core (isOnlineMode), so the capture screen never uploads pictures itself and forces no
     * page count.
     */
    static OnlineProcessingConfig getOnlineProcessingConfiguration() {
        return null;
    }

    static boolean isOnlineProcessing() {
        // Because the configuration is always null, this returns false, and
        // getOnlineProcessingMode returns -1.
        return getOnlineProcessingConfiguration() != null;
    }

    static int getOnlineProcessingMode() {
        return isOnlineProcessing() ? getOnlineProcessingConfiguration().getMode() : -1;
    }

    static int getForcePagesCount() {
        return 0;
    }

    /** The older reader records no processing video. */
    static boolean doRecordProcessingVideo() {
        return false;
    }

    /** Capture mode 1: the user fits the document into the frame and presses the button first. */
    static boolean isFitDocumentIntoFrame(int captureMode) {
        return captureMode == 1;
    }

    /** Camera 2 of a WP7 device is its infrared camera. */
    static boolean isInfraredCamera(int camId) {
        return CameraUtil.isWP7Device() && camId == 2;
    }
}
