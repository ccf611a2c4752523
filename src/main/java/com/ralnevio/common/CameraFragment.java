/*
 * Runs a camera screen on the legacy android.hardware.Camera API. openCameraAndPreview opens a
 * camera through getCameraInstance, which prefers the back-facing one, and then places a
 * CameraPreview surface in the fragment view. When that surface reports a size,
 * CameraPreview.surfaceChanged applies focus, format, zoom, FPS, size and orientation settings,
 * queues four frame buffers and starts the preview. onPreviewFrame then hands each NV21 frame to
 * the base class and requeues its buffer, or in max-resolution mode takes full still pictures
 * instead. Several fields shared with the base class are written under `lock`, and releaseCamera
 * resets every flag, so a later open starts from a clean state.
 */
package com.ralnevio.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.ralnevio.common.utils.CameraUtil;
import com.ralnevio.common.utils.RegulaLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CameraFragment extends RegCameraFragment
        implements Camera.PreviewCallback, Camera.AutoFocusMoveCallback {

    /**
     * Both sizes stay null until surfaceChanged copies them from CameraPreview; getFrameWidth and
     * getFrameHeight return 0 while they are null.
     */
    private Size pictureSize;
    private Size previewSize;
    private CameraPreview mPreview;
    private Camera mCamera;
    /**
     * True only after a successful open; cleared while a takePicture call is in flight and set
     * again in that call's picture callback, so captures never overlap.
     */
    private boolean safeToTakePicture = false;
    /**
     * When true, onPreviewFrame swaps ordinary preview frames for full still captures; written by
     * getPictureSize and updateFrameResolutionSize.
     */
    private boolean isMaxFrameResolution = false;
    /**
     * Polled through isUpdateResolutionCompleted and isUpdateSettingsCompleted; each is cleared
     * before a parameter change and set once the change was applied or has failed.
     */
    private boolean isUpdateResolutionCompleted = false;
    private boolean isUpdateSettingsCompleted = false;

    /**
     * Maps each callback buffer array to the ByteBuffer wrapping it, filled by
     * createPreviewBuffer; keys are byte arrays, so lookups match by identity and never by
     * content.
     */
    private Map<byte[], ByteBuffer> mBytesToByteBuffer = new HashMap<>();

    /**
     * An id at or beyond the camera count becomes -1, which means choose automatically; with two
     * cameras, id 2 goes the automatic route.
     */
    private Camera getCameraInstance(int cameraId) {
        final int numberOfCameras = Camera.getNumberOfCameras();
        if (cameraId >= numberOfCameras) {
            cameraId = -1;
        }
        if (cameraId == -1) {
            RegulaLog.d("Number of cameras found:" + numberOfCameras);
            // The loop overwrites id on every pass and stops at the first back-facing camera, so
            // with no back camera id ends at the last index, and with zero cameras it stays -1.
            int id = cameraId;
            // Prefer the first back-facing camera, otherwise fall back to the last one checked
            for (int i = 0; i < numberOfCameras; i++) {
                android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
                android.hardware.Camera.getCameraInfo(i, info);
                cameraFacing = info.facing;
                id = i;
                if (cameraFacing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
                    break;
                }
            }
            // The chosen id is stored so surfaceChanged later reads CameraInfo for the same camera
            // that was opened.
            synchronized (lock) {
                mCameraId = id;
            }
            cameraId = id;
        } else {
            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(cameraId, info);
            synchronized (lock) {
                cameraFacing = info.facing;
            }
        }

        Camera cameraInstance;
        // Camera.open throws when the camera is busy or unavailable; the exception is logged and
        // mapped to null so the caller reports that the camera did not open.
        try {
            cameraInstance = Camera.open(cameraId);
        } catch (Exception e) {
            RegulaLog.d(e);
            cameraInstance = null;
        }
        return cameraInstance;
    }

    @Override
    protected void openCameraAndPreview() {
        // Opens at most once while isCameraOpened is false, and only when callbacks are registered
        // to receive the result.
        if (mCallbacks != null && !isCameraOpened) {
            isCameraOpened = safeCameraOpenInView(fragmentView);
        }
    }

    @Override
    protected void releaseCamera() {
        synchronized (lock) {
            if (mCamera != null) {
                // The frame callback is detached before stopPreview and release so no frame
                // arrives for a camera that has been released.
                mCamera.setPreviewCallbackWithBuffer(null);
                mCamera.stopPreview();
                mCamera.release();        // release the camera for other applications
                mCamera = null;
            }
            isCameraOpened = false;
            // Old buffers belong to the released camera; surfaceChanged creates and registers new
            // ones on the next open.
            mBytesToByteBuffer.clear();
            isFocusMoving = false;
            takingPicture = false;
            safeToTakePicture = false;
            isMaxFrameResolution = false;
            isUpdateResolutionCompleted = false;
            isUpdateSettingsCompleted = false;
        }
        // Runs after the camera block, so the preview surface is detached only once the camera no
        // longer draws to it.
        releasePreview();
    }

    private void releasePreview() {
        synchronized (lock) {
            if (mPreview != null) {
                // Removing the holder callback stops later surface events from reaching this
                // preview, and clearing its camera reference drops the released camera.
                mPreview.getHolder().removeCallback(mPreview);
                mPreview.destroyDrawingCache();
                mPreview.mCamera = null;
                mPreview = null;
                isPreviewReady = false;
            }
        }
    }

    /**
     * Reads capabilities and zoom limits from the new camera, then replaces every child of the
     * view with a fresh CameraPreview; the view must be a RelativeLayout because of the cast.
     */
    private boolean safeCameraOpenInView(View view) {
        mCamera = getCameraInstance(mCameraId);
        boolean opened = (mCamera != null);

        if (opened) {
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            List<String> flashModes = parameters.getSupportedFlashModes();
            synchronized (lock) {
                // Autofocus needs FOCUS_MODE_AUTO; the torch needs both the torch flash mode and
                // the system flash feature.
                isAutoFocusAvailable = (focusModes != null) && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
                isTorchAvailable = (flashModes != null) && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)
                        && getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            }

            mMaxZoom = parameters.getMaxZoom();
            mCurrentZoomValue = parameters.getZoom();
            mZoomRatios = parameters.getZoomRatios();
            isZoomSupported = parameters.isZoomSupported();
            // The constructor only picks sizes; the camera is configured and started later, in
            // surfaceChanged, once the surface exists.
            mPreview = new CameraPreview(getContext(), mCamera, this, view);
            previewParent = (RelativeLayout) view;
            previewParent.removeAllViews();
            previewParent.addView(mPreview, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            final Animation animation = new AlphaAnimation(1, 0);
            animation.setDuration(1000);
            animation.setStartOffset(100);
            animation.setFillAfter(true);
            safeToTakePicture = true;
        }
        return opened;
    }

    /**
     * FPS ranges are scaled by 1000, so the limits are multiplied by 1000. The first supported
     * range lying wholly inside [minFPS, maxFPS] wins; with 30 and 30, [15000, 30000] is rejected
     * and only [30000, 30000] fits. If none fits, the parameters stay unchanged.
     */
    public static void setBestPreviewFPS(Camera.Parameters parameters, int minFPS, int maxFPS) {
        List<int[]> supportedPreviewFpsRanges = parameters.getSupportedPreviewFpsRange();
        RegulaLog.d("Supported FPS ranges: " + toString(supportedPreviewFpsRanges));
        if (supportedPreviewFpsRanges != null && !supportedPreviewFpsRanges.isEmpty()) {
            int[] currentFpsRange = null;
            for (int[] range : supportedPreviewFpsRanges) {
                int thisMin = range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
                int thisMax = range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
                if (thisMin >= minFPS * 1000 && thisMax <= maxFPS * 1000) {
                    currentFpsRange = range;
                    break;
                }
            }
            if (currentFpsRange == null) {
                RegulaLog.d("No suitable FPS range?");
            } else {
                int[] currentSetting = new int[2];
                parameters.getPreviewFpsRange(currentSetting);
                // The range is written only when it differs from the current one.
                if (!Arrays.equals(currentSetting, currentFpsRange)) {
                    RegulaLog.d("Setting FPS range to " + Arrays.toString(currentFpsRange));
                    parameters.setPreviewFpsRange(currentFpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                            currentFpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                } else
                    RegulaLog.d("FPS range already set to " + Arrays.toString(currentFpsRange));
            }
        }
    }

    /**
     * Formats the ranges for the log, for example "[[15000, 30000], [30000, 30000]]"; a null or
     * empty collection gives "[]".
     */
    private static String toString(Collection<int[]> arrays) {
        if(arrays == null || arrays.isEmpty())
            return "[]";

        StringBuilder buffer = new StringBuilder();
        buffer.append('[');

        Iterator<int[]> it = arrays.iterator();
        while(it.hasNext()) {
            buffer.append(Arrays.toString(it.next()));

            if(it.hasNext())
                buffer.append(", ");
        }

        buffer.append(']');

        return buffer.toString();
    }


    /**
     * Reads the size published by surfaceChanged or updateFrameResolutionSize.
     */
    @Override
    public int getPictureHeight() {
        return pictureSize.height;
    }

    @Override
    public int getPictureWidth() {
        return pictureSize.width;

    }

    @Override
    public int getFrameHeight() {
        if(previewSize == null)
            return 0;
        return previewSize.height;
    }

    @Override
    public int getFrameWidth() {
        if(previewSize == null)
            return 0;
        return previewSize.width;
    }

    /**
     * Matches the setPreviewFormat call in surfaceChanged and sets the buffer size in
     * createPreviewBuffer.
     */
    @Override
    public int getFrameFormat() {
        return ImageFormat.NV21;
    }

    /**
     * The legacy API reports no sensor exposure data here, so these getters return -1.
     */
    @Override
    public double getSensorExposureTime() {
        return -1;
    }

    @Override
    public double getSensorFrameDuration() {
        return -1;
    }

    @Override
    public int getSensorSensitivity() {
        return -1;
    }

    @Override
    public int getViewResourceId() {
        return R.layout.reg_fragment_camera;
    }

    @Override
    public void autoFocus(final int left, final int top, final int width, final int height, final boolean relative, final AutoFocusCallback callback) {
        if (isAutoFocusAvailable && mCamera != null) {
            isFocusMoving = true;
            Rect focusArea;
            final float ZOOM_UNIT = 1000;
            final List<Camera.Area> focusAreas = new ArrayList<>();
            final Camera.Parameters params = mCamera.getParameters();
            if (params.getMaxNumFocusAreas() > 0) {
                focusArea = new Rect(left, top, left + width, top + height);
                // Relative input is a point in preview pixels, with width and height as
                // half-extents, mapped into the camera's -1000..1000 area space by x*2000/size -
                // 1000 using integer division. For a 1280x720 preview, a point at 640,360 with
                // half-extents 100,50 gives left -157, top -139, right 156, bottom 138.
                if (relative) {
                    Size previewSize = params.getPreviewSize();
                    float l = (left - width) * 2000 / previewSize.width - ZOOM_UNIT;
                    float t = (top - height) * 2000 / previewSize.height - ZOOM_UNIT;
                    float r = (left + width) * 2000 / previewSize.width - ZOOM_UNIT;
                    float b = (top + height) * 2000 / previewSize.height - ZOOM_UNIT;

                    final float FOCUS_RECT_CORRECTION = 1;
                    final float MAX_FOCUS_RECT_VALUE = ZOOM_UNIT - FOCUS_RECT_CORRECTION;
                    final float MIN_FOCUS_RECT_VALUE = -MAX_FOCUS_RECT_VALUE;

                    // Only left and top are clamped at the low end and right and bottom at the
                    // high end, to ±999, which keeps an area around a point near an edge inside
                    // the valid range.
                    if (l < MIN_FOCUS_RECT_VALUE){
                        l = MIN_FOCUS_RECT_VALUE;
                    }
                    if (t < MIN_FOCUS_RECT_VALUE){
                        t = MIN_FOCUS_RECT_VALUE;
                    }
                    if (b > MAX_FOCUS_RECT_VALUE){
                        b = MAX_FOCUS_RECT_VALUE;
                    }
                    if (r > MAX_FOCUS_RECT_VALUE){
                        r = MAX_FOCUS_RECT_VALUE;
                    }
                    focusArea = new Rect((int)l, (int)t, (int)r, (int)b);
                }
                focusAreas.add(new Camera.Area(focusArea, (int) ZOOM_UNIT));
                RegulaLog.d("Focusing area set to relative left: " + focusArea.left + " top: " + focusArea.top
                        + " right: " + focusArea.right + " bottom: " + focusArea.bottom);
            }
            // AUTO mode is set before autoFocus runs, since a single focus sweep is being
            // requested.
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            if (focusAreas.size() > 0) {
                params.setFocusAreas(focusAreas);
            }
            try {
                synchronized (lock) {
                    mCamera.setParameters(params);
                }
                // isAutoFocusReady stops a second autoFocus from starting while one is still
                // running; a call made in that time gets false at once.
                if (isAutoFocusReady) {
                    isAutoFocusReady = false;
                    mCamera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            isAutoFocusReady = true;
                            if (callback != null) {
                                callback.onAutoFocus(success);
                            }
                            // After the sweep, the same params object, focus areas included, is
                            // applied again with continuous-picture mode where the camera supports
                            // it.
                            List<String> modes = params.getSupportedFocusModes();
                            if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                                if (mCamera != null) {
                                    mCamera.setParameters(params);
                                }
                            }
                            isFocusMoving = false;
                        }
                    });
                } else if (callback != null) {
                    callback.onAutoFocus(false);
                }
            } catch (Exception e) {
                RegulaLog.d("AutoFocus exception");
                isFocusMoving = false;
                RegulaLog.d(e);
            }
        } else if (callback != null) {
            callback.onAutoFocus(false);
        }
    }

    @Override
    public boolean isMaxPreviewSize() {
        return isMaxFrameResolution;
    }

    @Override
    public boolean isUpdateResolutionCompleted() {
        return isUpdateResolutionCompleted;
    }

    @Override
    public boolean isUpdateSettingsCompleted() {
        return isUpdateSettingsCompleted;
    }

    @Override
    protected void makePhoto(final ShutterCallback shutterCallback, final PictureCallback callback) {
        // A call made while a capture is running, or before the camera is open, is ignored and
        // neither callback fires.
        if (safeToTakePicture) {
            if (mCamera != null) {
                // takePicture gets no raw callback; the third callback receives the JPEG bytes.
                mCamera.takePicture(new android.hardware.Camera.ShutterCallback() {
                    @Override
                    public void onShutter() {
                        if (shutterCallback != null) {
                            shutterCallback.onShutter();
                        }
                    }
                }, null, new android.hardware.Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
                        camera.startPreview(); // takePicture stopped the preview
                        if (callback != null) {
                            // The JPEG bytes are decoded by CameraUtil using the current picture
                            // width and height.
                            Bitmap bmp = CameraUtil.decodeSampledBitmapFromByteArray(data, getPictureWidth(), getPictureHeight());
                            callback.onPictureTaken(bmp);
                        }
                        safeToTakePicture = true;
                    }
                });
                safeToTakePicture = false;
            }
        }
    }

    @Override
    public void onAutoFocusMoving(boolean start, Camera camera) {
        // Continuous focus modes report their start and stop through this callback, which
        // surfaceChanged registers.
        isFocusMoving = start;
    }

    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        // In max-resolution mode a preview frame triggers a full still capture unless one is
        // already running, and onFrame receives the captured picture bytes instead of the NV21
        // preview frame. takePicture stops the preview, so the callback restarts it.
        if (!isMaxFrameResolution) {
            notifyWithFrame(data);
        } else if (safeToTakePicture) {
            safeToTakePicture = false;
            mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    RegulaLog.d("onPictureTaken");
                    safeToTakePicture = true;
                    mCamera.startPreview();
                    if (mCallbacks != null) {
                        mCallbacks.onFrame(data);
                    }
                }
            });
        }
        // With setPreviewCallbackWithBuffer, frames arrive only while buffers are queued, so every
        // delivered array is queued again, even when max-resolution mode skips the frame; the map
        // returns the same array createPreviewBuffer registered.
        ByteBuffer byteBuffer = mBytesToByteBuffer.get(data);
        if (byteBuffer != null)
            camera.addCallbackBuffer(byteBuffer.array());
        else
            camera.addCallbackBuffer(data);
    }

    @Override
    public void cameraConfigLocker(boolean whiteBalance, boolean shutterSpeed) {
        try {
            mPreview.cameraConfigLocker(whiteBalance, shutterSpeed);
        } catch (Exception e) {
            RegulaLog.d(e);
            isUpdateSettingsCompleted = true;
        }
    }

    @Override
    public void flashLight(boolean torchOn) {
        // The torch changes only while the preview is running; the mode, the flag and both
        // completion flags are updated together under the lock.
        if (checkIfTorchAvailable() && mCamera != null && isPreviewReady) {
            try {
                Camera.Parameters parameters = mCamera.getParameters();
                if (torchOn)
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                else
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                synchronized (lock) {
                    mCamera.setParameters(parameters);
                    isFlashLightOn = torchOn;
                    isUpdateResolutionCompleted = true;
                    isUpdateSettingsCompleted = true;
                }
            } catch (Exception e) {
                RegulaLog.d(e);
            }
        }
    }

    @Override
    public void updateFrameResolutionSize(boolean max) {
        // The preview is reconfigured only when the mode really changes; mPreview must exist at
        // that point.
        if (max != isMaxPreviewSize()) {
            mPreview.updateFrameResolutionSize(max);
        }
    }

    @Override
    public void setZoom(int level) {
        if (mPreview != null) {
            mPreview.setZoom(level);
        }
    }

    /**
     * A SurfaceView wrapper around a Camera that renders the camera preview to the surface.
     */
    class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        private Context mContext;
        private View mCameraView;
        private float mZoom = 1.0f;
        /**
         * Picked once in setCamera; mPictureSize changes again in updateFrameResolutionSize.
         */
        private Size mPreviewSize;
        private Size mPictureSize;
        private List<Size> mSupportedPreviewSizes;
        private List<Size> mSupportedPictureSizes;
        private Camera mCamera;
        private SurfaceHolder mHolder;
        /**
         * Receives frames through setPreviewCallbackWithBuffer; the fragment passes itself in.
         */
        private Camera.PreviewCallback callback;

        public CameraPreview(Context context, Camera camera, Camera.PreviewCallback callback, View cameraView) {
            super(context);
            mCameraView = cameraView;
            mContext = context;
            // The sizes are picked before the holder callback is installed, so they exist by the
            // time surfaceChanged runs.
            setCamera(camera);
            this.callback = callback;
            // Install a SurfaceHolder.Callback so we get notified when the
            // underlying surface is created and destroyed.
            mHolder = getHolder();
            mHolder.addCallback(this);
            mHolder.setKeepScreenOn(true);
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        /**
         * The preview size is picked first because getPictureSize matches its aspect ratio.
         */
        private void setCamera(Camera camera) {
            mCamera = camera;
            Camera.Parameters params = mCamera.getParameters();

            mSupportedPreviewSizes = params.getSupportedPreviewSizes();
            if (mSupportedPreviewSizes != null) {
                mPreviewSize = getBestPreviewSize(mSupportedPreviewSizes);
                RegulaLog.d("Current preview size: " + mPreviewSize.width + "*" + mPreviewSize.height);
            }

            mSupportedPictureSizes = params.getSupportedPictureSizes();
            if (mSupportedPictureSizes != null) {
                mPictureSize = getPictureSize(mSupportedPictureSizes, mPreviewSize, false);
                RegulaLog.d("Current picture size: " + mPictureSize.width + "*" + mPictureSize.height);
            }

            requestLayout();
        }

        /**
         * Applies both auto-exposure and white-balance locks in one setParameters call; if it
         * throws, the flag stays false and CameraFragment.cameraConfigLocker sets it.
         */
        public void cameraConfigLocker(boolean whiteBalance, boolean shutterSpeed) {
            if (mCamera == null) {
                return;
            }
            isUpdateSettingsCompleted = false;
            Camera.Parameters params = mCamera.getParameters();
            params.setAutoExposureLock(shutterSpeed);
            params.setAutoWhiteBalanceLock(whiteBalance);
            mCamera.setParameters(params);
            isUpdateSettingsCompleted = true;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
            setMeasuredDimension(width, height);
        }

        /**
         * Attaches the surface early; surfaceChanged attaches it again during setup.
         */
        public void surfaceCreated(SurfaceHolder holder) {
            RegulaLog.d("surfaceCreated");
            // The Surface has been created, now tell the camera where to draw the preview.
            if (holder != null && holder.getSurface() != null) {
                try {
                    mCamera.setPreviewDisplay(holder);
                } catch (IOException e) {
                    RegulaLog.d(e);
                }
            }
        }

        /**
         * Marks the preview not ready so the next surfaceChanged runs the whole setup again; the
         * camera itself is stopped only in releaseCamera.
         */
        public void surfaceDestroyed(SurfaceHolder holder) {
            RegulaLog.d("surfaceDestroyed");
            synchronized (lock) {
                isPreviewReady = false;
            }
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            RegulaLog.d("surfaceChanged");
            if (holder.getSurface() == null) {
                // preview surface does not exist
                return;
            }

            // Setup runs only once per ready cycle, so later size changes are ignored until
            // surfaceDestroyed or a failed setup clears isPreviewReady.
            if (isPreviewReady) {
                return;
            }

            // start preview with new settings
            try {
                Camera.Parameters parameters = mCamera.getParameters();

                // Continuous-video focus is preferred over continuous-picture focus; with neither,
                // the camera's current mode stays.
                List<String> focusModes = parameters.getSupportedFocusModes();
                if (focusModes != null) {
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    }
                }

                parameters.setPreviewFormat(ImageFormat.NV21);

                setZoom(parameters, getDefaultZoom());

                if (mFixedFps) {
                    setBestPreviewFPS(parameters, 30, 30);
                }

                // In portrait the surface dimensions are swapped so they line up with
                // landscape-style camera sizes; a 1080x1920 surface is passed on as width 1920 and
                // height 1080.
                int rotation = 0;
                int height = h;
                int width = w;
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    height = w;
                    width = h;
                }
                // Without a chosen preview size, the sizes and layout are left as they are and the
                // display rotation stays 0.
                if (mPreviewSize != null) {
                    parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                    parameters.setPictureSize(mPictureSize.width, mPictureSize.height);

                    android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
                    android.hardware.Camera.getCameraInfo(mCameraId, info);
                    setupPreviewLayoutParams(previewParent, height, width, mPreviewSize.width, mPreviewSize.height);
                    rotation = getCorrectCameraOrientation(info);
                    synchronized (lock) {
                        previewSize = mPreviewSize;
                        pictureSize = mPictureSize;
                    }
                }

                // The preview is stopped before parameters that may change the preview size are
                // applied, since a running preview can reject that change.
                mCamera.stopPreview();
                mCamera.setParameters(parameters);
                isUpdateResolutionCompleted = true;
                isUpdateSettingsCompleted = true;

                mCamera.setDisplayOrientation(rotation);
                mCamera.setPreviewDisplay(holder);
                mCamera.setAutoFocusMoveCallback(CameraFragment.this);
                // Four NV21 buffers of preview size let up to four frames be held in processing
                // before the camera has to drop frames.
                mCamera.setPreviewCallbackWithBuffer(callback);
                mCamera.addCallbackBuffer(createPreviewBuffer(mPreviewSize));
                mCamera.addCallbackBuffer(createPreviewBuffer(mPreviewSize));
                mCamera.addCallbackBuffer(createPreviewBuffer(mPreviewSize));
                mCamera.addCallbackBuffer(createPreviewBuffer(mPreviewSize));

                // enableShutterSound exists only from API 17.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    mCamera.enableShutterSound(true);
                }

                // The ready flag is set before startPreview, and onCameraOpened runs only after
                // the preview has started.
                synchronized (lock) {
                    isPreviewReady = true;
                }
                mCamera.startPreview();
                mCallbacks.onCameraOpened(isCameraOpened);
            } catch (Exception e) {
                RegulaLog.d(e);
                isUpdateSettingsCompleted = true;
                synchronized (lock) {
                    isPreviewReady = false; // not running: the next surface change sets it up again
                }
            }
        }

        /**
         * NV21 uses 12 bits per pixel, so a 1280x720 buffer is 1280*720*12/8 = 1,382,400 bytes.
         * The array is registered in the map so onPreviewFrame can find it again.
         */
        private byte[] createPreviewBuffer(Size previewSize) {
            int bitsPerPixel = ImageFormat.getBitsPerPixel(CameraFragment.this.getFrameFormat());
            int bufferSize = previewSize.width * previewSize.height * bitsPerPixel / 8;
            byte[] byteArray = new byte[bufferSize];
            ByteBuffer buffer = ByteBuffer.wrap(byteArray);
            // The wrapper must expose this exact array, because requeueing in onPreviewFrame goes
            // through byteBuffer.array().
            if (!(buffer.hasArray() && buffer.array() == byteArray)) {
                throw new IllegalStateException("Failed to create valid buffer for camera source.");
            }
            mBytesToByteBuffer.put(byteArray, buffer);
            return byteArray;
        }

        /**
         * The zoom is an index from 0 to the camera's maximum, read into mMaxZoom; it is recorded
         * in mCurrentZoomValue and written into params without a range check. The caller must
         * still apply the params.
         */
        void setZoom(Camera.Parameters params, int value) {
            if (!isZoomSupported) {
                return;
            }
            RegulaLog.d("zoom was: " + mCurrentZoomValue);
            mCurrentZoomValue = value;
            params.setZoom(value);
        }

        /**
         * Reads, changes and applies the parameters in one step for zoom changes made after
         * startup.
         */
        public void setZoom(int zoomValue) {
            Camera.Parameters params = mCamera.getParameters();
            setZoom(params, zoomValue);
            mCamera.setParameters(params);
        }

        /**
         * Combines the sensor mount angle with the display rotation. Back camera mounted at 90
         * with the display at ROTATION_90: (90 - 90 + 360) % 360 = 0. Front camera at 270 with the
         * display at ROTATION_0: (270 + 0) % 360 = 270, then (360 - 270) % 360 = 90.
         */
        int getCorrectCameraOrientation(android.hardware.Camera.CameraInfo info) {

            WindowManager windowManager =
                    (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            int rotation = windowManager != null ? windowManager.getDefaultDisplay().getRotation() : 0;
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }

            int result;
            synchronized (lock) {
                cameraOrientation = info.orientation;
                result = cameraOrientation;
            }
            if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (result + degrees) % 360;
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                result = (result - degrees + 360) % 360;
            }
            return result;
        }

        /**
         * Sets isMaxFrameResolution as a side effect. Sizes count as matching only when
         * width/height equals the preview ratio exactly as floats, which holds for 1920x1080
         * against 1280x720. When not high-res, a matching 1920x1080 is returned at once.
         */
        private Size getPictureSize(List<Size> sizeList, Size previewSize, boolean isHighRes) {
            RegulaLog.d("Getting best suitable size for image capturing");
            isMaxFrameResolution = isHighRes;
            float ratio = previewSize.width / (float) previewSize.height;
            List<Size> currentSizes = new ArrayList<>();
            Size pictureSize = null;
            Size largestSize = null;
            RegulaLog.d("List of available sizes: ");

            for (Size size : sizeList) {
                RegulaLog.d(size.width + " * " + size.height);

                // A size replaces largestSize only if both its sides are at least as large, so the
                // result depends on list order rather than on area.
                if (largestSize == null || (size.height >= largestSize.height && size.width >= largestSize.width)) {
                    largestSize = size;
                }

                if (ratio == (size.width / (float) size.height)) {
                    if (!isHighRes && size.width == 1920 && size.height == 1080) {
                        return size;
                    } else {
                        currentSizes.add(size);
                    }
                }
            }

            // The first matching size is kept unless a 640x480 size is present, which replaces it.
            // For a 1280x720 preview with sizes 4000x3000, 1920x1080 and 1280x720, high-res mode
            // yields 1920x1080. With no match, the largest size is used.
            for (Size size : currentSizes) {
                if (pictureSize == null || (size.width == 640 && size.height == 480))
                    pictureSize = size;
            }

            if (pictureSize == null) {
                pictureSize = largestSize;
            }

            return pictureSize;
        }

        /**
         * Returns the first size exactly equal to previewWidth by previewHeight. Otherwise it uses
         * the same dominance rule as getPictureSize, so the result again depends on list order.
         */
        private Size getBestPreviewSize(List<Size> sizes) {
            RegulaLog.d("Getting best suitable size for video frames");
            Size result = null;
            RegulaLog.d("List of available sizes: ");
            for (Size size: sizes) {
                RegulaLog.d(size.width + "*" +size.height);
                if (size.width == previewWidth && size.height == previewHeight) {
                    return size;
                } else {
                    if (result == null || (size.height >= result.height && size.width >= result.width)) {
                        result = size;
                    }
                }

            }

            return result;
        }

        /**
         * Only the picture size changes; the preview size stays as it is. The resolution flag is
         * cleared while the change is applied, and once isMaxFrameResolution is true,
         * onPreviewFrame starts taking still pictures.
         */
        public void updateFrameResolutionSize(boolean max){
            if(mCamera == null){
                return;
            }
            isUpdateResolutionCompleted = false;
            Camera.Parameters params = mCamera.getParameters();
            mSupportedPictureSizes = params.getSupportedPictureSizes();
            if (mSupportedPictureSizes != null) {
                mPictureSize = getPictureSize(mSupportedPictureSizes, mPreviewSize, max);

                pictureSize = mPictureSize;
                RegulaLog.d("Current picture size: " + mPictureSize.width + "*" + mPictureSize.height);
                params.setPictureSize(mPictureSize.width, mPictureSize.height);
            }
            mCamera.setParameters(params);
            isMaxFrameResolution = max;
            isUpdateResolutionCompleted = true;
        }
    }
}
