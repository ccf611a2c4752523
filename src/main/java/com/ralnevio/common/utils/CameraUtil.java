package com.ralnevio.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public final class CameraUtil {
    /**
     * The camera2 API exists from LOLLIPOP on.
     */
    public static boolean isDeviceSupportCamera2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * A YUV_420_888 camera image as NV21 bytes: the Y plane, then V and U interleaved.
     */
    public static byte[] convertYUV420888ToNV21(Image image) {
        int width = image.getWidth(), height = image.getHeight();
        byte[] nv21 = new byte[width * height * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        int pos = 0;
        ByteBuffer y = planes[0].getBuffer();
        for (int row = 0; row < height; row++)
            for (int col = 0; col < width; col++)
                nv21[pos++] = y.get(row * planes[0].getRowStride() + col * planes[0].getPixelStride());
        ByteBuffer u = planes[1].getBuffer(), v = planes[2].getBuffer();
        for (int row = 0; row < height / 2; row++)
            for (int col = 0; col < width / 2; col++) {
                nv21[pos++] = v.get(row * planes[2].getRowStride() + col * planes[2].getPixelStride());
                nv21[pos++] = u.get(row * planes[1].getRowStride() + col * planes[1].getPixelStride());
            }
        return nv21;
    }

    public static Bitmap nv21toBitmap(byte[] nv21, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 100, out);
        byte[] jpeg = out.toByteArray();
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /**
     * Decodes an encoded picture, halving its size while it stays at least the requested size.
     */
    public static Bitmap decodeSampledBitmapFromByteArray(byte[] data, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight)
            sampleSize *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /** The WP7 reader device, which has the infrared camera (id 2) and the built-in torch. */
    public static boolean isWP7Device() {
        return "WP7".equalsIgnoreCase(Build.MODEL);
    }

    /**
     * A tap on the screen (portrait) as a point on the camera preview, whose sensor is turned by
     * cameraOrientation degrees; the screen point is scaled to the preview size.
     */
    public static Point getFocusPointOnPreview(Point screenPoint, int cameraOrientation, int previewWidth, int previewHeight) {
        if (cameraOrientation == 90 || cameraOrientation == 270) {
            int x = cameraOrientation == 90 ? screenPoint.y : previewWidth - screenPoint.y;
            int y = cameraOrientation == 90 ? previewHeight - screenPoint.x : screenPoint.x;
            return new Point(x, y);
        }
        return new Point(screenPoint);
    }

    /** An exposure time in nanoseconds as text: "1/250 s" below a second, else "1.5 s". */
    public static String getExposureTimeString(long nanoseconds) {
        if (nanoseconds <= 0) return "0 s";
        if (nanoseconds < 1000000000L) return "1/" + Math.round(1e9 / nanoseconds) + " s";
        return String.format(java.util.Locale.US, "%.1f s", nanoseconds / 1e9);
    }
}
