/*
 * Copies image data to and from the core's ImageResult class, loaded by name, through reflection.
 * getImageResult creates an ImageResult and writes each non-static field of this class into the
 * public field of the same name; fromImageResult reads those fields back into a new instance. A
 * missing or mismatched field stops the copy.
 */
package com.ralnevio.documentreader.api;

import com.ralnevio.common.utils.RegulaLog;

import java.lang.reflect.Field;

/**
 * An image passed to or from the core. The core has its own image class with the same public
 * fields; values are copied field by field.
 */
class CoreImageData {
    private static final String CLASS_CORE_IMAGE = "com.ralnevio.core.ImageResult";

    byte[] imgBytes;
    int pageIndex;
    int width;
    int height;
    int type;
    int light;
    int exposure;
    int iso;
    double exposureTime;

    static Class getImageResultClass() {
        try {
            return Class.forName(CLASS_CORE_IMAGE);
        } catch (ClassNotFoundException e) {
            RegulaLog.d(e);
            return null;
        }
    }

    Object getImageResult() {
        try {
            // When the core class cannot be loaded, getImageResultClass gives null and this line
            // throws, so the catch returns null.
            Object coreImage = getImageResultClass().newInstance();
            for (Field field : CoreImageData.class.getDeclaredFields())
                if (!java.lang.reflect.Modifier.isStatic(field.getModifiers()))
                    coreImage.getClass().getField(field.getName()).set(coreImage, field.get(this));
            return coreImage;
        } catch (Exception e) {
            RegulaLog.d(e);
            return null;
        }
    }

    static CoreImageData fromImageResult(Object coreImage) {
        if (coreImage == null) return null;
        CoreImageData data = new CoreImageData();
        try {
            for (Field field : CoreImageData.class.getDeclaredFields())
                if (!java.lang.reflect.Modifier.isStatic(field.getModifiers()))
                    field.set(data, coreImage.getClass().getField(field.getName()).get(coreImage));
        } catch (Exception e) {
            RegulaLog.d(e);
        }
        // After a failed copy the instance is still returned, only partly filled.
        return data;
    }
}
