/*
 * Callbacks the ID scan presenter invokes on its view: onScanCompleted receives the reader's
 * results and onScanCancelled runs when the user cancels; the nested helpers have empty bodies.
 */
package com.evvenor.prodality.vemos.ui.idscan;

import app.base.MvpView;

import com.ralnevio.documentreader.api.results.DocumentReaderResults;

public interface IdScanView extends MvpView {

    void onScanCompleted(DocumentReaderResults results);

    void onScanCancelled();

    final class IdScanViewDefaults {
        public static void onScanCancelledDefault(IdScanView view) {
        }

        public static void onScanCompletedDefault(IdScanView view, DocumentReaderResults results) {
        }
    }
}
