/*
 * Turns the document images in a reader result into base64 text, so they can be passed on as
 * strings.
 */
package com.ralnevio.documentreader.api.internal.helpers;

import android.graphics.Bitmap;
import android.util.Base64;

import com.ralnevio.documentreader.api.results.DocumentReaderGraphicField;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class DocumentReaderHelper {
    private DocumentReaderHelper() {
    }

    /** The cropped document images (graphic fields of type 207) as base64 JPEG. */
    public static List<String> getDocumentImagesBase64(DocumentReaderResults results) {
        List<String> images = new ArrayList<>();
        for (DocumentReaderGraphicField field : results.graphicResult.fields) {
            // Fields of any other type, and fields whose bitmap is null, are skipped. The list can
            // therefore be shorter than the field list, or empty.
            Bitmap bitmap = field.fieldType == 207 ? field.getBitmap() : null;
            if (bitmap != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // JPEG quality is 90 out of 100. NO_WRAP keeps each base64 string on one line with
                // no line breaks.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                images.add(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
            }
        }
        return images;
    }
}
