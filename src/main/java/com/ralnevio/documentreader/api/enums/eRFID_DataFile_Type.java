package com.ralnevio.documentreader.api.enums;

import android.content.Context;

import com.ralnevio.documentreader.api.R;

/**
 * The chip's data files (a notification's value while reading) with their display names.
 */
public final class eRFID_DataFile_Type {

    public static String getTranslation(Context context, int value) {
        return context.getString(R.string.rfid_data_file, value);
    }
}
