package com.ralnevio.documentreader.api.enums;

import android.content.Context;

import com.ralnevio.documentreader.api.R;

/**
 * Language codes of text fields (DocumentReaderTextField.lcid); 0 is Latin script.
 */
public final class LCID {
    public static final int LATIN = 0;

    public static String getTranslation(Context context, int value) {
        return value == LATIN ? context.getString(R.string.lcid_latin) : context.getString(R.string.lcid_other, value);
    }
}
