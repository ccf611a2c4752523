package com.ralnevio.documentreader.api.results;

/**
 * A notice the core sends while it works (code and value).
 */
public class DocumentReaderNotification {
    public int code;
    public int value;
}
