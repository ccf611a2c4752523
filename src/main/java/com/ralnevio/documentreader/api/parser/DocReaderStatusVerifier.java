package com.ralnevio.documentreader.api.parser;

/**
 * Folds check statuses into one, keeping the most severe: 0 (failed) over 1 (passed) over
 * 2 (not checked).
 */
public final class DocReaderStatusVerifier {
    public static int verifyResultStatus(int status, int current) {
        if (status == 0 || current == 0) return 0;
        if (status == 1 || current == 1) return 1;
        return 2;
    }
}
