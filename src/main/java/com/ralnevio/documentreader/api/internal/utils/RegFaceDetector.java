package com.ralnevio.documentreader.api.internal.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;

import com.ralnevio.common.utils.CameraUtil;
import com.ralnevio.documentreader.api.params.FaceMetaData;

import java.nio.ByteBuffer;

/**
 * Finds faces in a camera frame (NV21) with the platform face detector, so the reader gets their
 * places as face metadata.
 */
public class RegFaceDetector {
    private static final int MAX_FACES = 4;

    public RegFaceDetector(Context context) {
    }

    /** Faces found in the frame turned upright by rotation quarter turns; null when there are none. */
    public FaceMetaData[] getFaceMetadata(ByteBuffer image, int width, int height, int format, int rotation, int startId) {
        Bitmap frame = CameraUtil.nv21toBitmap(image.array(), width, height);
        if (frame == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation * 90);
        Bitmap upright = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, false)
                .copy(Bitmap.Config.RGB_565, false);
        // The platform detector needs an even width.
        int evenWidth = upright.getWidth() & ~1;
        FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
        int found = new FaceDetector(evenWidth, upright.getHeight(), MAX_FACES)
                .findFaces(Bitmap.createBitmap(upright, 0, 0, evenWidth, upright.getHeight()), faces);
        if (found == 0) {
            return null;
        }
        FaceMetaData[] metaData = new FaceMetaData[found];
        PointF mid = new PointF();
        for (int i = 0; i < found; i++) {
            faces[i].getMidPoint(mid);
            int half = (int) faces[i].eyesDistance();
            metaData[i] = new FaceMetaData();
            metaData[i].ID = startId + i;
            metaData[i].bounds = new Rect((int) mid.x - half, (int) mid.y - half, (int) mid.x + half, (int) mid.y + half * 2);
        }
        return metaData;
    }

    /** Nothing is held between frames. */
    public void release() {
    }

    public void onDestroy() {
        release();
    }
}
