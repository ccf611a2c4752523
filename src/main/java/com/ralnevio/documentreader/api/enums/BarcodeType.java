package com.ralnevio.documentreader.api.enums;

/**
 * Barcode types by the core's number; valueOf gives the name the core takes in doBarcodes.
 */
public final class BarcodeType {
    public static final int UNKNOWN = 0;
    public static final int PDF417 = 5;

    public static String valueOf(int value) {
        switch (value) {
            case PDF417:
                return "PDF417";
            default:
                return "Unknown";
        }
    }
}
