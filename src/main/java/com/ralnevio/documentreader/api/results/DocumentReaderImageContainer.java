/*
 * Stores image bytes with their size and format and turns them into a Bitmap on request.
 */
package com.ralnevio.documentreader.api.results;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;

/**
 * Image bytes: raw ARGB_8888 pixels of the given size, or an encoded image (PNG, JPEG).
 */
public class DocumentReaderImageContainer {
    /**
     * These fields are package-private, so result classes in this package, such as
     * DocumentReaderGraphicField, read and write them directly.
     */
    byte[] data;
    int width;
    int height;
    String format;

    public void setData(byte[] data, int width, int height, String format) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public Bitmap getBitmap() {
        if (data == null) return null;
        // For raw data, the bytes must cover width × height × 4, for example 24 bytes for a 2×3
        // image. copyPixelsFromBuffer throws if the buffer is smaller.
        if ("raw".equals(format)) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
            return bitmap;
        }
        // Any other format goes to BitmapFactory, which returns null when the bytes cannot be
        // decoded. Width and height are not used on this path.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
