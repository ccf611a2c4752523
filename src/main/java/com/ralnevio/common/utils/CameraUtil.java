package com.ralnevio.common.utils;

import android.os.Build;

public final class CameraUtil {
    /**
     * The camera2 API exists from LOLLIPOP on.
     */
    public static boolean isDeviceSupportCamera2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
