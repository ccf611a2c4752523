/*
 * Runs the document-capture camera screen. Preview frames arrive in onFrame, are wrapped by
 * generateImageData, and are handed to DocumentReader for recognition. Each result comes back
 * through onCompleted, which updates the on-screen hints and then keeps scanning, moves to the
 * next page or finishes through handleCompletion. mCurrentProcessingStatus steers this loop, and
 * the FrameProcessor flags keep at most one frame in recognition at a time while the newest frame
 * waits in mLastReceivedFrame. With a BLE torch, the callback object and onFrame work together to
 * collect a set of differently lit frames, which recognizeSerialImages submits as one request. The
 * overlay RglFragmentUi is rebuilt on every orientation change, so UI work waits for isUiReady,
 * which onUiReady sets.
 */
package com.ralnevio.documentreader.api;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;

import com.ralnevio.common.Camera2Fragment;
import com.ralnevio.common.CameraCallbacks;
import com.ralnevio.common.CameraFragment;
import com.ralnevio.common.RegCameraFragment;
import com.ralnevio.common.enums.LayoutOrientation;
import com.ralnevio.common.http.RequestResponseData;
import com.ralnevio.common.utils.CameraUtil;
import com.ralnevio.common.utils.CameraZoomUtil;
import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.common.video.Encoder;
import com.ralnevio.common.video.VideoEncoder;
import com.ralnevio.documentreader.api.ble.BleWrapperCallback;
import com.ralnevio.documentreader.api.ble.callback.BleManagerCallback;
import com.ralnevio.documentreader.api.completions.IDocumentReaderCompletion;
import com.ralnevio.documentreader.api.completions.IVideoEncoderCompletion;
import com.ralnevio.documentreader.api.enums.eVisualFieldType;
import com.ralnevio.documentreader.api.errors.DocumentReaderException;
import com.ralnevio.documentreader.api.internal.core.CoreDetailedScenario;
import com.ralnevio.documentreader.api.internal.core.CoreScenarioUtil;
import com.ralnevio.documentreader.api.internal.helpers.DocumentReaderHelper;
import com.ralnevio.documentreader.api.helpers.DocumentReaderValidator;
import com.ralnevio.documentreader.api.internal.params.CoreProcessParams;
import com.ralnevio.documentreader.api.params.FaceMetaData;
import com.ralnevio.documentreader.api.params.ImageInputParam;
import com.ralnevio.documentreader.api.internal.service.NetworkService;
import com.ralnevio.documentreader.api.internal.utils.Common;
import com.ralnevio.documentreader.api.internal.utils.RegFaceDetector;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;
import com.ralnevio.documentreader.api.results.DocumentReaderTextField;
import com.ralnevio.documentreader.api.results.DocumentReaderTextResult;
import com.ralnevio.documentreader.api.results.DocumentReaderValue;
import com.ralnevio.documentreader.api.results.ElementPosition;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class acts as a generic camera interface and contains several flows to handle different functionalities
 */
public class CaptureActivity3 extends BTDeviceActivity implements
        CameraCallbacks,
        RglFragmentUi.UICallbacks,
        SensorEventListener,
        IDocumentReaderCompletion {
    private static final String UI_FRAGMENT_TAG = "uiFragmentTag";
    /**
     * Lets onCreate find the camera fragment that survived an activity re-creation, so a second
     * one is never added to the same container.
     */
    private static final String FRAGMENT_TAG = "cameraFragmentTag";
    /**
     * Minimum objArea accepted by onCompleted; a found document with a smaller area gets the
     * "document too small" hint instead of passing silently.
     */
    private static final int OBJ_AREA_MIN = 50;
    /**
     * Maximum objIntAngleDev accepted by onCompleted. The tilt check runs before the area check,
     * so a document that is both tilted and small only gets the tilt hint.
     */
    private static final int OBJ_ANGLE_MAX = 5;

    /**
     * Limit for the movement score in onSensorChanged. The score is the change in summed linear
     * acceleration, divided by the elapsed milliseconds and multiplied by 10000. For example, a
     * change of 1.0 over 50 ms scores 200 and marks the device as moving.
     */
    private static final int SHAKE_THRESHOLD = 150; // Sensitivity
    private static final int SCREEN_CLEAR_DELAY = 1000;
    /**
     * onFrame drops this many frames after every camera open, because onCameraOpened resets
     * mSkippedFrames to 0. With 3, frames 0, 1 and 2 are discarded and the fourth is the first one
     * stored.
     */
    private static final int SKIP_FRAMES_THRESHOLD = 3;

    /**
     * Base64 pictures collected in online processing mode 0. Entries are appended under lockSkip,
     * and the whole list is sent once its size reaches ProxyFunctionality.getForcePagesCount() or
     * the skip button is pressed.
     */
    protected ArrayList<String> onlineProcessingImages;

    /**
     * Replaced by a new instance in replaceUiFragment on each orientation change. Calls made from
     * background or delayed code therefore check isUiReady or null before touching it.
     */
    private RglFragmentUi uiFragment;

    /**
     * Set once in onCreate from the default scenario. Its faceExt, multiPageOff, frameOrientation,
     * uvTorch and seriesProcessMode fields switch face metadata, multipage handling, orientation
     * locking, torch use and the capture-button timing.
     */
    private CoreDetailedScenario selectedScenario;

    private RelativeLayout mCameraUi;
    private RelativeLayout mOverlayUIRoot;

    /**
     * Name of the camera frame drawn by the UI. "max" and "none" are the only values compared
     * here: "none" turns off frame-position cropping and hides the change-frame button, and
     * changeFrameBtnClick toggles between "max" and the scenario default.
     */
    private String mCropFrame;
    /**
     * Read from the scenario in onCreate. A value of 1 makes the first capture-button press only
     * reset it to 0. A value of 2 combined with a ready BLE torch turns the capture button into
     * the trigger for manual White+UV capture.
     */
    private int captureMode;
    /**
     * While true, setMessageText drops all main-status writes, so the custom status text set in
     * performCustomization stays on screen.
     */
    private boolean isCustomStatus;
    /**
     * Same lock as isCustomStatus, but for the result-status line written with isMainStatus false.
     */
    private boolean isCustomResultStatus;

    private OrientationEventListener orientationEventListener;
    /**
     * Layout orientation code 0, 1 or 2, and -1 before onResume or orientationChanged assigns one.
     * It feeds LayoutOrientation.getDegreeValue in the rotation math, the tap-to-focus mapping and
     * the frame-rectangle swap.
     */
    private int mCurrentOrientation = -1;
    /**
     * State of the scanning loop, read by onFrame and overwritten by each onCompleted action. 1 is
     * plain frame-by-frame recognition, 102 collects the torch image set, 103 collects infrared
     * frames, 4 ends with an error, and 0 makes onFrame ignore all further frames.
     */
    private int mCurrentProcessingStatus = 1;
    /**
     * Last angle that orientationChanged accepted. -1 marks that no angle has been accepted yet,
     * which makes the first change apply without the 15-degree check.
     */
    private int mPrevRotationAngle = -1;
    /**
     * Index into results.documentPosition and getQualityResult for the page being scanned.
     * showNextPageAnimation increments it for each new page.
     */
    private int mCurrentDocPageIdx = 0;
    /**
     * Set by onResume for forced landscape, so that the first orientationChanged call rebuilds the
     * UI even when the computed orientation equals the current one.
     */
    private boolean mForceUpdateWhenLandscape;
    /**
     * Becomes true in onCameraOpened. onUiReady only sizes the preview and draws the frame once
     * this is set, and orientationChanged only starts the encoder when it is set.
     */
    private boolean mIsCameraOpened;
    private boolean mIsHelpAnimationShowed;
    private boolean animationShowing;
    private boolean isCheckingHologram;
    /**
     * Number of cameras reported by Camera.getNumberOfCameras. cameraSwapBtnClick wraps around at
     * this count, and the swap button is hidden when it is 1 or less.
     */
    private int camCount;

    /**
     * Timestamp and per-axis values of the last accepted linear-acceleration sample, used as the
     * baseline for the next movement score.
     */
    private long lastUpdate = 0;
    private float last_x, last_y, last_z;
    private SensorManager mSensorManager;
    /**
     * Used only to get one reading when the orientation listener is enabled in onResume;
     * onSensorChanged unregisters it after the first event.
     */
    private Sensor mRawAccelerometer;
    /**
     * Only requested when video-capture motion control is on. While it is null, no movement
     * detection runs and mIsDeviceMoving stays false.
     */
    private Sensor mSensorAccelerometer;
    private Sensor mLightSensor;

    /**
     * Written by onSensorChanged under mutex. While it is true and frame validation is on, onFrame
     * ignores incoming frames.
     */
    private boolean mIsDeviceMoving;

    /**
     * Holds the state shared by the camera thread, recognition executors, BLE callbacks and UI
     * handler: the stored frames, the torch image set and the flags that keep a single recognition
     * in flight.
     */
    private final FrameProcessor frameProcessor = new FrameProcessor();
    /**
     * Static, so every instance of this activity shares one lock. It guards frame hand-off, the
     * status value, the UI-fragment swap and the animation flag.
     */
    private final static Object mutex = new Object();
    /**
     * True while cameraConfigLocker has locked exposure and focus for flashing. A BLE disconnect
     * or the first stored torch image unlocks the settings again and clears it.
     */
    private boolean isCameraSettingsLocked = false;
    private boolean isUiReady;
    /**
     * Set in onDestroy so that onCompleted drops recognition results that arrive after the
     * activity is gone.
     */
    private boolean isActivityDestroyed = false;
    /**
     * Cleared by the close button, so a network response that arrives later is ignored instead of
     * finishing the activity a second time.
     */
    private boolean isRequestInProcess;
    /**
     * Reset on each camera switch; onCameraOpened and the first infrared frame log the time
     * elapsed since then.
     */
    private long startCameraSwitchTime = System.currentTimeMillis();
    /**
     * Milliseconds from the flash request to the second infrared frame. onCompleted copies it into
     * results.irElapsedTime when the status is 103.
     */
    private long irElapsedTime = 0;
    /**
     * Guards onlineProcessingImages between the background add in processPictureTakenOnlineMode
     * and the background send in skipPageBtnClick.
     */
    private final Object lockSkip = new Object();
    /**
     * Remembered across UI rebuilds, so onUiReady restores the button state and
     * setUpHandlerForShowCaptureButton schedules the reveal only once.
     */
    private boolean mIsCaptureBtnVisible;
    /**
     * Visibility values for the result-status and main-status lines, computed in
     * performCustomization. setMessageText reapplies them on every write, because a write also
     * makes a hidden line visible.
     */
    private int mMessageTextStatusVisibility;
    private int mMainTextStatusVisibility;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Set when a flash is requested and cleared in onStopFlashingWithDelay, so
     * startUVWhiteImageProcess never issues a second request during one flashing cycle.
     */
    private boolean isRequestBleFlashing;

    /**
     * Created lazily by getFaceMetadata. It is released in onPause and onCameraOpened failure and
     * destroyed in onDestroy.
     */
    private RegFaceDetector faceDetector;
    /**
     * Once the skip-page button has been shown, onUiReady shows it again after each UI rebuild.
     */
    private boolean showSkipBtn;

    /**
     * Results of the last finished page. The skip and close buttons publish them as the final
     * documentReaderResults.
     */
    private DocumentReaderResults lastPageResults;
    private NetworkService networkService;
    /**
     * Start time of the torch capture, used for the elapsed-time fields and for irElapsedTime.
     */
    private long startFullAuthTime;

    /**
     * Scenario the caller set before onCreate swapped in "Locate". It is restored when a full
     * picture is taken and when the activity finishes.
     */
    private String savedScenario;
    /**
     * Request for the next-page flip animation. showNextPageAnimation consumes it, and onUiReady
     * calls that method again, so a request raised before a camera switch is shown once the new UI
     * is ready.
     */
    private boolean mIsShowNextPageAnimation;
    /**
     * When true, onFrame drops frames while the camera focus is moving and frame validation is on.
     * It is turned on for the hologram check and reset from ProxyFunctionality afterwards.
     */
    private boolean mIsSkipFocusingFrames;

    private final GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap becomes a focus request at that point on the overlay.
            onTapToFocus(e.getX(), e.getY());
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }
    };

    private final ScaleGestureDetector.SimpleOnScaleGestureListener onScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Each pinch step maps the detector's scale factor to a zoom level for the current
            // camera and shows the resulting ratio as metadata text.
            cameraFragment.setZoom(CameraZoomUtil.getZoomLevelByScaleFactor(cameraFragment, detector.getScaleFactor()));
            updateMetadataTextView("Zoom: " + cameraFragment.getZoomRatio() + "x");
            return true;
        }
    };

    private final Runnable clearCurrentTextRunnable = new Runnable() {
        @Override
        public void run() {
            // Scheduled by setMessageText with a clear delay to hide the result-status line again;
            // performCustomization cancels it when result messages are turned off.
            uiFragment.setMessageVisibility(false, View.INVISIBLE);
        }
    };
    /**
     * Restores the main status line to the "looking for document" text after a temporary status.
     */
    private final Runnable clearMainTextRunnable = () -> setMessageText(true, getString(R.string.strLookingDocument));
    private final Runnable clearFrameColor = new Runnable() {
        @Override
        public void run() {
            // Posted one second after a found document paints the frame in the active color, so
            // the frame returns to the default color unless another detection reposts it.
            uiFragment.drawFrame(mCropFrame, ProxyParamsCustomization.getCameraFrameDefaultColor());
        }
    };
    private final Runnable clearMetaDataTextRunnable = new Runnable() {
        @Override
        public void run() {
            uiFragment.setMetaDataVisibility(false);
        }
    };

    /**
     * BLE torch events only flip frameProcessor readiness flags and update the UI. onFrame reads
     * these flags on the next frames to decide which image of the torch set to store.
     */
    private final BleManagerCallback bleManagerCallbacks = new BleWrapperCallback() {
        @Override
        public void onDeviceReady() {
            RegulaLog.d("BLE is ready");
        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice device) {
            RegulaLog.d("BLE has disconnected");
            showBTDeviceHelpDialog();
            // A disconnect clears every readiness flag, so a half-collected torch set is not
            // continued, and unlocks camera settings if flashing had locked them.
            frameProcessor.isReadyDetectUvL1Image = false;
            frameProcessor.isReadyDetectUvL2Image = false;
            frameProcessor.isReadyDetectWhiteL2Image = false;
            if (isCameraSettingsLocked) {
                cameraFragment.cameraConfigLocker(false, false);
            }
            // UI changes go through HANDLER onto the main thread and check isUiReady, because
            // uiFragment may be in the middle of a replacement.
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    if (isUiReady) {
                        uiFragment.setBleStateColor(Color.WHITE);
                        uiFragment.setBatteryVisible(false);
                    }
                }
            });
        }

        @Override
        public void onLinkLossOccurred(BluetoothDevice device) {
            RegulaLog.d("Connection loss");
            // A link loss takes the same path as a disconnect, including the help dialog.
            onDeviceDisconnected(device);
        }

        @Override
        public void onDeviceStopSearching() {
            RegulaLog.d("onDeviceStopSearching");
            // The help dialog only appears when the search ended without a connection.
            if (!bleManager.isConnected()) {
                setMessageTextOnUIThread(getString(R.string.strLookingDocument));
                showBTDeviceHelpDialog();
            }
        }

        @Override
        public void onError(BluetoothDevice device, String message, int errorCode) {
            showBTDeviceHelpDialog();
            RegulaLog.d("onError: " + message);
        }

        @Override
        public void onBatteryValueReceived(int value) {
            RegulaLog.d("onCharacteristicNotified battery level: " + value);
            // A battery value of -1 is not shown.
            if (value != -1) {
                HANDLER.post(() -> {
                    if (isUiReady) {
                        uiFragment.updateBatteryLevel(value);
                    }
                });
            }
        }

        @Override
        public void onDeviceConnecting(BluetoothDevice device) {
            RegulaLog.d("onDeviceConnecting");
            setMessageTextOnUIThread("Connecting to torch...");
        }

        @Override
        public void onDeviceConnected(BluetoothDevice device) {
            RegulaLog.d("BLE has connected");
            setMessageTextOnUIThread(getString(R.string.strLookingDocument));
            // Runs on the main thread: it closes the help dialog, turns the BLE indicator green
            // and feeds the current battery value into onBatteryValueReceived so the level appears
            // at once. The battery value is skipped on WP7 devices, where onUiReady also never
            // shows the battery.
            HANDLER.post(() -> {
                if (btDeviceHelpFragment != null && btDeviceHelpFragment.isVisible()) {
                    btDeviceHelpFragment.dismiss();
                }
                if (isUiReady) {
                    uiFragment.setBleStateColor(Color.GREEN);
                }
                if (bleManager != null && !CameraUtil.isWP7Device()) {
                    bleManagerCallbacks.onBatteryValueReceived(bleManager.getBatteryValue());
                }
            });
            setMessageTextOnUIThread(getString(R.string.strLookingDocument));
        }

        @Override
        public void onStartFlashingWithDelay() {
            // Flashing step one: the next frame taken while the torch flashes becomes the first
            // stored UV image in processFindingCoupleImages.
            frameProcessor.isReadyDetectUvL1Image = true;
        }

        @Override
        public void onStartFlashing() {
            // A new flashing cycle starts with nothing armed; later callbacks arm each image in
            // turn.
            frameProcessor.isReadyDetectUvL1Image = false;
            frameProcessor.isReadyDetectUvL2Image = false;
            frameProcessor.isReadyDetectWhiteL2Image = false;
        }

        @Override
        public void onDeviceSearching() {
            RegulaLog.d("onDeviceSearching");
            setMessageTextOnUIThread("Searching a torch...");
        }

        @Override
        public void onStopBeforeFinishFlashing() {
            // Flashing step two: the camera settings are locked and the second UV image is armed,
            // so the next flashing frame is stored with exposure index 1.
            cameraFragment.cameraConfigLocker(true, false);
            isCameraSettingsLocked = true;
            frameProcessor.isReadyDetectUvL2Image = true;
        }

        @Override
        public void onStopFlashingWithDelay() {
            RegulaLog.d("Device has stopped flashing");
            // Flashing step three: once flashing has stopped, the white image is armed and a new
            // flash request is allowed.
            frameProcessor.isReadyDetectWhiteL2Image = true;
            isRequestBleFlashing = false;
        }
    };

    //********************************************* Private methods *********************************************//

    private void blinkOnShutter() {
        // Used as the shutter callback of takePicture: it shows the processing status, the loading
        // indicator and the blink effect.
        setMessageText(true, getString(R.string.strPhotoProcessing));
        uiFragment.toggleLoadingInd(true);
        uiFragment.showBlinkAnimation();
    }

    private void cameraSwapBtnClick() {
        // Moves to the next camera id and wraps around to 0; with camCount 2 and current id 1, the
        // new id is 2, which becomes 0.
        int newCamId = cameraFragment.getCamId() + 1;
        if (newCamId >= camCount) {
            newCamId = 0;
        }

        switchToCamera(newCamId);

        // The torch icon is reset to off, a new reader session starts and the video restarts,
        // because the frames from here on come from a different camera.
        uiFragment.setLightBtnImageDrawable(ProxyParamsCustomization.getTorchImageOffDrawable(this));
        DocumentReader.Instance().startNewSession();
        interruptAndRestartVideo();
    }

    private void captureBtnClick() {
        // Mode 1 spends the first press only on returning to mode 0 and the default status text;
        // nothing is captured.
        if (captureMode == 1) {
            captureMode = 0;
            setMessageText(true, getString(R.string.strLookingDocument));
            return;
        }

        // In online mode the UI stays enabled here, because processPictureTakenOnlineMode later
        // chooses between the next-page animation and disableUI.
        if (!ProxyFunctionality.isOnlineProcessing()) {
            disableUI();
        }

        // Marks the run as a manual capture, which stops handleCompletion from continuing into a
        // further page.
        frameProcessor.mIsImgCapture = true;

        // White+UV image capturing and processing only after user click on take photo button
        if (isManualWhiteUvProcess()) {
            mCurrentProcessingStatus = 102;
            frameProcessor.mInProcessFrame = frameProcessor.mLastReceivedFrame;
            return;
        }
        uiFragment.setCaptureBtnEnable(false);

        // The first callback runs at the shutter; the second receives the bitmap, or null, in
        // which case the button is enabled again and nothing is processed.
        cameraFragment.takePicture(() -> blinkOnShutter(), bitmap -> {
            if (bitmap == null) {
                uiFragment.setCaptureBtnEnable(true);
                return;
            }

            // Frame submission stops first, and a separate thread waits until the running frame
            // recognition reports it is finished, so the photo never competes with a frame already
            // inside the reader.
            frameProcessor.isSendFramesToCore = false; // prevent sending frames to recognize
            Executors.newSingleThreadExecutor().execute(() -> {
                while (!frameProcessor.recognitionTaskFinishedWithoutFrame) {
                    RegulaLog.d("Wait until recognition frame will finish");
                }
                String currentScenario = DocumentReader.Instance().processParams().getScenario();
                RegulaLog.d("Picture taken, scenario: " + currentScenario);
                // When a captureButtonScenario is set, the photo is processed with it instead of
                // the current scenario.
                if (DocumentReader.Instance().processParams().captureButtonScenario != null) {
                    currentScenario = DocumentReader.Instance().processParams().captureButtonScenario;
                    RegulaLog.d("Updated capture scenario to:" + currentScenario);
                }
                processPictureTaken(bitmap, currentScenario);
            });
        });
    }

    private void changeFrameBtnClick() {
        // Toggles between "max" and the scenario default frame, then updates the button icon and
        // redraws the frame. The -1 color argument is passed to drawFrame as given.
        mCropFrame = mCropFrame.equals("max") ? ProxyFunctionality.getDefaultCameraFrame(selectedScenario, DocumentReader.Instance().processParams().isManualCropAvailable()) : "max";
        uiFragment.setChangeFrameBtnImageDrawable(getFrameButtonImage(mCropFrame));
        uiFragment.drawFrame(mCropFrame, -1);
    }

    private void controlWhiteLight(boolean turnOn) {
        // Marks a recognition task as running so onFrame starts no new one, then toggles the torch
        // through the light button so the icon stays in step. After 700 ms, recognition is
        // released again and the status is reset to 1.
        recognitionTaskFrame(false);
        if (turnOn && !cameraFragment.isFlashLightOn()) {
            uiFragment.lightButtonCallOnClick();
        } else if (!turnOn && cameraFragment.isFlashLightOn()) {
            uiFragment.lightButtonCallOnClick();
        }
        HANDLER.postDelayed(() -> {
            recognitionTaskFrame(true);
            mCurrentProcessingStatus = 1;
        }, 700);
    }

    private void disableUI() {
        // Besides disabling the buttons, it stops the orientation and sensor listeners, so no UI
        // rebuild or movement hint starts while the activity finishes.
        uiFragment.setCaptureBtnEnable(false);
        uiFragment.setLightButtonEnable(false);
        uiFragment.setCloseButtonEnable(false);
        uiFragment.setSwapButtonEnable(false);
        unregisterAllListeners();
    }

    /**
     * Builds the image data of a camera frame
     *
     * @param frame     frame data
     * @param lightType light type to set, 0 keeps the detected one
     * @param pageIndex page index
     * @param exposure  exposure index
     * @return ImageData object or null if the UI or camera is not ready
     */
    private ImageData generateImageData(byte[] frame, int lightType, int pageIndex, int exposure) {
        // The UI check comes first because the frame position below is read from uiFragment.
        if (!isUiReady) return null;
        if (cameraFragment == null || uiFragment == null) {
            return null;
        }

        if (cameraFragment.getView() == null) return null;

        ImageInputParam imageInputParams;
        // For the maximum preview size the frame bytes are decoded to a bitmap only to read its
        // real size. Format 254 is then used in place of the fragment's frame format, and it is
        // overwritten with getFrameFormat a few steps below.
        if (cameraFragment.isMaxPreviewSize()) {
            Bitmap srcBitmap = CameraUtil.decodeSampledBitmapFromByteArray(
                    frame,
                    cameraFragment.getPictureWidth(),
                    cameraFragment.getPictureHeight()
            );

            if (srcBitmap == null) {
                return null;
            }

            imageInputParams = getParams(
                    srcBitmap.getWidth(),
                    srcBitmap.getHeight(),
                    254
            );
        } else {
            imageInputParams = getParams(
                    cameraFragment.getFrameWidth(),
                    cameraFragment.getFrameHeight(),
                    cameraFragment.getFrameFormat()
            );
        }

        // A lightType of 0 keeps the value getParams chose from the camera and torch state.
        if (lightType != 0) {
            imageInputParams.lightType = lightType;
        }
        // resolutionType 1 later makes recognizeImageProcessing decode the frame to a bitmap
        // instead of sending raw video bytes.
        imageInputParams.resolutionType = cameraFragment.isMaxPreviewSize() ? 1 : 0;
        imageInputParams.uvTorchEnabled = isUVTorchReady();
        imageInputParams.format = cameraFragment.getFrameFormat();
        updateImageInputParamsWithFramePosition(imageInputParams);

        // Face rotation is the difference between layout and camera angles in quarter turns, made
        // positive, with 4 folded to 0. For example, a layout of 0 degrees and a camera
        // orientation of 90 gives (0 - 90) / 90 = -1, which becomes 1.
        int rotation = (LayoutOrientation.getDegreeValue(mCurrentOrientation) - cameraFragment.getCameraOrientation()) / 90;
        rotation = rotation < 0 ? rotation * -1 : rotation;
        rotation = rotation == 4 ? 0 : rotation;

        ImageData imageData = new ImageData();
        // Arrays.copyOf gives the stored ImageData its own bytes, independent of the array the
        // caller passed in.
        imageData.setFrame(cameraFragment.getByteBuffer(Arrays.copyOf(frame, frame.length)));
        imageData.setImageParams(imageInputParams);
        imageData.setPageIndex(pageIndex);
        imageData.setExposure(exposure);
        imageData.setFaceRotation(rotation);
        return imageData;
    }

    private FaceMetaData[] getFaceMetadata(ByteBuffer image, int width, int height, int format, int rotation) {
        // Face metadata is only computed for scenarios with faceExt; otherwise null is returned
        // and the null is written into processParams.
        if (!selectedScenario.faceExt) return null;
        if (faceDetector == null) {
            faceDetector = new RegFaceDetector(getApplicationContext());
        }
        return faceDetector.getFaceMetadata(image, width, height, format, rotation, 0);
    }

    private Drawable getFrameButtonImage(String cropFrame) {
        // "max" shows the collapse icon because the next press returns to the smaller default
        // frame; every other frame shows the expand icon.
        if (cropFrame.equals("max")) {
            return ProxyParamsCustomization.getChangeFrameCollapseButtonDrawable(this);
        } else {
            return ProxyParamsCustomization.getChangeFrameExpandButtonDrawable(this);
        }
    }

    /**
     * Creates new ImageInputParams object
     *
     * @param frameWidth  width of image
     * @param frameHeight height of image
     * @param format      image format
     * @return ImageInputParams
     */
    private ImageInputParam getParams(int frameWidth, int frameHeight, int format) {
        ImageInputParam imageInputParams = new ImageInputParam(frameWidth, frameHeight, format);
        // Sensor ISO, frame duration and exposure are copied from the camera at the time of the
        // call, so each frame carries its own values.
        imageInputParams.sensorSensitivity = cameraFragment.getSensorSensitivity();
        imageInputParams.frameDuration = cameraFragment.getSensorFrameDuration();
        imageInputParams.exposureTime = cameraFragment.getSensorExposureTime();
        // Back camera: (layout degrees - camera orientation) % 360. Front camera: the negated sum.
        // Java's % keeps the sign, so a layout of 0 and a sensor at 90 gives -90 on the back
        // camera and -90 on the front as well.
        if (cameraFragment.getCameraFacing() == CameraCharacteristics.LENS_FACING_BACK) {
            imageInputParams.rotation = (LayoutOrientation.getDegreeValue(mCurrentOrientation) - cameraFragment.getCameraOrientation()) % 360;
        } else {
            imageInputParams.rotation = -cameraFragment.getCameraOrientation() - LayoutOrientation.getDegreeValue(mCurrentOrientation);
        }
        boolean isDriverActive = bleManager != null && bleManager.isConnected();
        // An infrared camera with a connected BLE driver gets light type 24. Every other frame
        // gets one of two fixed values depending on whether the flashlight is on.
        if (ProxyFunctionality.isInfraredCamera(cameraFragment.getCamId()) && isDriverActive) {
            imageInputParams.lightType = 24;
        } else {
            imageInputParams.lightType = cameraFragment.isFlashLightOn() ? 67108870 : 6;
        }
        return imageInputParams;
    }

    private void handleCompletion(DocumentReaderResults results, int action) {
        if (results != null) {
            // Moves to the next page only when the scenario allows multipage, the run is not a
            // manual capture, multipageProcessing is TRUE and the reader reports more pages.
            // Otherwise processing finishes.
            boolean isMultiPageOff = selectedScenario.multiPageOff == 1;
            Boolean multipageProcessing = DocumentReader.Instance().processParams().multipageProcessing;
            // A forced page count overrides multipage once enough pages are read. With
            // getForcePagesCount() of 2 and a pages count of 2, multipageProcessing becomes FALSE
            // and the run finishes.
            if (ProxyFunctionality.getForcePagesCount() > 0
                    && mCurrentDocPageIdx + 1 >= ProxyFunctionality.getForcePagesCount()) {
                multipageProcessing = Boolean.FALSE;
            }
            if (!isMultiPageOff && !frameProcessor.mIsImgCapture && multipageProcessing != null && multipageProcessing
                    && results.morePagesAvailable != 0) {
                RegulaLog.d("Visual Processing finished: More pages available for document");
                // Next page: the page results are kept for skip or close, the client is notified
                // with action 2, a new page is opened, and rotation is frozen during the flip by
                // disabling the orientation listener.
                lastPageResults = results;
                DocumentReader.Instance().notifyClient(0, null);
                DocumentReader.Instance().startNewPage();
                uiFragment.toggleLoadingInd(false);
                if (orientationEventListener != null && orientationEventListener.canDetectOrientation()) {
                    orientationEventListener.disable();
                }
                uiFragment.setSwapButtonEnable(false);
                mIsShowNextPageAnimation = true;
                // On WP7 after a FullAuth page taken with the infrared camera, the activity first
                // switches back to the default camera. mIsShowNextPageAnimation stays set, so
                // onCameraOpened and onUiReady show the animation once the new camera is ready.
                if (CameraUtil.isWP7Device() && ProxyFunctionality.isInfraredCamera(cameraFragment.getCamId())
                        && selectedScenario.name.equals("FullAuth")) {
                    switchToCamera(getIntent().getIntExtra("cameraID", -1));
                    return;
                }
                showNextPageAnimation();
                return;
            }
        }
        // Finishing path: the video is closed first. In online mode 1, a successful upload defers
        // finishing to the network response.
        completeVideoEncoder();
        if (ProxyFunctionality.getOnlineProcessingMode() == 1 && performAutoOnlineProcessing()) {
            return;
        }
        // The completion is read before the activity finishes and then handed to manual crop,
        // which only starts when results exist.
        IDocumentReaderCompletion completion = DocumentReader.Instance().documentReaderCompletion;
        RegulaLog.d("Processing finished: closing CaptureActivity");
        notifyClientAndFinishActivity(action, null);
        if (DocumentReader.Instance().processParams().isManualCropAvailable()) {
            RegulaLog.d("Processing finished: start Manual Crop process");
            if (results != null) {
                DocumentReader.Instance().startManualCrop(this, completion);
            }
        }
    }

    /**
     * Interrupts the current video encoding and starts a new one
     */
    private void interruptAndRestartVideo() {
        // A local copy is used, so one encoder object is interrupted even if the field changes
        // meanwhile. Without an encoder there is nothing to restart.
        Encoder encoder = videoEncoder;
        if (encoder == null) {
            return;
        }

        encoder.interruptEncode();
        // The new recording takes the current orientation as its start orientation.
        startVideoOrientation = mCurrentOrientation;
        resetEncoder();
    }

    /**
     * This method switches the device camera torch on or off
     */
    private void lightBtnClick() {
        // The new state is the opposite of the current torch state; the icon follows it.
        boolean isFlashLightOn = !cameraFragment.isFlashLightOn();
        cameraFragment.flashLight(isFlashLightOn);
        if (isFlashLightOn) {
            uiFragment.setLightBtnImageDrawable(ProxyParamsCustomization.getTorchImageOnDrawable(this));
        } else {
            uiFragment.setLightBtnImageDrawable(ProxyParamsCustomization.getTorchImageOffDrawable(this));
        }
    }

    private void notifyClientAndFinishActivity(int action, DocumentReaderException error) {
        // The scenario saved by onCreate's "Locate" swap is put back after the client is notified,
        // so processParams holds the caller's scenario again.
        // The app's completion gets the reader's codes: 1 done, 2 cancelled (close), 3 error.
        DocumentReader.Instance().notifyClient(action == 4 ? 3 : action == 3 ? 2 : 1, error);
        finish();
        if (savedScenario != null) {
            DocumentReader.Instance().processParams().setScenario(savedScenario);
        }
    }

    private void onTapToFocus(float x, float y) {
        // Nothing happens without autofocus support or before the UI has a frame rectangle.
        if (!cameraFragment.checkIsAutoFocusAvailable()) {
            return;
        }
        Rect clippedFrameRect = uiFragment.getClippedFrameRect();
        if (clippedFrameRect == null) {
            return;
        }
        int focusX;
        int focusY;
        // Orientation 1 mirrors the tap from the right and bottom edges of the frame rectangle;
        // other orientations offset it from the left and top edges.
        if (mCurrentOrientation == 1) {
            focusX = clippedFrameRect.right - (int) x;
            focusY = clippedFrameRect.bottom - (int) y;
        } else {
            focusX = clippedFrameRect.left + (int) x;
            focusY = clippedFrameRect.top + (int) y;
        }
        // The raw tap point is used as is unless the orientation is 0, 1 or 2. Orientation 0 also
        // converts the point into preview coordinates using the camera orientation and preview
        // size.
        Point focusPoint = new Point((int) x, (int) y);
        if (mCurrentOrientation == 2 || mCurrentOrientation == 1) {
            focusPoint = new Point(focusX, focusY);
        } else if (mCurrentOrientation == 0) {
            focusPoint = CameraUtil.getFocusPointOnPreview(new Point(focusX, focusY), cameraFragment.getCameraOrientation(),
                    cameraFragment.getPreviewWidth(), cameraFragment.getPreviewHeight());
        }
        // A yellow square marks the focus attempt; the callback redraws it green on success or red
        // on failure.
        uiFragment.drawAutoFocusRect(Color.YELLOW,
                (int) getResources().getDimension(com.ralnevio.common.R.dimen.reg_auto_focus_square_size), false);
        cameraFragment.autoFocus(focusPoint.x, focusPoint.y, 100, 100, success -> {
            if (success) {
                uiFragment.drawAutoFocusRect(getResources().getColor(com.ralnevio.common.R.color.reg_green_ok),
                        (int) getResources().getDimension(com.ralnevio.common.R.dimen.reg_auto_focus_square_size), true);
            } else {
                uiFragment.drawAutoFocusRect(getResources().getColor(com.ralnevio.common.R.color.reg_red_fail),
                        (int) getResources().getDimension(com.ralnevio.common.R.dimen.reg_auto_focus_square_size), true);
            }
        });
    }

    // Maps the device rotation angle to a layout orientation and rebuilds the UI when it changes
    private void orientationChanged(int angle) {
        // -1 is the value OrientationEventListener reports when the angle is unknown; such events
        // are ignored.
        if (angle == -1) {
            return;
        }
        boolean isFirstChange;
        if (mPrevRotationAngle == -1) {
            mPrevRotationAngle = angle;
            isFirstChange = true;
        } else {
            isFirstChange = false;
        }
        // Angle to orientation: (45, 135] keeps 1; (225, 315] or (-135, -45) gives 2; everything
        // else gives 0. So 90 maps to 1, 270 to 2, and both 0 and 180 map to 0.
        int orientation = 1;
        if (angle <= 45 || angle > 135) {
            if (angle > 225 && angle <= 315 || angle < -45 && angle > -135) {
                orientation = 2;
            } else {
                orientation = 0;
            }
        }
        // In landscape-only setups a computed 0 keeps the current orientation instead.
        if ((ProxyFunctionality.getOrientation() == 2 || selectedScenario.frameOrientation == 2) && orientation == 0) {
            orientation = mCurrentOrientation;
        }
        if (mCurrentOrientation != orientation || mForceUpdateWhenLandscape) {
            mForceUpdateWhenLandscape = false;
            // Ignores changes within 15 degrees of the last accepted angle to avoid flicker. The
            // accepted angle is only updated when a change applies, so slow drift builds up until
            // it crosses the limit.
            if (Math.abs(mPrevRotationAngle - angle) > 15 || isFirstChange) {
                mCurrentOrientation = orientation;
                if (startVideoOrientation == -1) {
                    startVideoOrientation = orientation;
                }
                // The first orientation also starts the video encoder once the camera is open and
                // nothing is recording.
                if (!isStartRecording && mIsCameraOpened) {
                    resetEncoder();
                    isStartRecording = ProxyFunctionality.doRecordProcessingVideo();
                }
                HANDLER.post(() -> replaceUiFragment());
                mPrevRotationAngle = angle;
                // The stored frame is dropped and the video restarted, since both were made with
                // the old orientation and frame rectangle.
                frameProcessor.mLastReceivedFrame = null;
                interruptAndRestartVideo();
                // A real rotation, unless it is the first change or manual multipage mode, starts
                // a new reader session on a background thread.
                if (!isFirstChange) {
                    Executors.newSingleThreadExecutor().execute(() -> DocumentReader.Instance().startNewSession());
                }
            }
        }
    }

    private boolean performAutoOnlineProcessing() {
        // Returns true only when the current results have document images and a send has been
        // started; false lets the caller finish locally.
        if (DocumentReader.Instance().documentReaderResults != null
                && DocumentReader.Instance().documentReaderResults.graphicResult != null) {
            List<String> documentImagesBase64 = DocumentReaderHelper.getDocumentImagesBase64(DocumentReader.Instance().documentReaderResults);
            if (documentImagesBase64.size() > 0) {
                Executors.newSingleThreadExecutor().execute(() -> sendRecognizeRequestToService(documentImagesBase64));
                return true;
            }
        }
        return false;
    }

    private boolean processFindingCoupleImages(byte[] frame) {
        // Called for every frame at status 102. While the torch flashes it stores the first armed
        // UV frame, then the second; after flashing it stores the armed white frame. Each slot is
        // filled once. It returns true once all three are present.
        if (bleManager.isFlashing()) {
            if (frameProcessor.isReadyDetectUvL1Image && frameProcessor.mUvL1Image == null) {
                RegulaLog.d("processFindingCoupleImages: Stored UV Image with pageIndex: 0");
                frameProcessor.mUvL1Image = generateImageData(frame, 128, 0, 0);
                RegulaLog.d("Unlock camera settings");
                // The camera settings are unlocked right after the first UV frame is stored.
                cameraFragment.cameraConfigLocker(false, false);
                isCameraSettingsLocked = false;
            } else if (frameProcessor.isReadyDetectUvL2Image && frameProcessor.mUvL2Image == null) {
                RegulaLog.d("processFindingCoupleImages: Stored UV Image with pageIndex: 1");
                frameProcessor.mUvL2Image = generateImageData(frame, 128, 0, 1);
                // The white slot is cleared when the second UV frame arrives, so the white image
                // is always taken after it.
                frameProcessor.mWhiteL2Image = null;
            }
        } else if (frameProcessor.isReadyDetectWhiteL2Image && frameProcessor.mWhiteL2Image == null) {
            RegulaLog.d("processFindingCoupleImages: Stored White with pageIndex: 1");
            frameProcessor.mWhiteL2Image = generateImageData(frame, 6, 0, 1);
        }
        return frameProcessor.mUvL1Image != null && frameProcessor.mUvL2Image != null
                && frameProcessor.mWhiteL2Image != null;
    }

    /**
     * Recognizes the picture taken with the capture button
     *
     * @param bitmap       picture taken by the camera
     * @param scenarioName scenario to process the picture with
     */
    private void processPictureTaken(Bitmap bitmap, String scenarioName) {
        // Nothing happens while the UI is being rebuilt.
        if (!isUiReady) {
            return;
        }
        // Online mode 0 uploads the picture instead of recognizing it locally, so a null bitmap is
        // passed on to that path as well.
        if (ProxyFunctionality.getOnlineProcessingMode() == 0) {
            processPictureTakenOnlineMode(bitmap);
            return;
        }
        if (bitmap == null) {
            notifyClientAndFinishActivity(4, new DocumentReaderException(1, "Bitmap taken by the camera is null"));
            return;
        }
        // The photo gets the same parameters and frame crop as a preview frame, with format 254
        // and the bitmap's own size.
        ImageInputParam imageInputParams = getParams(bitmap.getWidth(), bitmap.getHeight(), 254);
        updateImageInputParamsWithFramePosition(imageInputParams);
        String currentScenario = DocumentReader.Instance().processParams().getScenario();
        // The scenario is switched for this one call. It is only restored afterwards when a
        // captureButtonScenario is set.
        DocumentReader.Instance().processParams().setScenario(scenarioName);
        RegulaLog.d("Recognize bitmap");
        DocumentReader.Instance().recognizeImage(bitmap, imageInputParams, (action, results, error) -> {
            RegulaLog.d("Recognize bitmap result: action=" + action + " error=" + error);
            if (DocumentReader.Instance().processParams().captureButtonScenario != null) {
                DocumentReader.Instance().processParams().setScenario(currentScenario);
            }
            // Every result goes through handleCompletion with action 0, so multipage or finishing
            // is decided there.
            handleCompletion(results, 0);
        });
    }

    private void processPictureTakenOnlineMode(Bitmap bitmap) {
        // The list is created on the first picture and kept across pages.
        if (onlineProcessingImages == null) {
            onlineProcessingImages = new ArrayList<>();
        }
        // The next-page animation is requested while more pictures are needed. With a forced count
        // of 2, the first picture gives 2 > 1 and animates; the second gives 2 > 2, which is
        // false.
        if (ProxyFunctionality.getForcePagesCount() > onlineProcessingImages.size() + 1) {
            mIsShowNextPageAnimation = true;
        }
        // Base64 encoding and the upload run off the main thread. The request goes out once the
        // list reaches the forced page count, checked under the same lock as the adding.
        Executors.newSingleThreadExecutor().execute(() -> {
            synchronized (lockSkip) {
                onlineProcessingImages.add(Common.toBase64(bitmap, ProxyFunctionality.getOnlineProcessingConfiguration()));
                if (ProxyFunctionality.getForcePagesCount() <= onlineProcessingImages.size()) {
                    sendRecognizeRequestToService(onlineProcessingImages);
                }
            }
        });
        HANDLER.post(() -> {
            // The main thread then shows the next-page animation or disables the UI while the
            // upload runs.
            if (mIsShowNextPageAnimation) {
                uiFragment.toggleLoadingInd(false);
                showNextPageAnimation();
            } else {
                disableUI();
            }
        });
    }

    private void recognitionTaskFrame(boolean finishedWithoutFrame) {
        // false marks a recognition task as running so onFrame starts none, and true frees the
        // slot. The stored frame is cleared in both cases so a stale frame is never processed.
        RegulaLog.d("Recognition task frame finished without frame: " + finishedWithoutFrame);
        synchronized (mutex) {
            frameProcessor.mLastReceivedFrame = null;
            frameProcessor.recognitionTaskFinishedWithoutFrame = finishedWithoutFrame;
        }
    }

    private void recognizeImageProcessing(ImageData imageData) {
        RegulaLog.d("recognizeImageProcessing");
        // A frame without bytes or with zero width or height is rejected, and the slot is freed so
        // the next frame can start.
        if (imageData != null && imageData.getFrame() != null && imageData.getImageParams().width != 0
                && imageData.getImageParams().height != 0) {
            // While frames are held back, the slot is marked finished so the capture button's
            // waiting thread can continue.
            frameProcessor.recognitionTaskFinishedWithoutFrame = true;
            if (!frameProcessor.isSendFramesToCore) {
                RegulaLog.d("Do not send frame to core");
                return;
            }
            frameProcessor.recognitionTaskFinishedWithoutFrame = false;
            // The frame becomes mInProcessFrame, which manual White+UV later reuses as its white
            // image.
            frameProcessor.mInProcessFrame = imageData;
            ExecutorService frameExecutor = Executors.newSingleThreadExecutor();
            frameExecutor.execute(() -> {
                ImageInputParam imageParams = frameProcessor.mInProcessFrame.getImageParams();
                imageParams.uvTorchEnabled = isUVTorchReady();
                // Face metadata is written into the shared processParams just before this frame is
                // recognized.
                DocumentReader.Instance().processParams().faceMetaData = getFaceMetadata(frameProcessor.mInProcessFrame.getFrame(),
                        imageParams.width, imageParams.height, imageParams.format,
                        frameProcessor.mInProcessFrame.getFaceRotation());
                // Maximum-resolution frames are decoded to a bitmap and recognized as an image. A
                // successful recognition at status 1 calls updateFrameResolutionSize(false); a
                // failed decode returns without freeing the slot.
                if (imageParams.resolutionType == 1) {
                    Bitmap bitmap = CameraUtil.decodeSampledBitmapFromByteArray(frameProcessor.mInProcessFrame.getFrame().array(),
                            cameraFragment.getPictureWidth(), cameraFragment.getPictureHeight());
                    if (bitmap == null) {
                        return;
                    }
                    if (DocumentReader.Instance().recognizeImageFrame(bitmap, imageParams, this)
                            && mCurrentProcessingStatus == 1) {
                        cameraFragment.updateFrameResolutionSize(false);
                    }
                } else {
                    DocumentReader.Instance().recognizeVideoFrame(frameProcessor.mInProcessFrame.getFrame().array(), imageParams, this);
                }
            });
            frameExecutor.shutdown(); // the thread ends once this frame is handed over
            return;
        }
        frameProcessor.recognitionTaskFinishedWithoutFrame = true;
    }

    /**
     * Starts only when no recognition is running. It then takes the slot, blocks the back button
     * through isProcessingSerialImages and hides the close button until onCompleted.
     */
    private void recognizeSerialImages(ImageData... images) {
        RegulaLog.d("recognizeSerialImages: starting recognizing serial images");
        if (!frameProcessor.recognitionTaskFinishedWithoutFrame) {
            return;
        }
        frameProcessor.recognitionTaskFinishedWithoutFrame = true;
        if (!frameProcessor.isSendFramesToCore) {
            RegulaLog.d("Do not send frame to Core");
            return;
        }
        frameProcessor.isProcessingSerialImages = true;
        frameProcessor.recognitionTaskFinishedWithoutFrame = false;
        setCloseBtnVisible(false);
        Executors.newSingleThreadExecutor().execute(() -> {
            // Each ImageData becomes a CoreImageData with its light type, page and exposure
            // indexes and sensor values. Face metadata is recomputed for every image, so the last
            // image's metadata is the one kept.
            CoreImageData[] coreImages = new CoreImageData[images.length];
            for (int i = 0; i < images.length; i++) {
                CoreImageData coreImage = new CoreImageData();
                coreImage.imgBytes = images[i].getFrame().array();
                coreImage.height = images[i].getImageParams().height;
                coreImage.width = images[i].getImageParams().width;
                coreImage.pageIndex = images[i].getPageIndex();
                coreImage.light = images[i].getImageParams().lightType;
                coreImage.exposure = images[i].getExposure();
                coreImage.type = images[i].getImageParams().type;
                coreImage.iso = images[i].getImageParams().sensorSensitivity;
                coreImage.exposureTime = images[i].getImageParams().exposureTime;
                coreImages[i] = coreImage;
                ImageInputParam imageParams = images[i].getImageParams();
                DocumentReader.Instance().processParams().faceMetaData = getFaceMetadata(cameraFragment.getByteBuffer(images[i]
                        .getFrame().array()), imageParams.width, imageParams.height, imageParams.format,
                        images[i].getFaceRotation());
            }
            // The first image's parameters describe the whole set and carry ppmIn from earlier
            // results when they exist.
            ImageInputParam imageParams = images[0].getImageParams();
            imageParams.uvTorchEnabled = isUVTorchReady();
            // Manual White+UV sets go through image-frame recognition; automatic sets go through
            // video-frame recognition.
            if (isManualWhiteUvProcess()) {
                // This reader takes an image set only as video frames.
                DocumentReader.Instance().recognizeVideoFrame(coreImages, imageParams, this);
            } else {
                DocumentReader.Instance().recognizeVideoFrame(coreImages, imageParams, this);
            }
        });
    }

    private void replaceUiFragment() {
        // isUiReady stays false until the new fragment calls onUiReady. The replacement is posted
        // to the overlay view, and the fragment receives the overlay's size and bounds as
        // arguments.
        isUiReady = false;
        mOverlayUIRoot.post(() -> {
            synchronized (mutex) {
                uiFragment = new RglFragmentUi();
            }
            Bundle args = new Bundle();
            args.putInt("Orientation", mCurrentOrientation);
            args.putInt("Width", mOverlayUIRoot.getMeasuredWidth());
            args.putInt("Height", mOverlayUIRoot.getMeasuredHeight());
            args.putInt("Top", mOverlayUIRoot.getTop());
            args.putInt("Bottom", mOverlayUIRoot.getBottom());
            args.putInt("Left", mOverlayUIRoot.getLeft());
            args.putInt("Right", mOverlayUIRoot.getRight());
            uiFragment.setArguments(args);
            // commitAllowingStateLoss lets the replacement go through even when the activity state
            // has already been saved.
            getSupportFragmentManager().beginTransaction().replace(R.id.overlayUi, uiFragment).commitAllowingStateLoss();
        });
    }

    private void resetEncoder() {
        // Clearing the field first lets setupVideoEncoderSettings build a new encoder.
        videoEncoder = null;
        setupVideoEncoderSettings();
    }

    private void sendRecognizeRequestToService(List<String> images) {
        // The UI changes are posted to the main thread: buttons are disabled except close, the
        // loading indicator shows and the client receives action 7.
        HANDLER.post(() -> {
            disableUI();
            uiFragment.setSkipPageVisible(false);
            uiFragment.toggleLoadingInd(true);
            uiFragment.setCloseButtonEnable(true);
            DocumentReader.Instance().notifyClient(7, null);
        });
        isRequestInProcess = true;
        // The request body is built from the online configuration and the base64 images.
        String coreProcessParams = CoreProcessParams.getCoreProcessParams(null,
                ProxyFunctionality.getOnlineProcessingConfiguration().getProcessParam(),
                DocumentReader.Instance().functionality(), ProxyFunctionality.getOnlineProcessingConfiguration(),
                images.toArray(new String[0]));
        networkService.performRequest(coreProcessParams, (action, results, error) -> {
            // A response that arrives after the close button cleared isRequestInProcess is
            // ignored.
            if (!isRequestInProcess) {
                return;
            }
            DocumentReader.Instance().documentReaderResults = results;
            HANDLER.post(() -> {
                RegulaLog.d("Notify document reader completion with action: " + action);
                notifyClientAndFinishActivity(action, error);
            });
        });
    }

    private void setCloseBtnVisible(boolean visible) {
        if (uiFragment == null) {
            return;
        }
        uiFragment.setCloseBtnVisible(visible);
    }

    private void setIsoAndExposureTime() {
        // Builds the ISO and exposure metadata text and leaves out values reported below 0.
        // Exposure is multiplied by 1E09 and truncated to long, so 0.01 becomes 10000000 before
        // formatting.
        StringBuilder builder = new StringBuilder();
        if (cameraFragment.getSensorSensitivity() > -1) {
            builder.append("iso: ");
            builder.append(cameraFragment.getSensorSensitivity());
        }
        if (cameraFragment.getSensorExposureTime() > -1.0) {
            builder.append(" exp time: ");
            builder.append(CameraUtil.getExposureTimeString((long) (cameraFragment.getSensorExposureTime() * 1E09)));
        }
        updateMetadataTextView(builder.toString());
    }

    private void setMessageText(boolean isMainStatus, String text) {
        setMessageText(isMainStatus, text, 0);
    }

    private void setUpHandlerForShowCaptureButton(long delaySeconds) {
        // Schedules the capture button once, after the given number of seconds, and only when the
        // scenario and torch setup allow it. A rebuilt UI then reads mIsCaptureBtnVisible.
        if (!mIsCaptureBtnVisible
                && ProxyFunctionality.isShowCaptureButton(shouldUseBleDevice(), selectedScenario.seriesProcessMode)) {
            HANDLER.postDelayed(() -> {
                if (uiFragment == null) {
                    return;
                }
                uiFragment.setCaptureBtnVisible(true);
                mIsCaptureBtnVisible = true;
            }, delaySeconds * 1000L);
        }
    }

    private void showNextPageAnimation() {
        // Runs only when a next-page request is pending, and clears the request at once so
        // onUiReady does not repeat it.
        if (!mIsShowNextPageAnimation) {
            return;
        }
        mIsShowNextPageAnimation = false;
        synchronized (mutex) {
            // The "present next page" hint stays for three half-flip times, and frames are ignored
            // while animationShowing is set.
            setMessageText(false, getString(R.string.strPresentNextPage),
                    getResources().getInteger(R.integer.reg_card_flip_time_half) * 3);
            animationShowing = true;
        }
        // With the flip animation, the fragment ends the pause through onAnimationShowing(false);
        // without it, a timer ends the pause after the same three half-flip times.
        if (ProxyParamsCustomization.isShowNextPageAnimation()) {
            uiFragment.showFlipAnimation(ProxyParamsCustomization.getMultipageAnimationFrontImage(this),
                    ProxyParamsCustomization.getMultipageAnimationFrontImageScaleType(),
                    ProxyParamsCustomization.getMultipageAnimationFrontImageMatrix(),
                    ProxyParamsCustomization.getMultipageAnimationBackImage(this),
                    ProxyParamsCustomization.getMultipageAnimationBackImageScaleType(),
                    ProxyParamsCustomization.getMultipageAnimationBackImageMatrix());
        } else {
            HANDLER.postDelayed(() -> {
                synchronized (mutex) {
                    animationShowing = false;
                }
            }, getResources().getInteger(R.integer.reg_card_flip_time_half) * 3L);
        }
        if (ProxyFunctionality.isShowSkipNextPageButton()) {
            showSkipBtn = true;
            uiFragment.showSkipPageBtn();
        }
        synchronized (mutex) {
            // The new page starts at status 1 with the next page index, and the recognition slot
            // is freed for its first frame.
            mCurrentProcessingStatus = 1;
            mCurrentDocPageIdx++;
        }
        uiFragment.drawFrame(mCropFrame, ProxyParamsCustomization.getCameraFrameDefaultColor());
        frameProcessor.recognitionTaskFinishedWithoutFrame = true;
    }

    private void skipPageBtnClick() {
        // Skipping ends multipage: the animation and button are hidden, the video is closed and
        // the last finished page becomes the final result.
        uiFragment.setFlipAnimationVisible(false);
        uiFragment.setSkipPageVisible(false);
        uiFragment.toggleLoadingInd(true);
        completeVideoEncoder();
        DocumentReader.Instance().documentReaderResults = lastPageResults;
        if (ProxyFunctionality.isOnlineProcessing()) {
            // In online modes other than 1, the pictures collected so far are uploaded. In mode 1,
            // the current results are uploaded when they contain images; otherwise, and offline,
            // the activity finishes with action 0.
            if (ProxyFunctionality.getOnlineProcessingMode() != 1) {
                Executors.newSingleThreadExecutor().execute(() -> {
                    synchronized (lockSkip) {
                        // A picture that completed the list while skip waited has sent it already.
                        if (onlineProcessingImages != null && onlineProcessingImages.size() > 0 && !isRequestInProcess) {
                            sendRecognizeRequestToService(onlineProcessingImages);
                        }
                    }
                });
                return;
            }
            if (performAutoOnlineProcessing()) {
                return;
            }
        }
        notifyClientAndFinishActivity(0, null);
    }

    private boolean startUVWhiteImageProcess() {
        // Starts a flash cycle only when the torch is idle and no request is pending. The stored
        // torch and infrared images are cleared, and the camera settings are locked.
        if (bleManager != null && !isRequestBleFlashing && !bleManager.isFlashing()
                && !bleManager.isCommandWriting()) {
            RegulaLog.d("Start request flashing");
            frameProcessor.mUvL1Image = null;
            frameProcessor.mUvL2Image = null;
            frameProcessor.mWhiteL2Image = null;
            frameProcessor.mIrFImage = null;
            frameProcessor.mIrLImage = null;
            frameProcessor.mIrRImage = null;
            isRequestBleFlashing = true;
            startFullAuthTime = System.currentTimeMillis();
            if (cameraFragment != null) {
                cameraFragment.cameraConfigLocker(true, true);
                isCameraSettingsLocked = true;
            }
            // Frame validation is turned off for the cycle, so movement and focus checks do not
            // drop the frames that must be stored while the torch flashes.
            frameProcessor.isFramesValidation = false;
            bleManager.requestFlashing();
            return true;
        }
        return false;
    }

    private void switchToCamera(int newCamId) {
        // The switch time is recorded and the camera parameters reapplied before switching;
        // onCameraOpened reports the result.
        startCameraSwitchTime = System.currentTimeMillis();
        setCameraFragmentParameters();
        cameraFragment.switchCamera(newCamId);
    }

    /**
     * Stops the orientation and sensor listeners
     */
    private void unregisterAllListeners() {
        // Stops the orientation listener and the motion and light sensors; onResume and
        // onCameraOpened register them again.
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
        if (mSensorAccelerometer != null) {
            mSensorManager.unregisterListener(this, mSensorAccelerometer);
        }
        if (mLightSensor != null) {
            mSensorManager.unregisterListener(this, mLightSensor);
        }
    }

    private void updateImageInputParamsWithFramePosition(ImageInputParam imageInputParams) {
        View cameraView = cameraFragment.getView();
        // Leaves the frame bounds unset when the frame is "none", when there is no camera view or
        // UI, or when the UI has no frame rectangle yet.
        if (mCropFrame.equals("none") || cameraView == null || uiFragment == null) {
            return;
        }
        Rect frameRect;
        // Orientation 0 uses the frame rectangle as drawn; other orientations swap its x and y so
        // it matches the camera's axes.
        if (mCurrentOrientation == 0) {
            frameRect = new Rect(uiFragment.getClippedFrameRect());
        } else {
            Rect clippedFrameRect = uiFragment.getClippedFrameRect();
            if (clippedFrameRect != null) {
                frameRect = new Rect(clippedFrameRect.top, clippedFrameRect.left, clippedFrameRect.bottom, clippedFrameRect.right);
            } else {
                frameRect = null;
            }
        }
        if (frameRect == null) {
            return;
        }
        int cameraOrientation = cameraFragment.getCameraOrientation();
        Rect convertedRect = Common.convertRect(frameRect, mOverlayUIRoot, mCameraUi, cameraOrientation == 270);
        // Scales screen coordinates to frame pixels, with the camera view's width and height
        // crossed against the frame's. For a 1080-high frame and a 1080-wide view, the vertical
        // scale is 1.0; for a 1920-wide frame and a 2160-high view, the horizontal scale is about
        // 0.89.
        float scaleVertical = (float) cameraFragment.getFrameHeight() / cameraView.getWidth();
        float scaleHorizontal = (float) cameraFragment.getFrameWidth() / cameraView.getHeight();
        // The converted rectangle is read rotated: its top and bottom become the frame's left and
        // right, and its left and right become the frame's top and bottom.
        imageInputParams.frameLeft = (int) (convertedRect.top * scaleHorizontal);
        imageInputParams.frameRight = (int) (convertedRect.bottom * scaleHorizontal);
        imageInputParams.frameTop = (int) (convertedRect.left * scaleVertical);
        imageInputParams.frameBottom = (int) (convertedRect.right * scaleVertical);
    }

    private void updateMetadataTextView(String text) {
        // Metadata appears only when enabled and is cleared one second after the latest update.
        if (!ProxyFunctionality.isDisplayMetaData()) {
            return;
        }
        uiFragment.setMetaDataText(text);
        HANDLER.removeCallbacks(clearMetaDataTextRunnable);
        HANDLER.postDelayed(clearMetaDataTextRunnable, SCREEN_CLEAR_DELAY);
    }

    //********************************************* Overrides, Implementations  *********************************************//

    @Override
    protected void completeUsingBleDevice() {
        // The torch is told to turn everything off before the base class ends BLE use.
        if (bleManager != null) {
            bleManager.requestTurnOffAll();
        }
        super.completeUsingBleDevice();
    }

    /**
     * Refuses to start when the base class refuses, when the intent reports no camera permission
     * or no available camera, or when an offline scenario fails validation. Missing extras count
     * as true.
     */
    @Override
    protected boolean isAllowToStartActivity() {
        if (!super.isAllowToStartActivity()) {
            return false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            if (!intent.getBooleanExtra("PermissionGranted", true)) {
                RegulaLog.d("Don't have permissions to use camera");
                notifyClientAndFinishActivity(4,
                        new DocumentReaderException(1, getString(R.string.strApplicationDoNotHavePermission)));
                return false;
            }
            if (!intent.getBooleanExtra("AnyCameraAvailable", true)) {
                RegulaLog.d("Camera is not available");
                notifyClientAndFinishActivity(4,
                        new DocumentReaderException(1, getString(R.string.strCameraUnavailable)));
                return false;
            }
        }
        if (!ProxyFunctionality.isOnlineProcessing()
                && !DocumentReaderValidator.performScenarioCheck(DocumentReader.Instance().documentReaderCompletion)) {
            RegulaLog.d("Scenario is invalid");
            DocumentReader.Instance().unregisterReceiver();
            return false;
        }
        return true;
    }

    /**
     * When an animation ends, the current orientation's angle is replayed through
     * orientationChanged. The UI is only rebuilt if that angle maps to a different orientation or
     * a landscape update is still pending.
     */
    @Override
    public void onAnimationShowing(boolean animationShowing) {
        this.animationShowing = animationShowing;
        if (!animationShowing) {
            orientationChanged(LayoutOrientation.getDegreeValue(mCurrentOrientation));
        }
    }

    /**
     * Back is ignored while a torch image set is being recognized.
     */
    @Override
    public void onBackPressed() {
        if (frameProcessor.isProcessingSerialImages) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Routes overlay button clicks. Close stops any pending network response, sets videoStatus to
     * 1, closes the video and finishes with action 3 using the last finished page's results.
     */
    @Override
    public void onButtonClicked(int buttonId) {
        if (buttonId == R.id.skipPageBtn) {
            skipPageBtnClick();
        } else if (buttonId == R.id.swapCameraBtn) {
            cameraSwapBtnClick();
        } else if (buttonId == R.id.captureBtn) {
            captureBtnClick();
        } else if (buttonId == R.id.exitBtn) {
            RegulaLog.d("Click on close button");
            isRequestInProcess = false;
            videoStatus = 1;
            completeVideoEncoder();
            DocumentReader.Instance().documentReaderResults = lastPageResults;
            notifyClientAndFinishActivity(3, null);
        } else if (buttonId == R.id.lightBtn) {
            lightBtnClick();
        } else if (buttonId == R.id.changeFrameBtn) {
            changeFrameBtnClick();
        }
    }

    //    ********************************************* Camera Events *********************************************
    @Override
    public void onCameraOpened(boolean opened) {
        // The skip counters are reset on every open, so each camera's first frames are dropped. A
        // failed open releases the face detector and finishes with an error.
        RegulaLog.d("switch camera, ms: " + (System.currentTimeMillis() - startCameraSwitchTime));
        frameProcessor.mSkippedFrames = 0;
        frameProcessor.isSkipFrames = false;
        if (!opened) {
            if (faceDetector != null) {
                faceDetector.release();
            }
            notifyClientAndFinishActivity(4,
                    new DocumentReaderException(1, getString(R.string.strApplicationDoNotHavePermission)));
            return;
        }
        int camId = cameraFragment.getCamId();
        // The frame shape is recomputed for the camera that actually opened.
        mCropFrame = ProxyFunctionality.getCameraFrame(selectedScenario,
                DocumentReader.Instance().processParams().isManualCropAvailable());
        mIsCameraOpened = true;
        if (mSensorAccelerometer != null && mSensorManager != null) {
            mSensorManager.registerListener(this, mSensorAccelerometer, SensorManager.SENSOR_DELAY_UI);
        }
        if (mLightSensor != null && mSensorManager != null) {
            mSensorManager.registerListener(this, mLightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // With a known start orientation, the encoder is recreated for the new camera.
        if (startVideoOrientation != -1) {
            resetEncoder();
            isStartRecording = ProxyFunctionality.doRecordProcessingVideo();
        }
        // If the UI is already up, onUiReady runs again so the preview size and frame match the
        // new camera.
        if (isUiReady) {
            onUiReady();
        }
    }

    /**
     * Handles each recognition result: the action becomes the new status, torch sets and the
     * hologram check are handled, hints are updated, and the loop continues with the stored frame
     * or ends through handleCompletion.
     */
    @Override
    public void onCompleted(int action, DocumentReaderResults results, DocumentReaderException error) {
        RegulaLog.d("onFrameProcessingCompleted: action, " + action + ", error: " + error
                + ", isActivityDestroyed: " + isActivityDestroyed);
        if (isActivityDestroyed) {
            return;
        }
        // The reader reports 0 still processing, 1 done, 3 error; this screen's codes are 1, 0, 4.
        action = action == 0 ? 1 : action == 1 ? 0 : action == 3 ? 4 : action;
        synchronized (mutex) {
            mCurrentProcessingStatus = action;
        }
        frameProcessor.isProcessingSerialImages = false;
        boolean isDocumentFound = false;
        setCloseBtnVisible(ProxyFunctionality.isShowCloseButton());
        setIsoAndExposureTime();
        // When video recording is on, results carry the current video session id.
        if (results != null && ProxyFunctionality.doRecordProcessingVideo()
                && DocumentReader.Instance().videoCaptureSessionGuid != null) {
            results.videoCaptureSessionId = DocumentReader.Instance().videoCaptureSessionGuid.toString();
        }
        // Status 4 ends the run at once, passing the error to the client.
        if (mCurrentProcessingStatus == 4) {
            completeVideoEncoder();
            notifyClientAndFinishActivity(4, error);
            return;
        }
        // After a torch set (102) the stored images are cleared, so the next cycle collects a
        // fresh set.
        if (mCurrentProcessingStatus == 102) {
            frameProcessor.mUvL1Image = null;
            frameProcessor.mUvL2Image = null;
            frameProcessor.mWhiteL2Image = null;
            frameProcessor.mIrFImage = null;
            frameProcessor.mIrLImage = null;
            frameProcessor.mIrRImage = null;
            mIsSkipFocusingFrames = ProxyFunctionality.isSkipFocusingFrames();
        } else if (mCurrentProcessingStatus == 103 && results != null) {
            results.elapsedTime = (int) irElapsedTime;
        } else if (mCurrentProcessingStatus == 5 || mCurrentProcessingStatus == 1) {
            Boolean checkHologram = DocumentReader.Instance().processParams().checkHologram;
            if (checkHologram != null && checkHologram && cameraFragment.checkIfTorchAvailable()) {
                // Status 5 with the torch off starts the check: buttons off, validation off, torch
                // on, tilt animation and hint, then a return so nothing else runs. If the torch is
                // already on, scanning goes on at status 1.
                if (mCurrentProcessingStatus != 1) {
                    if (mCurrentProcessingStatus == 5) {
                        uiFragment.setCaptureBtnEnable(false);
                        DocumentReader.Instance().notifyClient(action, error);
                        uiFragment.setSwapButtonEnable(false);
                        frameProcessor.isFramesValidation = false;
                        mIsSkipFocusingFrames = true;
                        if (!cameraFragment.isFlashLightOn()) {
                            isCheckingHologram = true;
                            controlWhiteLight(true);
                            uiFragment.showHologramAnimation(results.hologramTiltType,
                                    null, 1f, null, null);
                            setMessageText(false, getString(R.string.strTiltTheDocumentHologram));
                            return;
                        }
                        mCurrentProcessingStatus = 1;
                    }
                } else if (cameraFragment.isFlashLightOn()) {
                    // Status 1 with the torch still on means the check has ended: validation and
                    // focus skipping are restored, the torch is turned off and the animation
                    // stopped.
                    mIsSkipFocusingFrames = ProxyFunctionality.isSkipFocusingFrames();
                    frameProcessor.isFramesValidation = true;
                    controlWhiteLight(false);
                    uiFragment.stopHologramAnimation();
                    isCheckingHologram = false;
                    return;
                }
            } else {
                // Without a hologram check, statuses 5 and 1 both continue as plain scanning at
                // status 1.
                mIsSkipFocusingFrames = ProxyFunctionality.isSkipFocusingFrames();
                mCurrentProcessingStatus = 1;
            }
        }
        int status = mCurrentProcessingStatus;
        // Every status except 0 and 6 keeps scanning; 0 and 6 fall through to the finishing code
        // below.
        if (status != 0 && status != 6) {
            // Statuses 1 and 102 with results adjust the camera's frame resolution to the result's
            // highResolution flag; action 102 also starts a torch cycle.
            if ((status == 1 || status == 102) && results != null) {
                if (cameraFragment != null) {
                    cameraFragment.updateFrameResolutionSize(results.highResolution);
                }
                if (action == 102) {
                    startUVWhiteImageProcess();
                }
            }
            if (results != null) {
                boolean isWarningShown = false;
                // Hints come from the position of the current page only. When the reader has no
                // position for that index, no tilt or size hint is given.
                if (results.documentPosition != null) {
                    ElementPosition position = results.documentPosition;
                    setMessageText(true, getString(R.string.strProcessingDocument));
                    updateMetadataTextView(getString(R.string.strPerspectiveAngle) + ": " + position.objIntAngleDev);
                    RegulaLog.d("Document tilt angle:" + position.objIntAngleDev);
                    RegulaLog.d("Document occupied area:" + position.objArea);
                    if (position.objIntAngleDev > OBJ_ANGLE_MAX) {
                        setMessageText(false, getString(R.string.strHoldDocumentStraight));
                        isWarningShown = true;
                    } else if (position.objArea < OBJ_AREA_MIN) {
                        setMessageText(false, getString(R.string.strDocumentTooSmall));
                        isWarningShown = true;
                    }
                    isDocumentFound = true;
                }
                // A quality result of 0 for the page shows the glare hint, unless a tilt or size
                // hint is already showing or the hologram check runs.
                if (!isWarningShown && results.getQualityResult(0, -1) == 0 && !isCheckingHologram) {
                    setMessageText(false, getString(R.string.strGlaresOnDocument));
                }
            }
            // A found document lights the frame for one second and starts the countdown to the
            // capture button.
            if (isDocumentFound) {
                uiFragment.drawFrame(mCropFrame, ProxyParamsCustomization.getCameraFrameActiveColor());
                HANDLER.removeCallbacks(clearFrameColor);
                HANDLER.postDelayed(clearFrameColor, SCREEN_CLEAR_DELAY);
                setUpHandlerForShowCaptureButton(ProxyFunctionality.getShowCaptureButtonDelayFromDetect(selectedScenario.seriesProcessMode));
            }
            // Action 1 reaches the client only with results. Action 5 is never passed on from
            // here; other actions always are.
            if (action == 1) {
                if (results != null) {
                    DocumentReader.Instance().notifyClient(0, error);
                }
            } else if (action != 5) {
                DocumentReader.Instance().notifyClient(action, error);
            }
            synchronized (mutex) {
                RegulaLog.d("onCompleted: finished with status " + action);
                // Under the lock, action 1 goes straight on with the frame stored during the last
                // recognition. Any other action only frees the slot and waits for the next frame.
                ImageData lastReceivedFrame = frameProcessor.mLastReceivedFrame;
                if (action == 1) {
                    RegulaLog.d("onCompleted: starting to process frame from memory");
                    recognizeImageProcessing(lastReceivedFrame);
                    frameProcessor.mLastReceivedFrame = null;
                } else {
                    RegulaLog.d("onCompleted: finished with status " + action);
                    frameProcessor.recognitionTaskFinishedWithoutFrame = true;
                }
            }
            return;
        }
        // In picture-on-bounds mode, the "Locate" pass has found the document. The saved scenario
        // is restored and a full photo is taken and processed with it.
        if (ProxyFunctionality.isPictureOnBoundsReady()) {
            if (ProxyFunctionality.isPictureOnBoundsReady()) {
                if (savedScenario != null && !savedScenario.isEmpty()) {
                    DocumentReader.Instance().processParams().scenario = savedScenario;
                    mCurrentProcessingStatus = 1;
                }
                disableUI();
                frameProcessor.mIsImgCapture = true;
                cameraFragment.takePicture(() -> blinkOnShutter(),
                        bitmap -> processPictureTaken(bitmap, DocumentReader.Instance().processParams().scenario));
            }
        } else {
            // Otherwise the final status is passed to handleCompletion, which picks the next page
            // or finishes.
            handleCompletion(results, mCurrentProcessingStatus);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may already have decided to finish; nothing is set up then.
        if (isFinishCreationActivity) {
            return;
        }
        // Picture-on-bounds mode first scans with "Locate" and keeps the caller's scenario for the
        // full photo.
        if (ProxyFunctionality.isPictureOnBoundsReady()) {
            savedScenario = DocumentReader.Instance().processParams().getScenario();
            DocumentReader.Instance().processParams().setScenario("Locate");
        }
        long startTime = System.currentTimeMillis();
        selectedScenario = CoreScenarioUtil.getDefaultScenario(ProxyFunctionality.getOnlineProcessingConfiguration());
        if (ProxyFunctionality.isOnlineProcessing()) {
            networkService = new NetworkService.Builder(ProxyFunctionality.getOnlineProcessingConfiguration()).build();
        }
        setContentView(R.layout.reg_activity_capture_new);
        mOverlayUIRoot = findViewById(R.id.overlayUi);
        mCameraUi = findViewById(R.id.cameraUi);
        // The frame is redrawn whenever the overlay's bottom edge moves.
        mOverlayUIRoot.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (uiFragment != null && bottom != oldBottom) {
                uiFragment.drawFrame(mCropFrame, ProxyParamsCustomization.getCameraFrameDefaultColor());
            }
        });
        int defaultCamId = getIntent().getIntExtra("cameraID", -1);
        mCropFrame = ProxyFunctionality.getCameraFrame(selectedScenario,
                DocumentReader.Instance().processParams().isManualCropAvailable());
        captureMode = DocumentReader.Instance().functionality().getCaptureMode();
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            mRawAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // The linear-acceleration sensor is only requested when motion control is on, so shake
            // detection is off by default.
            if (ProxyFunctionality.isVideoCaptureMotionControl()) {
                mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            }
        }
        // Created here but only enabled in onResume, when free rotation is allowed.
        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                orientationChanged(orientation);
            }
        };
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A camera fragment kept by the fragment manager is reused; only a new one gets the
        // default camera id and parameters.
        cameraFragment = (RegCameraFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        camCount = Camera.getNumberOfCameras();
        if (cameraFragment == null) {
            cameraFragment = getNewCameraFragment();
            Bundle args = new Bundle();
            args.putInt("cameraID", defaultCamId);
            cameraFragment.setArguments(args);
            fragmentManager.beginTransaction().add(R.id.cameraUi, cameraFragment, FRAGMENT_TAG).commit();
            setCameraFragmentParameters();
        }
        cameraFragment.setPreviewSize(ProxyFunctionality.getPreviewWidth(), ProxyFunctionality.getPreviewHeight());
        cameraFragment.setZoomRatio(ProxyFunctionality.getZoomFactor());
        gestureDetector = new GestureDetector(this, onGestureListener);
        scaleGestureDetector = new ScaleGestureDetector(this, onScaleGestureListener);
        RegulaLog.d("OnCreate finished, ms: " + (System.currentTimeMillis() - startTime));
    }

    @Override
    protected void onDestroy() {
        // Marks the activity destroyed, so late results are dropped, then ends BLE use and removes
        // every callback still queued on HANDLER before it can reach the old UI.
        super.onDestroy();
        if (isUiReady && uiFragment != null) {
            uiFragment.onDestroy();
        }
        isUiReady = false;
        isActivityDestroyed = true;
        completeUsingBleDevice();
        if (faceDetector != null) {
            faceDetector.onDestroy();
            faceDetector = null;
        }
        HANDLER.removeCallbacksAndMessages(null);
        gestureDetector = null;
        scaleGestureDetector = null;
        orientationEventListener = null;
    }

    @Override
    public void onFragmentTouchEvent(MotionEvent event) {
        // Pinch zoom only reaches the scale detector when zoom is enabled and the camera supports
        // it; taps always reach the gesture detector.
        if (ProxyFunctionality.isZoomEnabled(cameraFragment.isZoomSupported()) && scaleGestureDetector != null) {
            scaleGestureDetector.onTouchEvent(event);
        }
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
    }

    @Override
    public void onFrame(byte[] frame) {
        // Every frame is encoded once recording has a start orientation, including frames that are
        // skipped below.
        if (startVideoOrientation != -1) {
            addFrameToEncoder(frame);
        }
        // The gates below are checked in order: the first frames after opening, focus movement,
        // paused skipping, and a missing UI.
        if (frameProcessor.mSkippedFrames < SKIP_FRAMES_THRESHOLD) {
            RegulaLog.d("Skipping frame " + frameProcessor.mSkippedFrames + " of " + SKIP_FRAMES_THRESHOLD);
            synchronized (mutex) {
                frameProcessor.mSkippedFrames++;
            }
            return;
        }
        if (mIsSkipFocusingFrames && cameraFragment.isFocusMoving() && frameProcessor.isFramesValidation) {
            RegulaLog.d("Focusing pause, ignoring");
            return;
        }
        if (frameProcessor.isSkipFrames || !isUiReady) {
            return;
        }
        if (cameraFragment.isExposureStable()) {
            RegulaLog.d("exposure stable");
        }
        // The newest frame is always stored first, so onCompleted can continue with it even if
        // this call returns early.
        synchronized (mutex) {
            frameProcessor.mLastReceivedFrame = generateImageData(frame, 0, 0, 0);
            RegulaLog.d("onFrame: last frame saved to memory");
        }
        // In fit-document mode at status 1, frames are stored but recognition does not start from
        // this method.
        if (ProxyFunctionality.isFitDocumentIntoFrame(captureMode) && mCurrentProcessingStatus == 1) {
            return;
        }
        RegulaLog.d("Frame arrived from Fragment");
        if (mCurrentProcessingStatus == 0) {
            RegulaLog.d("onFrame: Preview frame when completed already, ignoring");
            return;
        }
        // Movement and running animations pause recognition without clearing the stored frame.
        if (mIsDeviceMoving && frameProcessor.isFramesValidation) {
            RegulaLog.d("onFrame: Device is moving, ignoring");
            return;
        }
        if (animationShowing) {
            RegulaLog.d("onFrame: Animation pause, ignoring");
            return;
        }
        // With the BLE torch, frames wait while the device is searched for or connection state is
        // 0 or 1. At status 102 with state 2, a torch cycle starts when a UV image is missing.
        if (shouldUseBleDevice()) {
            if (bleManager == null) {
                return;
            }
            if (isSearchBTDevice()) {
                RegulaLog.d("Searching BLE device, pausing");
                return;
            }
            if (bleManager.getConnectionState() == 1 || bleManager.getConnectionState() == 0) {
                RegulaLog.d("BLE device is connecting, pausing");
                return;
            }
            if (mCurrentProcessingStatus == 102 && bleManager.getConnectionState() == 2) {
                if ((frameProcessor.mUvL1Image == null || frameProcessor.mUvL2Image == null)
                        && startUVWhiteImageProcess()) {
                    return;
                }
            }
        }
        // Frames wait until the camera has applied pending resolution and settings changes.
        if (!cameraFragment.isUpdateResolutionCompleted() || !cameraFragment.isUpdateSettingsCompleted()) {
            return;
        }
        int status = mCurrentProcessingStatus;
        if (status == 102) {
            // Once the torch set is complete and no task runs, the in-process frame becomes the
            // white image. WP7 devices go on to infrared: status 103, an infrared flash request
            // and a switch to camera 2. Other devices submit the four images together.
            if (processFindingCoupleImages(frame) && frameProcessor.recognitionTaskFinishedWithoutFrame) {
                frameProcessor.mWhiteL1Image = frameProcessor.mInProcessFrame;
                if (CameraUtil.isWP7Device()) {
                    mCurrentProcessingStatus = 103;
                    if (DocumentReader.Instance().processParams().scenario.equals("Test3")) {
                        frameProcessor.mWhiteL1Image = frameProcessor.mLastReceivedFrame;
                        bleManager.requestFlashingFullIR();
                    } else {
                        bleManager.requestFlashingLeftIR();
                    }
                    switchToCamera(2);
                } else {
                    uiFragment.toggleLoadingInd(true);
                    recognizeSerialImages(frameProcessor.mInProcessFrame, frameProcessor.mUvL1Image,
                            frameProcessor.mUvL2Image, frameProcessor.mWhiteL2Image);
                }
                frameProcessor.isFramesValidation = true;
            }
        } else if (status == 1) {
            // "Test" and "Test2" on the infrared camera end at once with a single text field
            // holding the time since the flash request, e.g. "Time: 850 ms".
            if (ProxyFunctionality.isInfraredCamera(cameraFragment.getCamId())
                    && (DocumentReader.Instance().processParams().scenario.equals("Test")
                    || DocumentReader.Instance().processParams().scenario.equals("Test2"))) {
                mCurrentProcessingStatus = 0;
                if (DocumentReader.Instance().documentReaderResults == null) {
                    DocumentReader.Instance().documentReaderResults = new DocumentReaderResults();
                }
                long currentTimeMillis = System.currentTimeMillis();
                DocumentReader.Instance().documentReaderResults.textResult = new DocumentReaderTextResult();
                DocumentReaderTextField field = new DocumentReaderTextField();
                field.fieldType = eVisualFieldType.FT_SURNAME_AND_GIVEN_NAMES;
                DocumentReaderValue value = new DocumentReaderValue();
                value.sourceType = 3;
                value.value = "Time: " + (currentTimeMillis - startFullAuthTime) + " ms";
                field.values.add(value);
                if (DocumentReader.Instance().documentReaderResults.textResult == null) {
                    DocumentReader.Instance().documentReaderResults.textResult = new DocumentReaderTextResult();
                }
                DocumentReader.Instance().documentReaderResults.textResult.fields.add(field);
                notifyClientAndFinishActivity(0, null);
                return;
            }
            // At status 1, a new recognition starts only when the previous one has finished.
            // Otherwise the stored frame waits for onCompleted.
            if (frameProcessor.recognitionTaskFinishedWithoutFrame) {
                RegulaLog.d("onFrame: starting frame processing from camera");
                recognizeImageProcessing(frameProcessor.mLastReceivedFrame);
            }
        } else if (ProxyFunctionality.isInfraredCamera(cameraFragment.getCamId()) && mCurrentProcessingStatus == 103) {
            // "Test3" ends the infrared step with the elapsed-time field, turns the torch off and
            // closes the camera.
            if (DocumentReader.Instance().processParams().scenario.equals("Test3")) {
                mCurrentProcessingStatus = 0;
                long currentTimeMillis = System.currentTimeMillis();
                DocumentReader.Instance().documentReaderResults.textResult = new DocumentReaderTextResult();
                DocumentReaderTextField field = new DocumentReaderTextField();
                field.fieldType = eVisualFieldType.FT_SURNAME_AND_GIVEN_NAMES;
                DocumentReaderValue value = new DocumentReaderValue();
                value.sourceType = 3;
                value.value = "Time: " + (currentTimeMillis - startFullAuthTime) + " ms";
                field.values.add(value);
                DocumentReader.Instance().documentReaderResults.textResult.fields.add(field);
                bleManager.requestTurnOffAll();
                cameraFragment.closeCamera();
                notifyClientAndFinishActivity(0, null);
                return;
            }
            // The first infrared frame is stored with light type 8, then the other side is
            // flashed. Frames are skipped for 100 ms so the next stored frame belongs to the new
            // flash.
            if (frameProcessor.mIrLImage == null) {
                RegulaLog.d("first IR frame, ms: " + (System.currentTimeMillis() - startCameraSwitchTime));
                cameraFragment.cameraConfigLocker(false, true);
                frameProcessor.mIrLImage = frameProcessor.mLastReceivedFrame;
                frameProcessor.mIrLImage.getImageParams().lightType = 8;
                bleManager.requestFlashingRightIR();
                frameProcessor.isSkipFrames = true;
                HANDLER.postDelayed(() -> frameProcessor.isSkipFrames = false, 100L);
            } else if (frameProcessor.mIrRImage == null) {
                // The second infrared frame is stored with light type 16, the time is recorded,
                // settings are unlocked and the torch turned off. All six images are then
                // submitted as one set.
                irElapsedTime = System.currentTimeMillis() - startFullAuthTime;
                String elapsedTime = "Time: " + irElapsedTime + " ms";
                RegulaLog.d("FullAuth time: " + elapsedTime);
                frameProcessor.mIrRImage = frameProcessor.mLastReceivedFrame;
                frameProcessor.mIrRImage.getImageParams().lightType = 16;
                frameProcessor.isSkipFrames = true;
                uiFragment.toggleLoadingInd(true);
                if (cameraFragment != null) {
                    cameraFragment.cameraConfigLocker(false, false);
                    isCameraSettingsLocked = false;
                    bleManager.requestTurnOffAll();
                }
                recognizeSerialImages(frameProcessor.mWhiteL1Image, frameProcessor.mUvL1Image,
                        frameProcessor.mUvL2Image, frameProcessor.mWhiteL2Image,
                        frameProcessor.mIrLImage, frameProcessor.mIrRImage);
            }
        }
    }

    @Override
    protected void onPause() {
        // Pausing stops the sensors and marks a task as running, so no frame starts while paused.
        // It also hides the loading indicator, turns the torch off and releases the face detector.
        super.onPause();
        unregisterAllListeners();
        recognitionTaskFrame(false);
        if (uiFragment != null) {
            uiFragment.toggleLoadingInd(false);
        }
        if (cameraFragment != null) {
            cameraFragment.flashLight(false);
        }
        if (faceDetector != null) {
            faceDetector.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean isOrientationListenerEnabled = false;
        // A fixed orientation setting pins the layout: 1 gives 0, 4 gives 2 and 3 gives 1.
        // Otherwise rotation is free, with 2 forcing landscape and the listener tracking the angle
        // when the device can detect it.
        if (ProxyFunctionality.getOrientation() == 1 || selectedScenario.frameOrientation == 1) {
            mCurrentOrientation = 0;
            startVideoOrientation = 0;
        } else if (ProxyFunctionality.getOrientation() == 4 || selectedScenario.frameOrientation == 4) {
            mCurrentOrientation = 2;
            startVideoOrientation = 2;
        } else if (ProxyFunctionality.getOrientation() == 3 || selectedScenario.frameOrientation == 3) {
            mCurrentOrientation = 1;
            startVideoOrientation = 1;
        } else {
            if (ProxyFunctionality.getOrientation() == 2 || selectedScenario.frameOrientation == 2) {
                mCurrentOrientation = 2;
                startVideoOrientation = 2;
                mForceUpdateWhenLandscape = true;
            }
            if (mRawAccelerometer != null && orientationEventListener.canDetectOrientation()) {
                orientationEventListener.enable();
                isOrientationListenerEnabled = true;
            } else {
                mCurrentOrientation = 0;
                startVideoOrientation = 0;
            }
        }
        // With the listener enabled, the raw accelerometer gives one early reading and the
        // listener rebuilds the UI. Otherwise no orientation event arrives, so the UI is built
        // here.
        if (isOrientationListenerEnabled) {
            mSensorManager.registerListener(this, mRawAccelerometer, SensorManager.SENSOR_DELAY_UI);
        } else {
            replaceUiFragment();
        }
        // Recognition is released unless the BLE help dialog is showing.
        if (btDeviceHelpFragment == null || !btDeviceHelpFragment.isVisible()) {
            recognitionTaskFrame(true);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        if (type == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            int angle = 0;
            // From the first raw reading, an x beyond ±5 with y within ±5 selects 90 or -90. Only
            // a reading that selects neither passes angle 0 to orientationChanged, and the sensor
            // is unregistered after this one event.
            if (x < -5.0F && y < 5.0F && y > -5.0F) {
                angle = 90;
            } else if (x > 5.0F && y < 5.0F && y > -5.0F) {
                angle = -90;
            }
            if (angle == 0) {
                orientationChanged(angle);
            }
            mSensorManager.unregisterListener(this, mRawAccelerometer);
        } else if (type == Sensor.TYPE_LINEAR_ACCELERATION) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            long curTime = System.currentTimeMillis();
            long prevUpdate = lastUpdate;
            // Samples less than 30 ms apart only clear the moving flag. Each later sample is
            // scored against the previous one and then becomes the new baseline.
            if (curTime - prevUpdate > 30L) {
                lastUpdate = curTime;
                // The score sums the axis changes before taking the absolute value. x+y+z going
                // from 0.2 to 1.4 over 40 ms gives 1.2 / 40 * 10000 = 300, which is over 150, so
                // the device is moving.
                if (Math.abs(x + y + z - last_x - last_y - last_z) / (curTime - prevUpdate) * 10000.0F
                        > SHAKE_THRESHOLD) {
                    synchronized (mutex) {
                        mIsDeviceMoving = true;
                    }
                    // The "keep still" hint clears itself after 1000 ms.
                    setMessageText(false, getString(R.string.strKeepDeviceStill), SCREEN_CLEAR_DELAY);
                } else {
                    synchronized (mutex) {
                        mIsDeviceMoving = false;
                    }
                }
                last_x = x;
                last_y = y;
                last_z = z;
            } else {
                synchronized (mutex) {
                    mIsDeviceMoving = false;
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /** The camera drops frames while focusing only when this screen skips them too. */
    @Override
    public boolean isFocusMoving() {
        return mIsSkipFocusingFrames && frameProcessor.isFramesValidation;
    }

    @Override
    public void onUiReady() {
        // Called by the new UI fragment and again from onCameraOpened. It does nothing before
        // onCreate has set the scenario or before a fragment exists.
        if (selectedScenario == null) {
            return;
        }
        if (uiFragment == null) {
            return;
        }
        // The encoder is set up and the UI marked ready before any text is written, because
        // setMessageText ignores writes while isUiReady is false.
        setupVideoEncoderSettings();
        isUiReady = true;
        animationShowing = false;
        performCustomization();
        // The first hint depends on the mode. With the BLE torch, nothing is written until it is
        // connected, so the search and connect texts stay.
        if (ProxyFunctionality.isFitDocumentIntoFrame(captureMode)) {
            setMessageText(true, getString(R.string.strPlaceDocumentInFrame));
        } else if (shouldUseBleDevice()) {
            if (bleManager != null && bleManager.isConnected()) {
                setMessageText(true, getString(R.string.strLookingDocument));
            }
        } else {
            setMessageText(true, getString(R.string.strLookingDocument));
        }
        uiFragment.setSelectedScenario(selectedScenario);
        uiFragment.setDoublePageSpread(DocumentReader.Instance().processParams().doublePageSpread);
        // The preview size and frame need an open camera. Without one, onCameraOpened calls this
        // method again later.
        if (mIsCameraOpened) {
            uiFragment.setCameraPreviewSize(cameraFragment.getCameraOrientation(), cameraFragment.getPreviewHeight(),
                    cameraFragment.getPreviewWidth());
            uiFragment.setIsFullScreenPreview(cameraFragment.isFullScreenPreview());
            uiFragment.drawFrame(mCropFrame, ProxyParamsCustomization.getCameraFrameDefaultColor());
            // The help animation is shown at most once per activity, and only when the UI reports
            // it was shown.
            if (ProxyParamsCustomization.isShowHelpAnimation() && !mIsHelpAnimationShowed) {
                mIsHelpAnimationShowed = uiFragment.showAssistAnimation(ProxyParamsCustomization.getHelpAnimationImage(this,
                        selectedScenario), ProxyParamsCustomization.getHelpAnimationImageScaleType(),
                        ProxyParamsCustomization.getHelpAnimationImageMatrix());
            }
        }
        if (showSkipBtn) {
            uiFragment.showSkipPageBtn();
        }
        setUpHandlerForShowCaptureButton(ProxyFunctionality.getShowCaptureButtonDelayFromStart(selectedScenario.seriesProcessMode));
        uiFragment.setCameraSwapBtnVisible(ProxyFunctionality.isShowCameraSwitchButton() && camCount > 1);
        uiFragment.setLightBtnVisible(cameraFragment.checkIfTorchAvailable() && ProxyFunctionality.isShowTorchButton());
        uiFragment.setCloseBtnVisible(ProxyFunctionality.isShowCloseButton());
        uiFragment.setChangeFrameBtnVisible(ProxyFunctionality.isShowChangeFrameButton() && !mCropFrame.equals("none"));
        uiFragment.setCaptureBtnVisible(mIsCaptureBtnVisible);
        if (shouldUseBleDevice()) {
            uiFragment.setBleUiVisible(true);
            if (bleManager != null && bleManager.isConnected()) {
                uiFragment.setBleStateColor(Color.GREEN);
                if (!CameraUtil.isWP7Device()) {
                    uiFragment.setBatteryVisible(true);
                    uiFragment.updateBatteryLevel(bleManager.getBatteryValue());
                }
            } else {
                uiFragment.setBleStateColor(Color.WHITE);
            }
        } else {
            uiFragment.setBleUiVisible(false);
        }
        // A next-page animation requested before this rebuild is shown now.
        showNextPageAnimation();
    }

    @Override
    public void performCustomization() {
        if (uiFragment == null) {
            return;
        }
        // A custom status pins the main line: the flag is cleared just long enough for
        // setMessageText to write the custom text, then set so that later writes are dropped.
        // Without a custom text the pin is released.
        String status = ProxyParamsCustomization.getStatus();
        if (status != null) {
            if (!isCustomStatus) {
                HANDLER.removeCallbacks(clearMainTextRunnable);
            }
            isCustomStatus = false;
            setMessageText(true, status);
            isCustomStatus = true;
        } else {
            isCustomStatus = false;
        }
        String resultStatus = ProxyParamsCustomization.getResultStatus();
        if (resultStatus != null) {
            if (!isCustomResultStatus) {
                HANDLER.removeCallbacks(clearCurrentTextRunnable);
            }
            isCustomResultStatus = false;
            setMessageText(false, resultStatus);
            isCustomResultStatus = true;
        } else {
            isCustomResultStatus = false;
        }
        if (ProxyParamsCustomization.isShowStatusMessages()) {
            mMainTextStatusVisibility = View.VISIBLE;
        } else {
            mMainTextStatusVisibility = View.INVISIBLE;
        }
        uiFragment.setMessageVisibility(true, mMainTextStatusVisibility);
        // When result messages are off, any pending clear is cancelled and the line stays
        // invisible.
        if (!ProxyParamsCustomization.isShowResultStatusMessages()) {
            HANDLER.removeCallbacks(clearCurrentTextRunnable);
            mMessageTextStatusVisibility = View.INVISIBLE;
        } else {
            mMessageTextStatusVisibility = View.VISIBLE;
        }
        uiFragment.setMessageVisibility(false, mMessageTextStatusVisibility);
        uiFragment.setMessageColor(true, ProxyParamsCustomization.getStatusTextColor());
        uiFragment.setMessageTypeface(true, ProxyParamsCustomization.getStatusTextFont());
        uiFragment.setMessageSize(true, ProxyParamsCustomization.getStatusTextSize());
        uiFragment.setMessageBackColor(true, Color.TRANSPARENT);
        uiFragment.setMessageColor(false, ProxyParamsCustomization.getResultStatusTextColor());
        uiFragment.setMessageTypeface(false, ProxyParamsCustomization.getResultStatusTextFont());
        uiFragment.setMessageSize(false, ProxyParamsCustomization.getResultStatusTextSize());
        uiFragment.setMessageBackColor(false, ProxyParamsCustomization.getResultStatusBackgroundColor(this));
        uiFragment.setMultipageButtonBackgroundColor(ProxyParamsCustomization.getMultipageButtonBackgroundColor(this));
        uiFragment.setProgressBarColor(ProxyParamsCustomization.getActivityIndicatorColor(this));
        uiFragment.setStatusPositionMultiplier(ProxyParamsCustomization.getStatusPositionMultiplier());
        uiFragment.setResultStatusPositionMultiplier(ProxyParamsCustomization.getResultStatusPositionMultiplier());
        uiFragment.setBorderBackgroundImage(ProxyParamsCustomization.getBorderBackgroundImage(this));
        uiFragment.setCustomStatusText(ProxyParamsCustomization.getCustomLabelStatus());
        uiFragment.setCustomStatusPositionMultiplier(ProxyParamsCustomization.getCustomStatusPositionMultiplier());
        // The background mask alpha becomes 0 when the scenario and camera do not show a mask.
        uiFragment.setBackgroundMaskAlpha(ProxyParamsCustomization.isShowBackgroundMask()
                ? ProxyParamsCustomization.getBackgroundMaskAlpha() : 0.0F);
        uiFragment.setCameraFrameCornerRadius(ProxyParamsCustomization.getCameraFrameCornerRadius());
        uiFragment.setCameraFrameLineCap(ProxyParamsCustomization.getCameraFrameLineCap());
        uiFragment.setCameraFrameOffsetWidth(ProxyParamsCustomization.getCameraFrameOffsetWidth());
        uiFragment.setCameraFrameVerticalPositionMultiplier(ProxyParamsCustomization.getCameraFrameVerticalPositionMultiplier());
        uiFragment.setCameraFrameBorderWidth(ProxyParamsCustomization.getCameraFrameBorderWidth(this));
        uiFragment.setCameraFrameShapeType(ProxyParamsCustomization.getCameraFrameShapeType());
        uiFragment.setCameraFrameLineLength(ProxyParamsCustomization.getCameraFrameLineLength(this));
        uiFragment.setCloseBtnImageDrawable(ProxyParamsCustomization.getCloseButtonDrawable(this));
        uiFragment.setCameraSwapBtnImageDrawable(ProxyParamsCustomization.getCameraSwitchButtonDrawable(this));
        // The torch icon reflects the camera's current torch state, so a rebuilt UI keeps it
        // correct.
        if (cameraFragment.isFlashLightOn()) {
            uiFragment.setLightBtnImageDrawable(ProxyParamsCustomization.getTorchImageOnDrawable(this));
        } else {
            uiFragment.setLightBtnImageDrawable(ProxyParamsCustomization.getTorchImageOffDrawable(this));
        }
        uiFragment.setChangeFrameBtnImageDrawable(getFrameButtonImage(mCropFrame));
        uiFragment.setCaptureBtnImageDrawable(ProxyParamsCustomization.getCaptureButtonDrawable(this));
        uiFragment.setToolbarHeight((int) ProxyParamsCustomization.getToolbarSize(this));
    }

    protected void setCameraFragmentParameters() {
        // Reapplies the focus-skip setting and fixed frame rate before each camera start; nothing
        // is done without a camera fragment.
        if (cameraFragment == null) {
            return;
        }
        mIsSkipFocusingFrames = ProxyFunctionality.isSkipFocusingFrames();
        cameraFragment.setFixedFps(ProxyFunctionality.isUseAuthenticator());
    }

    /**
     * Creates the encoder only when recording is on, the start orientation is known and no encoder
     * exists. On completion, status 2 and missing files are ignored; otherwise the file goes to
     * the client's completion when it is still present.
     */
    @Override
    protected void setupVideoEncoderSettings() {
        if (ProxyFunctionality.doRecordProcessingVideo() && startVideoOrientation != -1 && videoEncoder == null) {
            videoEncoder = new VideoEncoder(this, false, DocumentReader.Instance().processingVideoPath);
            super.setupVideoEncoderSettings();
            videoEncoder.startEncode((status, path) -> {
                if (status == 2) {
                    return;
                }
                File file = new File(path);
                if (!file.exists()) {
                    return;
                }
                IVideoEncoderCompletion completion;
                if (DocumentReader.Instance().videoEncoderCompletion != null) {
                    completion = DocumentReader.Instance().videoEncoderCompletion.get();
                } else {
                    completion = null;
                }
                if (completion != null) {
                    completion.onVideoRecorded(DocumentReader.Instance().videoCaptureSessionGuid.toString(), file);
                }
            });
            isStartRecording = true;
        }
    }

    private void setMessageText(boolean isMainStatus, String text, int clearDelay) {
        // Writes nothing while the UI is being rebuilt or while a custom status pins the target
        // line. Each write reapplies the configured visibility.
        if (!isUiReady) {
            return;
        }
        if (isCustomStatus && isMainStatus || isCustomResultStatus && !isMainStatus) {
            return;
        }
        int visibility = isMainStatus ? mMainTextStatusVisibility : mMessageTextStatusVisibility;
        uiFragment.setMessageVisibility(isMainStatus, visibility);
        if (isMainStatus) {
            uiFragment.setStatusText(text);
        } else {
            uiFragment.setResultStatusText(text);
        }
        // A delay of 0 keeps the text on screen. A positive delay replaces any pending clear for
        // that line, so only the latest text's timer runs.
        if (clearDelay > 0) {
            if (isMainStatus) {
                HANDLER.removeCallbacks(clearMainTextRunnable);
                HANDLER.postDelayed(clearMainTextRunnable, clearDelay);
            } else {
                HANDLER.removeCallbacks(clearCurrentTextRunnable);
                HANDLER.postDelayed(clearCurrentTextRunnable, clearDelay);
            }
        }
    }

    private RegCameraFragment getNewCameraFragment() {
        // Camera mode 2 selects the Camera2 fragment; every other mode uses the legacy camera
        // fragment.
        return ProxyFunctionality.getCameraMode() == 2 ? new Camera2Fragment() : new CameraFragment();
    }

    private boolean isManualWhiteUvProcess() {
        // Manual White+UV requires capture mode 2 and a connected torch that the scenario uses.
        return captureMode == 2 && isUVTorchReady();
    }

    private boolean isUVTorchReady() {
        return bleManager != null && bleManager.isConnected() && shouldUseBleDevice();
    }

    private void setMessageTextOnUIThread(String text) {
        // Lets BLE callbacks, which may not run on the main thread, update the main status through
        // HANDLER.
        HANDLER.post(() -> setMessageText(true, text));
    }

    @Override
    protected BleManagerCallback getBleManagerCallbacks() {
        return bleManagerCallbacks;
    }

    @Override
    public void performRequestFromCore(RequestResponseData data, boolean isAuthenticate, String urlForAuthenticator) {
    }

    @Override
    protected boolean shouldUseBleDevice() {
        // The BLE torch is used only when the authenticator option is on and the scenario asks for
        // the UV torch.
        return ProxyFunctionality.isUseAuthenticator() && selectedScenario.uvTorch;
    }
}
