/*
 * Writes debug and error lines to logcat under the DocumentReader tag, and only while the static
 * isEnableLog flag, off by default, is set.
 */
package com.ralnevio.common.utils;

import android.util.Log;

/**
 * The reader's log: writes to logcat only while isEnableLog is set.
 */
public final class RegulaLog {
    private static final String TAG = "DocumentReader";
    public static boolean isEnableLog = false;

    public static void d(String message) {
        // String.valueOf prints a null message as the text null.
        if (isEnableLog) Log.d(TAG, String.valueOf(message));
    }

    public static void d(Throwable throwable) {
        if (isEnableLog) Log.d(TAG, String.valueOf(throwable), throwable);
    }

    public static void e(String message) {
        if (isEnableLog) Log.e(TAG, String.valueOf(message));
    }

    public static void e(Throwable throwable) {
        if (isEnableLog) Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
