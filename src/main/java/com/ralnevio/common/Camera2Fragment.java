/*
 * Runs a device camera through the Camera2 API for a fragment: it opens the chosen or first
 * back-facing camera, picks a frame size, and streams YUV frames to both a TextureView preview and
 * an ImageReader. Each frame is converted to NV21 on a background HandlerThread, then posted to
 * the main HANDLER, either for notifyWithFrame or, after a still capture, as a Bitmap for the
 * picture callback. mCurrentState is shared by the capture callback and the image listener and
 * decides what each result or frame is used for. openCameraAndPreview starts the thread and opens
 * the camera, onOpened builds the session, and releaseCamera tears everything down and stops the
 * thread. Zoom is digital, done with a sensor crop region taken from a precomputed table of
 * ratios.
 */
package com.ralnevio.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ralnevio.common.utils.CameraUtil;
import com.ralnevio.common.utils.RegulaLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Camera2 version of RegCameraFragment; fields used here but not declared, such as mCameraId,
 * mZoomRatios, isCameraOpened and the focus flags, are inherited and set by this class.
 */
@SuppressWarnings("deprecation")
public class Camera2Fragment extends RegCameraFragment {
    /**
     * Format of the ImageReader; every image is converted to NV21, which is why getFrameFormat
     * reports NV21 and not this value.
     */
    private static final int PREVIEW_FORMAT = ImageFormat.YUV_420_888;
    /**
     * Values of mCurrentState, read on the background thread by mCaptureCallback and the image
     * listener, and on HANDLER when a frame is delivered.
     */
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_WAITING_LOCK = 1;
    private static final int STATE_AUTO_FOCUS = 2;
    private static final int STATE_PICTURE_TAKEN = 3;
    /**
     * A {@link TextureView} for camera preview.
     */
    private TextureView mTextureView;
    /**
     * A reference to the opened {@link CameraDevice}.
     */
    private CameraDevice mCameraDevice;
    /**
     * Receives every preview frame and the still capture, holding at most three images at once; it
     * is recreated when the frame size changes.
     */
    private ImageReader mImageReader;
    /**
     * A {@link CameraCaptureSession } for camera preview.
     */
    private CameraCaptureSession mCameraCaptureSession;

    /**
     * A {@link CaptureRequest.Builder} for camera preview.
     */
    private CaptureRequest.Builder mPreviewRequestBuilder;
    /**
     * Wraps the TextureView's SurfaceTexture and is one of the two targets of every preview
     * request.
     */
    private Surface previewSurface;

    /**
     * Also serves as the frame and picture size reported to callers; null until a camera has been
     * opened.
     */
    private Size mPreviewSize;
    /**
     * Kept from the stream configuration map so the size can be chosen again later; cleared on
     * release.
     */
    private Size[] mOutputSizes;

    private int mCurrentState;
    /**
     * Gate that lets only one converted frame be in flight: cleared on the background thread when
     * a frame is taken, set again on HANDLER after it is delivered.
     */
    private boolean isReadyToNextFrame = true;
    /**
     * First frame of each opening makes the TextureView visible again after releaseCamera hid it.
     */
    private boolean hasReceivedFrame = false;
    /**
     * Measured after the first layout pass and used to size the preview once the camera opens.
     */
    private int originalTextureViewWidth;
    private int originalTextureViewHeight;
    private PictureCallback pictureCallback;

    /**
     * Sensor values from preview results, in seconds, written under lock.
     */
    private double mExposureTime;
    private double mFrameDuration;
    private int mSensorSensitivity;

    private CameraManager mCameraManager;

    /**
     * Created for each opening and quit on release; camera callbacks and the image listener run on
     * its looper.
     */
    private HandlerThread mBackgroundThread;

    private Handler mBackgroundHandler;
    /**
     * Last crop computed by applyZoom, applied to the preview builder; null until zoom is applied.
     */
    private Rect mScalarCropRegion;
    /**
     * Pending focus listener; it is called at most once and then cleared.
     */
    private AutoFocusCallback autoFocusCallback;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCameraManager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public int getViewResourceId() {
        return R.layout.reg_fragment_camera2;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTextureView = view.findViewById(R.id.texture);
        previewParent = view.findViewById(R.id.previewParent);

        // Posted so the size is read after layout; measured sizes are still zero when
        // onViewCreated runs.
        mTextureView.post(new Runnable() {
            @Override
            public void run() {
                originalTextureViewHeight = mTextureView.getMeasuredHeight();
                originalTextureViewWidth = mTextureView.getMeasuredWidth();
            }
        });
    }

    @Override
    protected void openCameraAndPreview() {
        // The thread must exist first, since its handler is handed to the ImageReader and to
        // CameraManager.openCamera.
        openBackgroundThread();
        // If the texture is not ready yet, the listener opens the camera once it becomes
        // available.
        if (mTextureView.isAvailable())
            openCamera();
        else
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
    }

    @Override
    protected void releaseCamera() {
        // Teardown runs session, request targets, device, then reader, and clears every flag so a
        // later openCameraAndPreview starts from scratch.
        if (mCameraCaptureSession != null) {
            mCameraCaptureSession.close();
            mCameraCaptureSession = null;
        }

        if (mPreviewRequestBuilder != null) {
            mPreviewRequestBuilder.removeTarget(previewSurface);
            // mImageReader is non-null here, because the builder is only created in
            // createPreviewSession after the reader exists.
            mPreviewRequestBuilder.removeTarget(mImageReader.getSurface());
            mPreviewRequestBuilder = null;
            previewSurface = null;
        }

        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }

        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        // Stays hidden until the image listener receives the first frame of the next opening.
        mTextureView.setVisibility(View.INVISIBLE);
        isCameraOpened = false;
        takingPicture = false;
        hasReceivedFrame = false;
        isReadyToNextFrame = true;
        mScalarCropRegion = null;
        mOutputSizes = null;

        // quitSafely still runs messages already due, so callbacks queued before release can still
        // arrive.
        closeBackgroundThread();
    }

    @Override
    public void autoFocus(int x, int y, int width, int height, boolean relative, AutoFocusCallback focusCallback) {
        autoFocusCallback = focusCallback;

        MeteringRectangle meteringRectangle = null;

        try {
            // Touch x and y are scaled from view size to sensor size, then used as the rectangle's
            // top and left. Example: x 540 of width 1080 and y 960 of height 1920 on a 4000x3000
            // array give x 1500 and y 2000, so a 300x300 area at left 1850, top 1350.
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(String.valueOf(mCameraId));
            Rect sensorArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

            // Touch coordinates are mapped onto the sensor with its width and height swapped
            if (sensorArraySize != null) {
                x = (int) ((float) x / width * sensorArraySize.height());
                y = (int) ((float) y / height * sensorArraySize.width());
            }

            // Math.max keeps left and top at zero or more; weight 999 is just below the
            // MeteringRectangle maximum of 1000.
            meteringRectangle = new MeteringRectangle(Math.max(y - 150, 0), Math.max(x - 150, 0), 300, 300, 999);
        } catch (CameraAccessException e) {
            // On failure meteringRectangle stays null, and focus runs with whatever region the
            // builder already holds.
            RegulaLog.e(e);
        }

        requestAutoFocus(meteringRectangle);
    }

    /**
     * Runs focus in two single captures: the first cancels any trigger with AF off, the second
     * sets the region and starts AF. The repeating preview is stopped meanwhile and restarted by
     * process() once an AF state arrives. With no session or no AF support it returns without
     * calling the listener; while an earlier focus is still running, the new listener gets false
     * at once.
     */
    private void requestAutoFocus(MeteringRectangle focusArea) {
        if (mPreviewRequestBuilder == null || mCameraCaptureSession == null || !isAutoFocusAvailable)
            return;

        if (!isAutoFocusReady) {
            if (autoFocusCallback != null) {
                autoFocusCallback.onAutoFocus(false);
                autoFocusCallback = null;
            }
            return;
        }

        isAutoFocusReady = false;
        try {
            mCameraCaptureSession.stopRepeating();
        } catch (CameraAccessException e) {
            RegulaLog.e(e);
        }

        // Cancelling with AF off clears the previous scan before the new region and trigger are
        // sent.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);

        // Sends one capture with these settings; the repeating request is not changed.
        buildCaptureSession();

        // With no area, any region set on the builder by an earlier call stays in effect.
        if (isAutoFocusAvailable && focusArea != null)
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{focusArea});

        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);

        buildCaptureSession();
        // From here mCaptureCallback treats each result as focus progress rather than preview.
        mCurrentState = STATE_AUTO_FOCUS;
    }

    @Override
    public void cameraConfigLocker(boolean shouldLockWb, boolean shouldLockExposure) {
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, shouldLockWb);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, shouldLockExposure);
        setRepeatingRequest();
    }

    @Override
    public void flashLight(boolean lightOn) {
        // Does nothing until the preview session is ready, and isFlashLightOn only changes when
        // the torch setting was sent.
        if (checkIfTorchAvailable() && isPreviewReady && mPreviewRequestBuilder != null && mCameraCaptureSession != null) {
            mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, lightOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            setRepeatingRequest();
            isFlashLightOn = lightOn;
        }
    }

    @Override
    public int getFrameWidth() {
        // Set in openCamera and updateFrameResolutionSize; null before the first opening.
        return mPreviewSize.getWidth();
    }

    @Override
    public int getFrameHeight() {
        return mPreviewSize.getHeight();
    }

    @Override
    public int getPictureWidth() {
        // The still capture goes to the same ImageReader, so a picture has the frame size.
        return getFrameWidth();
    }

    @Override
    public int getPictureHeight() {
        return getFrameHeight();
    }

    @Override
    public int getFrameFormat() {
        // Frames are converted from YUV_420_888 to NV21 in onImageAvailable before anyone sees
        // them.
        return ImageFormat.NV21;
    }

    @Override
    protected void makePhoto(final ShutterCallback shutterCallback, PictureCallback pictureCallback) {
        this.pictureCallback = pictureCallback;
        if (shutterCallback != null) {
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    shutterCallback.onShutter();
                }
            });
        }
        captureStillPicture();
    }

    /**
     * Sends one still-capture request to the ImageReader only, then restarts the repeating preview
     * at once so frames keep flowing until the capture completes. Returns without calling
     * pictureCallback when no device is open.
     */
    private void captureStillPicture() {
        if (mCameraDevice == null) {
            return;
        }
        try {
            mCameraCaptureSession.stopRepeating();
            // This is the CaptureRequest.Builder that we use to take a picture.
            final CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(mImageReader.getSurface());

            // Orientation
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getCameraOrientation());

            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    try {
                        mCurrentState = STATE_PICTURE_TAKEN;
                        // Stopping the preview here leaves the state at STATE_PICTURE_TAKEN until
                        // a session is configured again or a focus request sets another state.
                        mCameraCaptureSession.stopRepeating();
                    } catch (CameraAccessException e) {
                        RegulaLog.e(e);
                    }
                }
            };

            mCameraCaptureSession.capture(captureBuilder.build(), captureCallback, mBackgroundHandler);
            setRepeatingRequest();
        } catch (CameraAccessException e) {
            RegulaLog.e(e);
        }
    }

    /**
     * TextureView.SurfaceTextureListener handles several lifecycle events on a
     * TextureView.
     */
    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            // Opens the camera once the texture exists; size changes are ignored.
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning false tells TextureView not to release the SurfaceTexture itself.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {

        }

    };

    /**
     * Opens the camera if it is not open yet and the camera permission is granted.
     */
    private void openCamera() {
        // Skips an already open camera or a detached fragment; without the permission it returns
        // with no callback.
        if (mCameraDevice != null || getContext() == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        try {
            CameraCharacteristics cameraCharacteristics = null;

            // No camera chosen yet: take the first back-facing one
            if (mCameraId == -1) {
                // Searches CameraManager's id list in order and stops at the first back-facing
                // lens.
                for (String id : mCameraManager.getCameraIdList()) {
                    cameraCharacteristics = mCameraManager.getCameraCharacteristics(id);
                    Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                    if (lensFacing == null || lensFacing != CameraCharacteristics.LENS_FACING_BACK) continue;

                    // Camera ids are parsed as integers. A non-numeric id throws and is caught by
                    // the catch-all below, which reports the camera as not opened.
                    mCameraId = Integer.parseInt(id);
                    break;
                }
            } else {
                cameraCharacteristics = mCameraManager.getCameraCharacteristics(String.valueOf(mCameraId));
            }

            // Stored in the inherited cameraOrientation, which later sets the still capture's
            // orientation.
            cameraOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            RegulaLog.d("Hardware level (full == 1, legacy == 2, limited == 0): " + cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL).intValue());

            StreamConfigurationMap streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Sizes supported for a SurfaceTexture output; the same size is used for the
            // ImageReader.
            mOutputSizes = streamConfigurationMap.getOutputSizes(SurfaceTexture.class);

            // false asks for the exact previewWidth x previewHeight when listed.
            mPreviewSize = chooseOutputSize(mOutputSizes, false);

            RegulaLog.d("Chosen size: " + mPreviewSize.getWidth() + "*" + mPreviewSize.getHeight());

            // The listener closes every image it acquires, which returns its buffer to this pool
            // of three.
            mImageReader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(), PREVIEW_FORMAT, 3);
            mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);

            // Feature flags are set before opening, so they hold by the time the session is used.
            initCameraFeatures(cameraCharacteristics);
            mCameraManager.openCamera(String.valueOf(mCameraId), mStateCallback, mBackgroundHandler);
        } catch (Exception e) {
            RegulaLog.e(e);
            if (mCallbacks != null)
                mCallbacks.onCameraOpened(false); // no camera will open: the caller is told so
        }
    }

    /**
     * Sets the torch and autofocus flags and, when zoom is possible, builds mZoomRatios, a list of
     * zoom ratios in hundredths indexed by setZoom.
     */
    private void initCameraFeatures(CameraCharacteristics cameraCharacteristics) {
        Boolean available = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        isTorchAvailable = available == null ? false : available;

        Integer maxFocusRegions = cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        isAutoFocusAvailable = maxFocusRegions != null && maxFocusRegions >= 1;

        final float maxZoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        isZoomSupported = maxZoom > 0.0f;

        if (isZoomSupported) {
            // 20 zoom steps for every doubling of the zoom ratio
            int n_steps = (int) (Math.log(maxZoom + 1.0e-11) * 20.0 / Math.log(2.0));
            double scale_factor = Math.pow(maxZoom, 1.0 / n_steps);

            RegulaLog.d("n_steps: " + n_steps);
            RegulaLog.d("scale_factor: " + scale_factor);

            mZoomRatios = new ArrayList<>();
            mZoomRatios.add(100);

            double zoom = 1.0;
            // maxZoom 1 gives zero steps, the loop is skipped, and the list is just 100, 100.
            for (int i = 0; i < n_steps - 1; i++) {
                zoom *= scale_factor;
                mZoomRatios.add((int) (100.0 * zoom));
            }
            // The last entry is the exact maximum, whatever rounding did to the loop values.
            mZoomRatios.add((int) (maxZoom * 100.0f));
            mMaxZoom = mZoomRatios.size() - 1;
        }
    }

    /**
     * Chooses the size of the video frames.
     *
     * @param sizes    The list of sizes that the camera supports
     * @param max_size If false, the size equal to the requested preview size is returned when available
     * @return The requested preview size, otherwise the largest size
     */
    private Size chooseOutputSize(Size[] sizes, boolean max_size) {
        RegulaLog.d("Getting best suitable size for video frames");
        RegulaLog.d("List of available sizes: ");
        Size bestSizeYet = null;
        for (Size size : sizes) {
            RegulaLog.d(size.getWidth() + "*" + size.getHeight());
            if (!max_size && size.getWidth() == previewWidth && size.getHeight() == previewHeight)
                return size;

            if (bestSizeYet == null || (size.getHeight() >= bestSizeYet.getHeight() && size.getWidth() >= bestSizeYet.getWidth())) {
                bestSizeYet = size;
            }
        }
        return bestSizeYet;
    }

    /**
     * {@link CameraDevice.StateCallback} is called when {@link CameraDevice} changes its state.
     */
    private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            // Runs on the background thread; isCameraOpened becomes true before the session is
            // configured, and isPreviewReady follows later in onConfigured.
            mCameraDevice = cameraDevice;
            createPreviewSession();
            isCameraOpened = true;
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    // Sizes the preview from the originally measured view size and the chosen
                    // frame size.
                    setupPreviewLayoutParams(mTextureView, originalTextureViewWidth, originalTextureViewHeight, mPreviewSize.getWidth(), mPreviewSize.getHeight());
                    if (mCallbacks != null)
                        mCallbacks.onCameraOpened(isCameraOpened);
                }
            });
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            // Disconnect and error are handled alike: the device is closed and flags cleared, with
            // no callback to mCallbacks; session and reader are left for releaseCamera.
            cameraDevice.close();
            isPreviewReady = false;
            isCameraOpened = false;
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            cameraDevice.close();
            isPreviewReady = false;
            isCameraOpened = false;
            mCameraDevice = null;
        }

    };

    /**
     * Creates a new {@link CameraCaptureSession} for camera preview.
     */
    private void createPreviewSession() {
        try {
            // Needs an available texture and an opened device; the buffer size is set so the
            // preview stream matches mPreviewSize.
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            previewSurface = new Surface(texture);

            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(previewSurface);
            // With both targets in one builder, each repeating frame reaches both the screen and
            // the ImageReader.
            mPreviewRequestBuilder.addTarget(mImageReader.getSurface());

            // A session must list every surface its requests target.
            List<Surface> surfaces = Arrays.asList(previewSurface, mImageReader.getSurface());

            mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    // The camera is already closed
                    if (null == mCameraDevice) {
                        return;
                    }

                    // When the session is ready, we start displaying the preview.
                    applyZoom(getDefaultZoom());
                    mCameraCaptureSession = cameraCaptureSession;
                    setRepeatingRequest();
                    mCurrentState = STATE_PREVIEW;
                    isPreviewReady = true;
                }

                @Override
                public void onConfigureFailed(
                        CameraCaptureSession cameraCaptureSession) {
                    // A failed configuration leaves the preview not ready, with no callback.
                    isPreviewReady = false;
                }
            }, mBackgroundHandler);
        } catch (Exception e) {
            RegulaLog.e(e);
        }
    }

    /**
     * A {@link CameraCaptureSession.CaptureCallback} that records the sensor values while
     * previewing and follows the auto-focus state after a focus request.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
            // A failed capture during focus ends the request as process() does: the preview
            // repeats again, and false is reported on HANDLER, once, and the callback is then
            // cleared.
            if (mCurrentState == STATE_AUTO_FOCUS) {
                isAutoFocusReady = true;
                mCurrentState = STATE_PREVIEW;
                if (mPreviewRequestBuilder != null) // null once the camera is released
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                setRepeatingRequest();
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (autoFocusCallback != null) {
                            autoFocusCallback.onAutoFocus(false);
                            autoFocusCallback = null;
                        }
                    }
                });
            }
        }

        // Uses a result according to mCurrentState: preview results update the sensor values,
        // focus states track the AF lock, and STATE_PICTURE_TAKEN results are ignored.
        private void process(CaptureResult result) {
            Integer afState;
            switch (mCurrentState) {
                case STATE_PREVIEW: {
                    List<CaptureResult.Key<?>> resultKeys = result.getKeys();
                    if (resultKeys.contains(CaptureResult.SENSOR_EXPOSURE_TIME) && result.get(CaptureResult.SENSOR_EXPOSURE_TIME) != null) {
                        synchronized (lock) {
                            // The camera reports nanoseconds; 33,333,333 ns becomes about 0.0333
                            // s.
                            mExposureTime = (double) result.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1000000000;
                            RegulaLog.d("mExposureTime: " + mExposureTime);
                        }
                    }
                    if (resultKeys.contains(CaptureResult.SENSOR_FRAME_DURATION) && result.get(CaptureResult.SENSOR_FRAME_DURATION) != null) {
                        synchronized (lock) {
                            mFrameDuration = (double) result.get(CaptureResult.SENSOR_FRAME_DURATION) / 1000000000;
                            RegulaLog.d("mFrameDuration: " + mFrameDuration);
                        }
                    }
                    if (resultKeys.contains(CaptureResult.SENSOR_SENSITIVITY) && result.get(CaptureResult.SENSOR_SENSITIVITY) != null) {
                        synchronized (lock) {
                            // Sensitivity is stored unscaled, as the camera reports it.
                            mSensorSensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
                            RegulaLog.d("mSensorSensitivity: " + mSensorSensitivity);
                        }
                    }

                    break;
                }
                case STATE_WAITING_LOCK: {
                    // Set by lockFocus; only records whether exposure has converged once AF has
                    // locked, and leaves the state unchanged.
                    afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (afState != null && (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState
                            || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState)) {
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        isExposureStable = aeState != null && aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED;
                    }
                    break;
                }
                case STATE_AUTO_FOCUS: {
                    afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (afState == null)
                        break;

                    // Clearing the trigger keeps the restarted repeating request from starting AF
                    // again on every frame; this runs for each result with an AF state.
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                    setRepeatingRequest();

                    // FOCUSED_LOCKED and NOT_FOCUSED_LOCKED end the request, reported as true and
                    // false, and return to preview. ACTIVE_SCAN keeps it waiting, and other states
                    // change nothing.
                    if (afState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN) {
                        // Focus is still scanning, so new focus requests keep getting rejected.
                        isFocusMoving = true;
                        isAutoFocusReady = false;
                    } else if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                            || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                        final boolean focused = afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
                        isAutoFocusReady = true;
                        mCurrentState = STATE_PREVIEW;
                        // The listener is read and cleared on HANDLER, the thread that also
                        // handles autoFocus calls made on the main thread.
                        HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                if (autoFocusCallback != null) {
                                    autoFocusCallback.onAutoFocus(focused);
                                    autoFocusCallback = null;
                                }
                            }
                        });
                    }
                    break;
                }
            }
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            // Completed results drive process(); onCaptureFailed handles failures.
            process(result);
        }
    };

    /**
     * Rebuilds the request from the builder, so any builder change takes effect only after this
     * call; without a session it does nothing.
     */
    private void setRepeatingRequest() {
        if (mCameraCaptureSession != null && mPreviewRequestBuilder != null) {
            try {
                mCameraCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mCaptureCallback, mBackgroundHandler);
            } catch (CameraAccessException e) {
                RegulaLog.e(e);
            }
        }
    }

    /**
     * Starts the auto-focus trigger and waits for the focus to lock.
     */
    private void lockFocus() {
        if (mPreviewRequestBuilder == null || mCameraCaptureSession == null)
            return;

        // The state is set before the capture so its result is read as a lock wait.
        mCurrentState = STATE_WAITING_LOCK;
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
        buildCaptureSession();
    }

    /**
     * Unlock the focus and return to the preview state.
     */
    private void unlockFocus() {
        if (mPreviewRequestBuilder == null || mCameraCaptureSession == null)
            return;

        // Reset the auto-focus trigger
        mCurrentState = STATE_PREVIEW;
        // Sends a cancel as one capture; the repeating request keeps its own trigger value.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
        buildCaptureSession();
    }

    private void openBackgroundThread() {
        // One thread per opening; openCameraAndPreview creates it and releaseCamera ends it.
        mBackgroundThread = new HandlerThread("camera_background_thread");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void closeBackgroundThread() {
        if (mBackgroundHandler != null) {
            // The thread and handler are dropped together, so both stay null until the next
            // opening.
            mBackgroundThread.quitSafely();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        }
    }

    /**
     * Sends one capture of the current builder settings through mCaptureCallback, so its result
     * also passes through process().
     */
    private void buildCaptureSession() {
        if (mPreviewRequestBuilder != null && mCameraCaptureSession != null) {
            try {
                mCameraCaptureSession.capture(mPreviewRequestBuilder.build(), mCaptureCallback, mBackgroundHandler);
            } catch (CameraAccessException e) {
                RegulaLog.e(e);
            }
        }
    }

    /**
     * Runs on the background thread for every image. The image is acquired before the busy check,
     * so a dropped frame still frees its buffer.
     */
    private ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            RegulaLog.d("onImageAvailable");
            if (!hasReceivedFrame) {
                hasReceivedFrame = true;
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mTextureView.getVisibility() == View.INVISIBLE)
                            mTextureView.setVisibility(View.VISIBLE);
                    }
                });
            }

            Image image = imageReader.acquireNextImage();
            final byte[] bytes;

            if (!isReadyToNextFrame) {
                image.close();
                return;
            }
            // Set here and cleared on HANDLER, so frames arriving while one is being delivered are
            // dropped.
            isReadyToNextFrame = false;
            long start = System.currentTimeMillis();

            // The conversion copies the pixels, so the image can be closed before the bytes are
            // posted.
            bytes = CameraUtil.convertYUV420888ToNV21(image);

            long elapsed = System.currentTimeMillis() - start;
            image.close();

            final Bitmap bitmap;

            // The Bitmap is built on the background thread, and only for a taken picture.
            if (mCurrentState == STATE_PICTURE_TAKEN)
                bitmap = CameraUtil.nv21toBitmap(bytes, getFrameWidth(), getFrameHeight());
            else
                bitmap = null;

            RegulaLog.d(String.format("onImageAvailable: Getting camera frame: %1$d ms", elapsed));

            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    if (mCurrentState == STATE_PICTURE_TAKEN) {
                        // Cleared after the first delivery; later frames in this state are dropped
                        // and not sent to notifyWithFrame, and frames in the focus states are
                        // dropped as well.
                        if (pictureCallback != null && bitmap != null) {
                            pictureCallback.onPictureTaken(bitmap);

                            pictureCallback = null;
                        }
                    } else if (mCurrentState == STATE_PREVIEW) {
                        notifyWithFrame(bytes);
                    }

                    // Reopens the gate only after delivery, so the next frame is taken once this
                    // one has been handled.
                    isReadyToNextFrame = true;
                }
            });
        }
    };

    /**
     * Compares two {@code Size}s based on their areas.
     */
    private static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    @Override
    public boolean isUpdateResolutionCompleted() {
        // No asynchronous change is tracked, so completion is reported at once.
        return true;
    }

    @Override
    public void updateFrameResolutionSize(boolean maxSize) {
        // Since isMaxPreviewSize always returns false, only a request for the maximum size
        // rebuilds anything.
        if (maxSize != isMaxPreviewSize()) {
            Size size = chooseOutputSize(mOutputSizes, maxSize);
            mPreviewSize = size; // frames are reported and converted at the new size
            mImageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), PREVIEW_FORMAT, 3);
            mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);
            // Builds a new builder and session whose targets include the new reader's surface.
            createPreviewSession();

        }
    }

    @Override
    public boolean isUpdateSettingsCompleted() {
        return true;
    }

    @Override
    public boolean isMaxPreviewSize() {
        // Constant false; updateFrameResolutionSize relies on it when comparing.
        return false;
    }

    @Override
    public double getSensorExposureTime() {
        // Last value recorded in preview state, in seconds; 0 until a result has it.
        return mExposureTime;
    }

    @Override
    public double getSensorFrameDuration() {
        return mFrameDuration;
    }

    @Override
    public int getSensorSensitivity() {
        return mSensorSensitivity;
    }

    @Override
    public void setZoom(int value) {
        // The repeating request is only reissued when the crop was actually changed.
        if (applyZoom(value))
            setRepeatingRequest();
    }

    /**
     * value is an index into mZoomRatios, not a ratio; values past the end are rejected, and so
     * are calls before the builder exists.
     */
    private boolean applyZoom(int value) {
        if (mZoomRatios.size() == 0) {
            RegulaLog.d("Zoom not supported");
            return false;
        }

        if (mPreviewRequestBuilder == null) return false;
        if (value >= mZoomRatios.size()) {
            RegulaLog.e("invalid zoom value" + value);
            return false;
        }

        CameraCharacteristics cameraCharacteristics;
        try {
            cameraCharacteristics = mCameraManager.getCameraCharacteristics(String.valueOf(mCameraId));
        } catch (CameraAccessException e) {
            RegulaLog.e("Could not get camera characteristics: " + e.getMessage());
            return false;
        }

        final float zoom_ratio = mZoomRatios.get(value) / 100.0f;
        final Rect sensor_rect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        if (sensor_rect == null)
            return false;

        // Crop region around the sensor centre, shrunk by the zoom ratio
        final int hwidth = (int) (sensor_rect.width() / (2.0 * zoom_ratio));
        final int hheight = (int) (sensor_rect.height() / (2.0 * zoom_ratio));
        final int hcentre_x = (sensor_rect.width() / 2);
        final int hcentre_y = (sensor_rect.height() / 2);

        int left = hcentre_x - hwidth;
        int right = hcentre_x + hwidth;
        int top = hcentre_y - hheight;
        int bottom = hcentre_y + hheight;
        RegulaLog.d("Zoom: " + zoom_ratio + " hwidth: " + hwidth + " hheight: " + hheight +
                " sensor_rect left: " + sensor_rect.left + " sensor_rect top: " + sensor_rect.top +
                " sensor_rect right: " + sensor_rect.right + " sensor_rect bottom: " + sensor_rect.bottom +
                " left: " + left + " top: " + top + " right: " + right + " bottom: " + bottom);

        // Stored so setCropRegion can apply it; mCurrentZoomValue keeps the index, not the ratio.
        mScalarCropRegion = new Rect(left, top, right, bottom);
        setCropRegion(mPreviewRequestBuilder);
        mCurrentZoomValue = value;

        return true;
    }

    private void setCropRegion(final CaptureRequest.Builder builder) {
        // Leaves the builder unchanged while no crop has been computed.
        if (mScalarCropRegion != null)
            builder.set(CaptureRequest.SCALER_CROP_REGION, mScalarCropRegion);
    }
}
