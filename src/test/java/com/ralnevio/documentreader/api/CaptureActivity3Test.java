/*
 * Grants the camera permission and adds one back-facing camera to Robolectric's `CameraManager`.
 * It then drives the document reader's capture flow three times, collecting every completion
 * action in one list. The first run follows `showScanner` through `CameraPermissionsActivity` into
 * `CaptureActivity3`, where frames come back as action 3 with the `NOT_INITIALIZED` error. The
 * second run builds a capture screen directly and closes it with the exit button, which reports
 * action 2. The third run starts from `IdScanPresenter`: Back reports a cancel to its view, and
 * the next `startScan` opens the permission screen again. `DocumentReader` is a single
 * process-wide instance, so its state carries from run to run.
 */
package com.ralnevio.documentreader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;
import android.view.View;

import com.evvenor.prodality.vemos.ui.idscan.IdScanPresenter;
import com.evvenor.prodality.vemos.ui.idscan.IdScanView;
import com.ralnevio.common.CameraPermissionsActivity;
import com.ralnevio.common.RegCameraFragment;
import com.ralnevio.documentreader.api.errors.DocumentReaderException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The licence is refused here, so the reader is never ready. showScanner still starts the
 * permission screen, which starts the capture screen; the scenario is the one the app sets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CaptureActivity3Test {

    @Test
    public void frameComesBackNotInitializedAndCloseOrBackCancels() throws Exception {
        DocumentReader.Instance().unregisterReceiver(); // one reader per process: another test's screen may still count as open
        Application app = RuntimeEnvironment.getApplication();
        // With the permission granted, the permission screen goes on to the capture screen during
        // its own setup.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(camera).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(camera).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowOf(camera).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 1f);
        // The camera offers one output size, 1920 by 1080.
        shadowOf(camera).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1920, 1080)).build());
        // The camera is registered under id "0".
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", camera);

        List<Integer> actions = new ArrayList<>();
        List<DocumentReaderException> errors = new ArrayList<>();
        DocumentReader.Instance().processParams().scenario = "MrzOrBarcode";
        DocumentReader.Instance().functionality().edit().setOrientation(1);
        Activity scanScreen = Robolectric.buildActivity(Activity.class).setup().get();
        DocumentReader.Instance().showScanner(scanScreen, (action, results, error) -> {
            actions.add(action);
            errors.add(error);
        });
        // `showScanner` starts the permission screen from the host activity, so the intent is read
        // from that activity's shadow.
        Intent permissionScreen = shadowOf(scanScreen).getNextStartedActivity();
        CameraPermissionsActivity permissions = Robolectric.buildActivity(CameraPermissionsActivity.class, permissionScreen).setup().get();
        Intent captureScreen = shadowOf(permissions).getNextStartedActivity();
        assertEquals(CaptureActivity3.class.getName(), captureScreen.getComponent().getClassName());
        CaptureActivity3 activity = Robolectric.buildActivity(CaptureActivity3.class, captureScreen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The camera fragment is found by its tag after the looper has run the fragment
        // transaction.
        RegCameraFragment cameraFragment = (RegCameraFragment) activity.getSupportFragmentManager().findFragmentByTag("cameraFragmentTag");
        assertTrue(cameraFragment.isAdded());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exitBtn).getVisibility());
        assertTrue(activity.findViewById(R.id.captureBtn) != null && activity.findViewById(R.id.lightBtn) != null);

        // The preview surface comes up and the camera opens; then the camera hands over frames.
        TextureView texture = cameraFragment.getView().findViewById(com.ralnevio.common.R.id.texture);
        // The test calls the fragment's surface listener itself with a portrait 1080 by 1920
        // surface. The idle that follows lets the camera open.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
        // One 4:2:0 frame of 1920 by 1080 is 2,073,600 luma bytes plus half that for chroma:
        // 3,110,400 bytes.
        byte[] frame = new byte[1920 * 1080 * 3 / 2];
        for (int i = 0; i < 4; i++) {
            activity.onFrame(frame);
        }
        // The result is awaited by sleeping and idling, at most 300 rounds of 10 ms (about 3
        // seconds). The loop stops at the first action.
        for (int i = 0; i < 300 && actions.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one action, although four frames were handed over.
        assertEquals(List.of(3), actions);
        assertEquals(RecognitionTask.NOT_INITIALIZED, errors.get(0).getMessage());
        assertTrue(activity.isFinishing());

        // A second run: the close button ends the screen as a cancel.
        DocumentReader.Instance().documentReaderCompletion = (action, results, error) -> actions.add(action);
        CaptureActivity3 second = Robolectric.buildActivity(CaptureActivity3.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        second.findViewById(R.id.exitBtn).performClick();
        // The list keeps the first run's 3, and the close adds 2.
        assertEquals(List.of(3, 2), actions);
        assertTrue(second.isFinishing());

        // A third run, from the app's scan presenter (its view records the calls it gets): Back is
        // a cancel too, and the next scan opens the scanner again.
        List<String> calls = new ArrayList<>();
        IdScanPresenter presenter = new IdScanPresenter();
        // The proxy records each view method called and returns null. That is enough for methods
        // that return nothing.
        presenter.attachView((IdScanView) Proxy.newProxyInstance(IdScanView.class.getClassLoader(),
                new Class<?>[] {IdScanView.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
        presenter.startScan(scanScreen, 0);
        // Reuses the capture intent from the first run, because the permission screen is not built
        // again.
        CaptureActivity3 third = Robolectric.buildActivity(CaptureActivity3.class, captureScreen).setup().get();
        third.onBackPressed();
        assertEquals(List.of("onScanCancelled"), calls);
        assertTrue(third.isFinishing());
        // Removes the intent left by the first `startScan`, so the next read gets the one from the
        // second call.
        shadowOf(scanScreen).clearNextStartedActivities();
        presenter.startScan(scanScreen, 0);
        // The second `startScan` adds no view call of its own.
        assertEquals(List.of("onScanCancelled"), calls);
        assertEquals(CameraPermissionsActivity.class.getName(), shadowOf(scanScreen).getNextStartedActivity().getComponent().getClassName());
    }
}
