/*
 * Receives the result of a prepare step: a status flag and an error.
 */
package com.ralnevio.documentreader.api.completions;

import com.ralnevio.documentreader.api.errors.DocumentReaderException;

public interface IDocumentReaderPrepareCompletion {
    void onPrepareCompleted(boolean status, DocumentReaderException error);
}
