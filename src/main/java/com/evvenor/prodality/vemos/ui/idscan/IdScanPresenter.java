/*
 * Drives an ID document scan through the document reader library's singleton. initReader shows
 * progress, reads a raw resource into a byte array and passes it to initializeReader. The init
 * callback applies display and capture settings, then either sets the scan scenario and barcode
 * list or reports the error to the view. startScan opens the library's scanner with one shared
 * completion object, which forwards finished results or a cancellation to whichever view is
 * attached at that moment. isReaderReady exposes the library's ready flag, so callers can check it
 * before starting a scan.
 */
package com.evvenor.prodality.vemos.ui.idscan;

import android.content.Context;

import app.base.BasePresenter;
import app.base.MvpPresenter;
import app.settings.AppSettings;

import com.evvenor.prodality.vemos.R;
import com.ralnevio.documentreader.api.DocumentReader;
import com.ralnevio.documentreader.api.completions.IDocumentReaderCompletion;
import com.ralnevio.documentreader.api.completions.IDocumentReaderInitCompletion;
import com.ralnevio.documentreader.api.enums.BarcodeType;
import com.ralnevio.documentreader.api.errors.DocumentReaderException;
import com.ralnevio.documentreader.api.params.Functionality;
import com.ralnevio.documentreader.api.params.ParamsCustomization;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;

import java.io.InputStream;

import kotlin.jvm.internal.Intrinsics;

public final class IdScanPresenter extends BasePresenter<IdScanView> implements MvpPresenter<IdScanView> {

    /**
     * Built once in the constructor and reused for every showScanner call, so all scans report
     * through the same dispatch on the action code.
     */
    private final IDocumentReaderCompletion completion;

    public IdScanPresenter() {
        completion = new IDocumentReaderCompletion() {
            @Override
            public final void onCompleted(final int action, final DocumentReaderResults results, final DocumentReaderException error) {
                if (action == 1) {
                    // The view may have been detached while the scanner was open, so each branch
                    // null-checks getView before calling it.
                    IdScanView view = getView();
                    if (view != null) {
                        view.onScanCompleted(results);
                    }
                    return;
                }
                if (action == 2) {
                    AppSettings.DateFormatter.log("Scan cancelled");
                    IdScanView view = getView();
                    if (view != null) {
                        view.onScanCancelled();
                    }
                    return;
                }
                // Action 3 only logs the library exception and does not call the view; any other
                // action code falls through and does nothing.
                if (action == 3) {
                    AppSettings.DateFormatter.log("Scan processing error " + error);
                    return;
                }
            }
        };
    }

    /**
     * These static bridges let the anonymous init callback in initReader reach the private
     * hideLoading and configureReader and the current view.
     */
    public static final void hideProgressFor(final IdScanPresenter $this) {
        $this.hideLoading();
    }

    public static final IdScanView getViewOf(final IdScanPresenter $this) {
        return $this.getView();
    }

    public static final void configureReaderFor(final IdScanPresenter $this) {
        $this.configureReader();
    }

    /**
     * Null-safe, so hiding progress after the view has detached is a no-op.
     */
    private final void hideLoading() {
        final IdScanView view = this.getView();
        if (view != null) {
            view.hideProgress();
        }
    }

    /**
     * Edits settings on the shared singleton, so they carry over to every later showScanner call
     * in the process.
     */
    private final void configureReader() {
        final DocumentReader documentReader = DocumentReader.Instance();
        Intrinsics.checkNotNullExpressionValue(documentReader, "DocumentReader.Instance()");
        final ParamsCustomization.CustomizationEditor customization = documentReader.customization().edit();
        customization.setShowHelpAnimation(false);
        customization.setShowStatusMessages(true);
        customization.setShowResultStatusMessages(true);
        final Functionality.FunctionalityEditor functionality = documentReader.functionality().edit();
        functionality.setVideoCaptureMotionControl(true);
        functionality.setOrientation(1);
        // Dates in process results use a two-digit month, then a two-digit day, then a four-digit
        // year, separated by slashes.
        documentReader.processParams().dateFormat = "MM/dd/yyyy";
    }

    public void initReader(final Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            final IdScanView view = this.getView();
            if (view != null) {
                // Progress stays visible until the init callback hides it on either outcome; if
                // reading the resource throws first, the catch only prints the stack trace and the
                // progress remains shown.
                view.showProgress("Loading please wait...");
            }
            final InputStream openRawResource = context.getResources().openRawResource(R.raw.regula);
            Intrinsics.checkNotNullExpressionValue(openRawResource, "context.resources.openRawResource(R.raw.regula)");
            // The buffer is sized from available() and filled with a single read call.
            final byte[] array = new byte[openRawResource.available()];
            openRawResource.read(array);
            DocumentReader.Instance().initializeReader(context, array, (IDocumentReaderInitCompletion)new IDocumentReaderInitCompletion() {
                @Override
                public final void onInitCompleted(final boolean documentReaderIsReady, final DocumentReaderException error) {
                    // Settings are applied before the ready flag is checked, so they are set
                    // whether or not init succeeded.
                    configureReaderFor(IdScanPresenter.this);
                    if (documentReaderIsReady) {
                        hideProgressFor(IdScanPresenter.this);
                        AppSettings.DateFormatter.log("Regula scanner SDK init success");
                        final DocumentReader instance = DocumentReader.Instance();
                        // The scenario and barcode list are set only on success and are read by
                        // later scans.
                        instance.processParams().scenario = "MrzOrBarcode";
                        instance.processParams().doBarcodes = new String[] { BarcodeType.valueOf(5) };

                    } else {
                        hideProgressFor(IdScanPresenter.this);
                        AppSettings.DateFormatter.log("Regula scanner SDK error " + error);
                        final IdScanView view = getViewOf(IdScanPresenter.this);
                        if (view != null) {
                            // On the failure path the error is asserted non-null; a null error
                            // would throw here instead of showing a toast.
                            Intrinsics.checkNotNullExpressionValue(error, "error");
                            final String localizedMessage = error.getLocalizedMessage();
                            Intrinsics.checkNotNullExpressionValue(localizedMessage, "error.localizedMessage");
                            view.showToast(localizedMessage);
                        }
                    }
                }
            });
            // The stream is closed once initializeReader returns, because the bytes are already
            // copied into the array.
            openRawResource.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final boolean isReaderReady() {
        final DocumentReader documentReader = DocumentReader.Instance();
        Intrinsics.checkNotNullExpressionValue(documentReader, "DocumentReader.Instance()");
        return documentReader.getDocumentReaderIsReady();
    }

    public void startScan(final Context context, final int n) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Results do not come back from this call; they arrive later through the shared completion
        // field.
        DocumentReader.Instance().showScanner(context, this.completion);
    }
}
