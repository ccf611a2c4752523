/*
 * Gives the core's text field type numbers display names in the user's language. getTranslation
 * picks one string resource for each type that has a constant here, and any other number gets a
 * generic label built from the number itself.
 */
package com.ralnevio.documentreader.api.enums;

import android.content.Context;

import com.ralnevio.documentreader.api.R;

/**
 * Text field types (DocumentReaderTextField.fieldType) with their display names.
 */
public final class eVisualFieldType {
    /**
     * These values are compared against DocumentReaderTextField.fieldType, so each must equal the
     * number the core uses for that field.
     */
    public static final int FT_DOCUMENT_NUMBER = 2;
    public static final int FT_DATE_OF_EXPIRY = 3;
    public static final int FT_DATE_OF_BIRTH = 5;
    public static final int FT_SURNAME = 8;
    public static final int FT_GIVEN_NAMES = 9;
    public static final int FT_SEX = 12;
    public static final int FT_ADDRESS = 17;
    public static final int FT_SURNAME_AND_GIVEN_NAMES = 25;

    /**
     * The Context is used only to load string resources, so the text follows that context's
     * locale.
     */
    public static String getTranslation(Context context, int value) {
        switch (value) {
            case FT_DOCUMENT_NUMBER: return context.getString(R.string.ft_document_number);
            case FT_DATE_OF_EXPIRY: return context.getString(R.string.ft_date_of_expiry);
            case FT_DATE_OF_BIRTH: return context.getString(R.string.ft_date_of_birth);
            case FT_SURNAME: return context.getString(R.string.ft_surname);
            case FT_GIVEN_NAMES: return context.getString(R.string.ft_given_names);
            case FT_SEX: return context.getString(R.string.ft_sex);
            case FT_ADDRESS: return context.getString(R.string.ft_address);
            case FT_SURNAME_AND_GIVEN_NAMES: return context.getString(R.string.ft_surname_and_given_names);
            // A type with no constant here, for example 4, falls through to ft_other with the
            // number as its format argument, so unknown types still get a label.
            default: return context.getString(R.string.ft_other, value);
        }
    }
}
