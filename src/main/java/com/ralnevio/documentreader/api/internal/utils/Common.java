package com.ralnevio.documentreader.api.internal.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Base64;
import android.view.View;

import com.ralnevio.documentreader.api.params.OnlineProcessingConfig;

import java.io.ByteArrayOutputStream;

public final class Common {
    private Common() {
    }

    /** The picture as base64, in the configuration's format (1 PNG, else JPEG) and quality (0..1). */
    public static String toBase64(Bitmap bitmap, OnlineProcessingConfig config) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(config.getImageFormat() == 1 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                (int) (config.getImageCompressionQuality() * 100), out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Moves a rectangle from the coordinates of one view into those of another; mirrored flips it
     * across the target's width (front camera).
     */
    public static Rect convertRect(Rect rect, View from, View to, boolean mirrored) {
        int[] fromLocation = new int[2];
        int[] toLocation = new int[2];
        from.getLocationOnScreen(fromLocation);
        to.getLocationOnScreen(toLocation);
        Rect converted = new Rect(rect);
        converted.offset(fromLocation[0] - toLocation[0], fromLocation[1] - toLocation[1]);
        if (mirrored) {
            converted.set(to.getWidth() - converted.right, converted.top, to.getWidth() - converted.left, converted.bottom);
        }
        return converted;
    }
}
