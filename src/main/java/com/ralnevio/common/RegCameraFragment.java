/*
 * Gives camera fragments a common lifecycle, frame gate and capture flow, with subclasses doing
 * the camera work through the abstract methods. onAttach takes the host activity as
 * CameraCallbacks; onResume opens the camera and onPause releases it, and switchCamera does both
 * around a new camera id. Subclasses pass each preview frame to notifyWithFrame, which forwards it
 * to the host only while the preview is ready and no picture is being taken. takePicture
 * alternates autofocus attempts with a one-second timer, calling makePhoto after a focus success
 * or after three attempts. The timer runs on its own thread and shares autoFocusCounter and
 * takingPicture with the focus callback.
 */
package com.ralnevio.common;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.LayoutRes;
import androidx.fragment.app.Fragment;

import com.ralnevio.common.utils.CameraZoomUtil;
import com.ralnevio.common.utils.RegulaLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("unused")
public abstract class RegCameraFragment extends Fragment {
    protected CameraCallbacks mCallbacks;
    protected int cameraFacing;
    protected int cameraOrientation;
    protected boolean isCameraOpened;
    protected boolean isPreviewReady;
    protected boolean isTorchAvailable;
    protected boolean isZoomSupported;
    protected boolean takingPicture;
    protected boolean isFocusMoving;
    protected boolean isFlashLightOn;
    protected boolean isExposureStable;
    /**
     * Requested preview size; setPreviewSize changes it only for positive values.
     */
    protected int previewWidth = 1920;
    protected int previewHeight = 1080;
    /**
     * Index into mZoomRatios, read by getZoomRatio.
     */
    protected int mCurrentZoomValue = 0;
    protected int mMaxZoom = 0;
    /**
     * Kept between 1 and 10 by setZoomRatio.
     */
    protected float mCurrentZoomFactor = 1;
    protected boolean mSkipFocusingFrames;
    protected boolean mFixedFps;
    protected List<Integer> mZoomRatios = new ArrayList<>();
    /**
     * Guards the writes to takingPicture and mCallbacks in takePicture and onAttach.
     */
    protected final Object lock = new Object();
    protected Handler HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Stays -1 until the "cameraID" argument or switchCamera sets it.
     */
    protected int mCameraId = -1;
    protected View fragmentView;
    protected RelativeLayout previewParent;
    protected boolean isAutoFocusAvailable;
    /**
     * The pending one-second retry from takePicture; the focus callback or releaseCameraAndPreview
     * cancels it.
     */
    private ScheduledFuture<?> autoFocusScheduledFuture;
    protected int autoFocusCounter = 0;
    protected boolean isAutoFocusReady = true;
    private boolean isTorchManuallyEnabled;

    public abstract boolean isMaxPreviewSize();

    public abstract boolean isUpdateSettingsCompleted();

    public abstract boolean isUpdateResolutionCompleted();

    public abstract int getFrameWidth();

    public abstract int getFrameHeight();

    public abstract int getFrameFormat();

    public abstract double getSensorFrameDuration();

    public abstract double getSensorExposureTime();

    public abstract int getSensorSensitivity();

    public abstract void updateFrameResolutionSize(final boolean maxFormat);

    public abstract void setZoom(int value);

    public abstract void flashLight(boolean enabled);

    public abstract int getPictureHeight();

    public abstract int getPictureWidth();

    public abstract void cameraConfigLocker(final boolean isAutoFocusLocked, final boolean isLocked);

    protected abstract void makePhoto(ShutterCallback shutterCallback, PictureCallback pictureCallback);

    protected abstract void openCameraAndPreview();

    protected abstract void releaseCamera();

    @LayoutRes
    public abstract int getViewResourceId();

    public abstract void autoFocus(int x, int y, int width, int height, boolean relative, AutoFocusCallback autoFocusCallback);

    public final void autoFocus(AutoFocusCallback autoFocusCallback) {
        // The region spans -999 to 999 on both axes, already in the camera's focus-area range, so
        // it is not mapped from preview pixels (relative false).
        autoFocus(-999, -999, 1998, 1998, false, autoFocusCallback);
    }

    /**
     * Passes relative true, so the region is mapped from preview pixels, unlike the fixed
     * -999..999 region of the one-argument overload.
     */
    public final void autoFocus(int x, int y, int width, int height, AutoFocusCallback autoFocusCallback) {
        autoFocus(x, y, width, height, true, autoFocusCallback);
    }

    public final void takePicture(ShutterCallback shutterCallback, PictureCallback pictureCallback) {
        takePicture(true, shutterCallback, pictureCallback);
    }

    protected void takePicture(final boolean useRealFocusing,
                               final ShutterCallback shutterCallback,
                               final PictureCallback pictureCallback) {

        // Only a fresh outside call is rejected while a capture is under way; retries pass false
        // so they continue even though takingPicture is already true.
        if (useRealFocusing && takingPicture) {
            return;
        }
        synchronized (lock) {
            // From here notifyWithFrame stops forwarding frames to the host.
            takingPicture = true;
        }

        if (mCallbacks == null) {
            return;
        }

        // After three focus attempts, answered or timed out, the photo is taken without focusing.
        if (!isAutoFocusAvailable || autoFocusCounter >= 3) {
            autoFocusCounter = 0;
            makePhoto(shutterCallback, pictureCallback);
            return;
        }

        // retry after one second if autofocus does not report back in time
        ScheduledExecutorService retryTimer = Executors.newSingleThreadScheduledExecutor();
        // With a camera whose focus never answers, the timer fires at 1 s (counter 1), 2 s
        // (counter 2) and 3 s (counter 3). The fourth call then photographs, so makePhoto can run
        // on the timer's thread.
        autoFocusScheduledFuture = retryTimer.schedule(new Runnable() {
            @Override
            public void run() {
                autoFocusCounter++;
                takePicture(false, shutterCallback, pictureCallback);
            }
        }, 1, TimeUnit.SECONDS);
        retryTimer.shutdown(); // the retry still runs once due; the thread then ends

        autoFocus(new AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success) {
                // cancel(false) returns false once the timer has run or been cancelled, so a late
                // focus result is dropped and the timer's retry goes ahead. True means this result
                // wins and the retry never runs.
                if (!autoFocusScheduledFuture.cancel(false)) {
                    return;
                }

                // Counts focus results that arrive before the timer fires; the timer counts its own.
                autoFocusCounter++;

                // A success clears the count before capturing. A failure retries with the raised
                // count, so two failures and one timeout also reach 3.
                if (success) {
                    autoFocusCounter = 0;
                    makePhoto(shutterCallback, pictureCallback);
                } else {
                    takePicture(false, shutterCallback, pictureCallback);
                }
            }
        });
    }

    public final boolean checkIsAutoFocusAvailable() {
        return isAutoFocusAvailable;
    }

    /**
     * ByteBuffer.wrap shares the array, so later writes to frame show through the buffer.
     */
    public final ByteBuffer getByteBuffer(byte[] frame) {
        return ByteBuffer.wrap(frame);
    }

    public final int getCamId() {
        return mCameraId;
    }

    public final int getCameraFacing() {
        return cameraFacing;
    }

    public final int getCameraOrientation() {
        return cameraOrientation;
    }

    public final int getMaxZoom() {
        return mMaxZoom;
    }

    public final int getPreviewHeight() {
        // Size of the preview's parent layout, not the camera preview size; 0 before the parent is
        // set.
        return previewParent == null ? 0 : previewParent.getHeight();
    }

    public final int getPreviewWidth() {
        return previewParent == null ? 0 : previewParent.getWidth();
    }

    public final int getZoom() {
        return mCurrentZoomValue;
    }

    public final float getZoomRatio() {
        if (getZoomRatios() == null || getZoomRatios().size() == 0) {
            return 1;
        }

        int zoom = getZoom();

        // Ratios are percentages indexed by the zoom value. For example, 250 at the current index
        // gives 2.5.
        return getZoomRatios().get(zoom) / 100f;
    }

    public final List<Integer> getZoomRatios() {
        return mZoomRatios;
    }

    public final boolean isFocusMoving() {
        return isFocusMoving;
    }

    public final boolean isFlashLightOn() {
        return isFlashLightOn;
    }

    /** Whether auto-exposure has converged on the last focus lock (camera2). */
    public final boolean isExposureStable() {
        return isExposureStable;
    }

    /** The preview is fitted inside its parent (setupPreviewLayoutParams), never cropped to fill it. */
    public final boolean isFullScreenPreview() {
        return false;
    }

    public final void closeCamera() {
        releaseCameraAndPreview();
    }

    public final boolean isZoomSupported() {
        return isZoomSupported;
    }

    protected void notifyWithFrame(byte[] frame) {
        if (mCallbacks == null) {
            return;
        }

        // Skipping needs both this fragment and the host to report focus motion; otherwise frames
        // still pass on to the checks below.
        if (mSkipFocusingFrames && isFocusMoving && mCallbacks.isFocusMoving()) {
            RegulaLog.d("Focusing pause, ignoring");
            return;
        }

        if (isPreviewReady && !takingPicture) {
            mCallbacks.onFrame(frame);
        }
    }

    public void makeTorchAvailableManually(final boolean available) {
        isTorchManuallyEnabled = available;
    }

    public final boolean checkIfTorchAvailable() {
        // True if the camera reports a torch or makeTorchAvailableManually forced it on.
        return isTorchAvailable || isTorchManuallyEnabled;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        synchronized (lock) {
            // The host activity must implement CameraCallbacks, or the cast throws. Resetting
            // takingPicture lets capture and frame delivery resume for a newly attached host.
            mCallbacks = (CameraCallbacks) getActivity();
            takingPicture = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the camera id, zoom factor and preview size across
        // configuration changes, and onAttach rebinds the host.
        setRetainInstance(true);

        if (getArguments() != null) {
            // Bundle.getInt gives 0 when the key is absent.
            mCameraId = getArguments().getInt("cameraID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(getViewResourceId(), container, false);
        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so that notifyWithFrame and takePicture return early after destruction.
        mCallbacks = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCameraAndPreview();
    }

    @Override
    public void onResume() {
        super.onResume();
        openCameraAndPreview();
    }

    protected void releaseCameraAndPreview() {
        // Main-thread tasks queued on HANDLER are dropped first. The torch is turned off while the
        // camera is still held, then the camera is released.
        HANDLER.removeCallbacksAndMessages(null);
        isPreviewReady = false;

        flashLight(false);
        releaseCamera();

        if (autoFocusScheduledFuture != null) {
            // A retry that has not started yet will not run against the released camera.
            autoFocusScheduledFuture.cancel(true);
        }
    }

    public void setFixedFps(boolean value) {
        mFixedFps = value;
    }

    public final void setPreviewSize(int width, int height) {
        if (width > 0) {
            previewWidth = width;
        }
        if (height > 0) {
            previewHeight = height;
        }
    }

    public void setSkipFocusingFrames(boolean skip) {
        mSkipFocusingFrames = skip;
    }

    /**
     * For example, 0.5 becomes 1, 12 becomes 10 and 2.5 is kept. The zoom is applied at once only
     * while the camera is open; otherwise it is only stored.
     */
    public void setZoomRatio(float factor) {
        if (factor >= 1) {
            mCurrentZoomFactor = Math.min(factor, 10.0F);
        } else {
            mCurrentZoomFactor = 1;
        }

        if (isCameraOpened) {
            setZoom(getDefaultZoom());
        }
    }

    /**
     * Fits the preview inside the parent, keeping the sensor's width/height ratio against the
     * parent's height/width. For a 1920x1080 preview (ratio 1.78) in a 1080x2000 parent, 2000 >=
     * 1920 gives 1080x1920. A 1080x1800 parent gives a height of 1800 and a width of 1800/1.78 =
     * 1012.
     */
    protected void setupPreviewLayoutParams(View preview, int parentWidth, int parentHeight, int previewWidth, int previewHeight) {
        int width;
        int height;

        double surfaceRatio = (double) previewWidth / previewHeight;
        double currentRatio = (double) parentHeight / parentWidth;

        // Exact double equality; near matches take the branches below and get nearly the same
        // size.
        if (surfaceRatio == currentRatio) {
            width = parentWidth;
            height = parentHeight;
        } else if (parentHeight >= parentWidth * surfaceRatio) {
            width = parentWidth;
            height = (int) (parentWidth * surfaceRatio);
        } else {
            height = parentHeight;
            width = (int) (parentHeight / surfaceRatio);
        }

        ViewGroup.LayoutParams layoutParams = preview.getLayoutParams();

        // Sizes are computed for portrait; in any other orientation width and height swap.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.height = height;
            layoutParams.width = width;
        } else {
            layoutParams.height = width;
            layoutParams.width = height;
        }

        preview.setLayoutParams(layoutParams);
    }

    public final void switchCamera(int newCameraId) {
        // The old camera is released before the id changes, so releaseCamera still works on the
        // camera that was open.
        releaseCameraAndPreview();
        mCameraId = newCameraId;
        openCameraAndPreview();
    }

    /**
     * A factor of 1 or less gives 0. Otherwise the value CameraZoomUtil returns is used only if
     * above 1 and zoom ratios exist, and it is capped at getMaxZoom.
     */
    protected int getDefaultZoom() {
        if (mCurrentZoomFactor <= 1) {
            return 0;
        }
        int zoom = CameraZoomUtil.getZoomFactor(this, mCurrentZoomFactor);

        return (zoom <= 1 || mZoomRatios == null || mZoomRatios.size() == 0) ? 0 : Math.min(zoom, getMaxZoom());
    }

    public interface PictureCallback {
        /**
         * Called when picture is taken
         */
        void onPictureTaken(Bitmap image);
    }

    public interface AutoFocusCallback {
        /**
         * In takePicture, success leads to makePhoto and failure to another focus attempt.
         */
        void onAutoFocus(boolean success);
    }

    public interface ShutterCallback {
        void onShutter();
    }
}
