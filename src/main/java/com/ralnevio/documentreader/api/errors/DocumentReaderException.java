/*
 * An exception that carries an integer error code along with the usual message or cause.
 */
package com.ralnevio.documentreader.api.errors;

public class DocumentReaderException extends Exception {
    private int errorCode;

    public DocumentReaderException(int errorCode) {
        this.errorCode = errorCode;
    }

    public DocumentReaderException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public DocumentReaderException(String message) {
        super(message);
    }

    public DocumentReaderException(Throwable cause) {
        super(cause);
    }

    /**
     * Returns 0 for an exception built from only a message or only a cause, because those
     * constructors never set the field.
     */
    public int getErrorCode() {
        return errorCode;
    }
}
