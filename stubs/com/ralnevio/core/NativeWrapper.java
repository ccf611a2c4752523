// Stand-in for the native recognition core (a native library that cannot be had here). CoreWrapper
// reaches it by reflection. It holds no recognition logic and refuses every licence: the init reply
// says licence status false with errorCode 1, so the reader never becomes ready.
package com.ralnevio.core;

import android.content.Context;

public class NativeWrapper {
    private static NativeWrapper nativeWrapper;

    public static NativeWrapper initNativeWrapper() {
        if (nativeWrapper == null) nativeWrapper = new NativeWrapper();
        return nativeWrapper;
    }

    public static NativeWrapper getNativeWrapper() {
        return nativeWrapper;
    }

    public String Process(Context context, int processTypeMask, byte[] data, String params) {
        if (processTypeMask == 12100)
            return "{\"license\":{\"status\":false,\"errorCode\":1,\"message\":\"The licence is absent or corrupted\"},"
                    + "\"initialized\":{\"rfid\":false}}";
        return null;
    }

    public String Process(Context context, int processTypeMask, ImageResult[] images, String params, byte[] buffer) {
        return null;
    }

    public ImageResult[] GetRichDocumentImages() {
        return null;
    }

    public String ReadRFID(String json) {
        return null;
    }

    public void SetSender(Object sender) {
    }

    public void setEnableLogs(boolean enable) {
    }

    public void AddPKDCertificates(PKDCertificate[] certificates) {
    }

    public void ClearPKDCertificates() {
    }
}
