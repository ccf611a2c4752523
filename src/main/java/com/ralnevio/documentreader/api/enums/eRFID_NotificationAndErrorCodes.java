package com.ralnevio.documentreader.api.enums;

import android.content.Context;

import com.ralnevio.documentreader.api.R;

/**
 * Result codes of a chip reading (RfidFragment passes them to onRfidReadingFinished): 1 is
 * success, RFID_ERROR_FAILED a reading that gave no result; the core's other codes are shown in hex.
 */
public final class eRFID_NotificationAndErrorCodes {
    public static final int RFID_ERROR_NO_ERROR = 1;
    public static final int RFID_ERROR_FAILED = -1;

    public static String getTranslation(Context context, int value) {
        switch (value) {
            case RFID_ERROR_NO_ERROR: return context.getString(R.string.rfid_error_no_error);
            case RFID_ERROR_FAILED: return context.getString(R.string.rfid_error_failed);
            default: return context.getString(R.string.rfid_error_other, value);
        }
    }
}
