/*
 * Runs recognition, session, database and TCC commands against the native core and routes each
 * result back to the caller. The recognize methods refuse to start while isInProcess() reports a
 * call underway. Otherwise they hand execute a ProcessCallback that builds the input and calls one
 * of the private process overloads. execute runs that callback on the background executor, parses
 * the returned JSON, stores the results on the DocumentReader singleton and posts the completion
 * to the main thread. Session, page, database and deinit commands call process synchronously on
 * the caller's thread, and every core call sets the inherited isInProcess field while it runs.
 */
package com.ralnevio.documentreader.api;

import android.graphics.Bitmap;
import android.util.Base64;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.completions.IDocumentReaderCompletion;
import com.ralnevio.documentreader.api.completions.ITccParamsCompletion;
import com.ralnevio.documentreader.api.errors.DocumentReaderException;
import com.ralnevio.documentreader.api.internal.params.CoreProcessParams;
import com.ralnevio.documentreader.api.internal.params.ImageInputParam;
import com.ralnevio.documentreader.api.internal.params.InitParam;
import com.ralnevio.documentreader.api.internal.parser.DocReaderResultsJsonParser;
import com.ralnevio.documentreader.api.internal.utils.Common;
import com.ralnevio.documentreader.api.internal.utils.JsonUtil;
import com.ralnevio.documentreader.api.params.Functionality;
import com.ralnevio.documentreader.api.params.ImageInputData;
import com.ralnevio.documentreader.api.params.ProcessParam;
import com.ralnevio.documentreader.api.params.rfid.TccParams;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides execution ability.
 */
class CoreExecutor extends ApplicationExecutors {
    /**
     * Returned by a ProcessCallback that has already reported its failure to the completion, so
     * execute reports nothing more.
     */
    private static final String FAILURE_REPORTED = "failure reported";

    /**
     * Runs the document processing in background and notifies the completion on the main thread.
     */
    private void execute(final IDocumentReaderCompletion completion, final ProcessCallback processCallback) {
        // The raw result string from the callback is parsed into a map with "action", and
        // optionally "error" and "docReaderResults". Those values are handed unchanged to
        // completion.onCompleted.
        RegulaLog.d("Processing started");
        getBackground().execute(() -> {
            final long start = System.currentTimeMillis();
            String res = processCallback.executeCoreProcess();
            if (res == FAILURE_REPORTED) return;

            RegulaLog.d("Result: " + res);
            RegulaLog.d("Processing finished in: " + (System.currentTimeMillis() - start) + " ms");

            RegulaLog.d("Start parsing results started");
            final long startParsing = System.currentTimeMillis();
            Map<String, Object> results = DocReaderResultsJsonParser.parseCoreResults(res);
            RegulaLog.d("Finish parsing results in: " + (System.currentTimeMillis() - startParsing) + " ms");

            // Unboxing assumes the parser always puts an Integer under "action". A missing key
            // would throw a NullPointerException on the background thread, and the completion
            // would not be called.
            final int action = (int) results.get("action");
            final DocumentReaderException error = results.containsKey("error") ?
                    (DocumentReaderException) results.get("error") : null;
            final DocumentReaderResults docReaderResults = results.containsKey("docReaderResults") ?
                    (DocumentReaderResults) results.get("docReaderResults") : null;
            // The results are stored on the singleton before the completion is posted, so the
            // callback can read them from DocumentReader.Instance(). A run that produced no
            // results clears the stored value to null.
            DocumentReader.Instance().documentReaderResults = docReaderResults;

            getMainThread().execute(() -> {
                RegulaLog.d("Notify document reader completion with action: " + action);
                completion.onCompleted(action, docReaderResults, error);
            });
            // This is logged once the notification has been queued, which is usually before the
            // completion has actually run on the main thread.
            RegulaLog.d("Processing completed");
        });
    }

    /**
     * Runs the TCC params processing in background and notifies the completion on the main thread.
     */
    private void executeTccParams(final ITccParamsCompletion completion, final ProcessCallback processCallback) {
        // Follows the same background-then-main-thread path as execute, but uses the TCC result
        // parser and does not touch the stored document results.
        RegulaLog.d("Processing started");
        getBackground().execute(() -> {
            final long start = System.currentTimeMillis();
            String results = processCallback.executeCoreProcess();

            RegulaLog.d("Result: " + results);
            RegulaLog.d("Processing finished in: " + (System.currentTimeMillis() - start) + " ms");

            Map<String, Object> parsedResults = DocReaderResultsJsonParser.parseTccParamsResults(results);

            final int action = (int) parsedResults.get("action");
            final DocumentReaderException error = parsedResults.containsKey("error") ?
                    (DocumentReaderException) parsedResults.get("error") : null;

            getMainThread().execute(() -> {
                RegulaLog.d("Notify document reader completion with action: " + action);
                // The core's integer action is reduced to a success flag: only 0 counts as
                // success. For example, action 0 gives onSetTccParamsCompleted(true, error), and
                // any other value gives false.
                completion.onSetTccParamsCompleted(action == 0, error);
            });
            RegulaLog.d("Processing completed");
        });
    }

    /**
     * Prepare database method.
     */

    void prepareDatabase(InitParam initParam, final PrepareDbCallback processCallback) throws JSONException {
        final JSONObject jsonParams = new JSONObject();
        JsonUtil.safePutKeyValue(jsonParams, "initParam", initParam.toJson());

        // Runs synchronously on the caller's thread. A non-empty reply that is not valid JSON
        // throws JSONException out of this method, and then the callback is never called.
        String resJson = process(12109, null, jsonParams.toString());
        boolean isDbJson = false;
        boolean isResult = false;
        // For example, a reply of {"downloadDbJson":true} gives prepareDb(true, true). A null or
        // empty reply gives prepareDb(false, false), and a JSON reply without the key gives
        // prepareDb(true, false).
        if (resJson != null && !resJson.isEmpty()) {
            JSONObject json = new JSONObject(resJson);
            isDbJson = json.optBoolean("downloadDbJson");
            isResult = true;
        }

        processCallback.prepareDb(isResult, isDbJson);
    }

    /**
     * Recognize method for binary data.
     */
    void recognizeBinaryData(final byte[] binaryData, final IDocumentReaderCompletion completion) {
        // A call made while a core call is running is dropped without notifying the completion.
        if (isInProcess()) {
            RegulaLog.d("Already in process");
            return;
        }
        RegulaLog.d("Recognize binary data");
        // NO_WRAP keeps the Base64 text on one line, so it can be embedded as a single value in
        // the JSON input parameters built by processBinary.
        execute(completion, () -> processBinary(Base64.encodeToString(binaryData, Base64.NO_WRAP)));
    }

    /**
     * Recognize method for bitmap.
     */
    boolean recognizeBitmap(final int mrzRect, final Bitmap bmp, final ImageInputParam param, final IDocumentReaderCompletion completion) {
        // This is the only recognize method that reports whether it started: false if a call was
        // already running, true once the work has been queued.
        if (isInProcess()) {
            RegulaLog.d("Already in process");
            return false;
        }
        // The mrzRect argument is passed straight through as the core command number.
        RegulaLog.d("Recognize bitmap: command=" + mrzRect);
        execute(completion, () -> {
            byte[] buffer = null;
            try {
                buffer = Common.convertBitmapToByteBuffer(bmp);
            } catch (final OutOfMemoryError e) {
                RegulaLog.d(e.getMessage());
                // If the bitmap cannot be converted, the error is posted to the completion with
                // action 4 and the exception chained as the cause, and nothing is processed.
                DocumentReaderException ex = new DocumentReaderException(0);
                ex.initCause(e);
                getMainThread().execute(() -> completion.onCompleted(4, null, ex));
                return FAILURE_REPORTED;
            } catch (final Exception e) {
                RegulaLog.d(e);
                getMainThread().execute(() -> completion.onCompleted(4, null, new DocumentReaderException(e)));
                return FAILURE_REPORTED;
            }
            return process(buffer, param, mrzRect);
        });
        return true;
    }

    /**
     * Recognize method for core data.
     */
    void recognizeCoreImageData(final int mrzRect, final CoreImageData[] coreImageData, final ImageInputParam param,
                                final IDocumentReaderCompletion completion) {
        if (isInProcess()) {
            RegulaLog.d("Already in process");
            return;
        }
        RegulaLog.d("Recognize core image data: command" + mrzRect + " core image size:" + coreImageData.length);
        // Core image data goes to the core as-is, using the caller's command number and input
        // parameters.
        execute(completion, () -> process(coreImageData, param, mrzRect));

    }

    /**
     * Recognize method for frame.
     */
    void recognizeFrame(final byte[] buffer, final ImageInputParam param, final IDocumentReaderCompletion completion) {
        if (isInProcess()) {
            RegulaLog.d("Already in process");
            return;
        }
        RegulaLog.d("Recognize frame");
        // Frames always use the fixed command 12101 in place of a caller-supplied one.
        execute(completion, () -> process(buffer, param, 12101));
    }

    void recognizeImageInputData(final ImageInputData[] images, final IDocumentReaderCompletion completion) {
        if (isInProcess()) {
            RegulaLog.d("Already in process");
            return;
        }
        RegulaLog.d("Recognize ImageInputData: " + images.length);
        execute(completion, () -> {
            List<CoreImageData> imageArray = new ArrayList<>();
            for (ImageInputData inputData : images) {
                // Null entries in the input array are skipped.
                if (inputData == null)
                    continue;
                CoreImageData coreImageData = new CoreImageData();
                // Bitmaps take priority over raw bytes. An entry with neither keeps a null
                // imgBytes and zero dimensions, and the size check below then drops it.
                if (inputData.getBitmap() != null) {
                    try {
                        coreImageData.imgBytes = Common.convertBitmapToByteBuffer(inputData.getBitmap());
                    } catch (final OutOfMemoryError e) {
                        RegulaLog.d(e.getMessage());
                        getMainThread().execute(() -> completion.onCompleted(4,
                                null, new DocumentReaderException(e)));
                        return FAILURE_REPORTED;
                    } catch (final Exception e) {
                        RegulaLog.d(e);
                        getMainThread().execute(() -> completion.onCompleted(4,
                                null, new DocumentReaderException(e)));
                        return FAILURE_REPORTED;
                    }
                    coreImageData.width = inputData.getBitmap().getWidth();
                    coreImageData.height = inputData.getBitmap().getHeight();
                } else if (inputData.getImgBytes() != null) {
                    coreImageData.imgBytes = inputData.getImgBytes();
                    coreImageData.width = inputData.getWidth();
                    coreImageData.height = inputData.getHeight();
                }

                coreImageData.type = inputData.getType();
                coreImageData.light = inputData.getLight();
                coreImageData.pageIndex = inputData.getPageIndex();

                // Only entries with bytes and a positive width and height are sent. A bitmap that
                // fails to convert ends the whole call above, reported once with action 4.
                if (coreImageData.imgBytes != null && coreImageData.width > 0 && coreImageData.height > 0)
                    imageArray.add(coreImageData);
            }
            // No ImageInputParam is passed, so the core parameters are built only from the
            // singleton's process params and functionality.
            return process(imageArray.toArray(new CoreImageData[imageArray.size()]), null, 12104);
        });
    }

    /**
     * Recognize method for bitmap images.
     */
    void recognizeImages(final Bitmap[] images, final IDocumentReaderCompletion completion) {
        // Wraps each bitmap in an ImageInputData with the fixed value 6 and its array position,
        // then goes through the same path as recognizeImageInputData. The busy check happens
        // there.
        ImageInputData[] inputData = new ImageInputData[images.length];
        for (int i = 0; i < images.length; i++) {
            inputData[i] = new ImageInputData(images[i], 6, i);
        }
        recognizeImageInputData(inputData, completion);
    }

    /**
     * Called to execute set tcc params method.
     */
    public void setTccParams(final TccParams params, final ITccParamsCompletion completion) {
        // Unlike the recognize methods, this does not check isInProcess() before queueing the
        // background work.
        final JSONObject jsonParams = new JSONObject();
        JsonUtil.safePutKeyValue(jsonParams, "tccParams", params.toJson());

        executeTccParams(completion, () -> process(12522, null, jsonParams.toString()));
    }

    /**
     * This is synchronous, has no busy check, and ignores the core's reply.
     */
    void startNewPage(final ProcessParam processParam) {
        final JSONObject jsonParams = new JSONObject();
        JsonUtil.safePutKeyValue(jsonParams, "processParam", processParam.getCoreJson());
        process(12106, null, jsonParams.toString());
    }

    /**
     * Runs the session-start command on the caller's thread and writes the reported log folder
     * back into the caller's ProcessParam.
     */
    void startNewSession(final ProcessParam processParam) {
        if (isInProcess()) {
            RegulaLog.d("Already in process");
            return;
        }
        final JSONObject jsonParams = new JSONObject();
        JsonUtil.safePutKeyValue(jsonParams, "processParam", processParam.getCoreJson());
        String resJson = process(12105, null, jsonParams.toString());
        if (resJson != null && !resJson.isEmpty()) {
            try {
                JSONObject json = new JSONObject(resJson);
                // optString returns an empty string when the key is absent, so a reply without
                // sessionLogFolder clears the field. A reply that fails to parse is only logged
                // and leaves the field unchanged.
                processParam.sessionLogFolder = json.optString("sessionLogFolder");
            } catch (Exception e) {
                RegulaLog.d(e);
            }
        }
    }

    /**
     * The lowest-level path: it sends a command, an optional raw image and a JSON parameter string
     * to the core wrapper. Exceptions are logged and turn into a null result, and the flag is
     * cleared afterwards in both cases.
     */
    private String process(final int command, final byte[] image, final String params) {
        RegulaLog.d("Process: Passing to CORE");
        isInProcess = true;

        long start = System.currentTimeMillis();
        String res = null;
        RegulaLog.d("InputParams: " + params);

        try {
            res = CoreWrapper.getInstance().Process(command, image, params);
        } catch (Exception e) {
            RegulaLog.d(e);
        }

        RegulaLog.d(String.format("Process: Received from CORE in %1$d ms", System.currentTimeMillis() - start));
        isInProcess = false;
        return res;
    }

    /**
     * Builds the core input parameters from the singleton's current process params and
     * functionality, then sends the image array with mrzRect as the command and no extra buffer.
     */
    private String process(final CoreImageData[] coreImageData, final ImageInputParam imageInputParam, final int mrzRect) {
        RegulaLog.d("Process: Passing to CORE");
        isInProcess = true;

        long start = System.currentTimeMillis();
        String res = null;
        ProcessParam processParam = DocumentReader.Instance().processParams();
        Functionality functionality = DocumentReader.Instance().functionality();
        String inputParams = CoreProcessParams.getCoreProcessParams(imageInputParam, processParam, functionality, null);
        RegulaLog.d("InputParams: " + inputParams);
        try {
            res = CoreWrapper.getInstance().Process(mrzRect, coreImageData, inputParams, null);
        } catch (Exception e) {
            RegulaLog.d(e);
        }

        RegulaLog.d(String.format("Process: Received from CORE in %1$d ms", System.currentTimeMillis() - start));

        isInProcess = false;
        return res;
    }

    /**
     * The Base64 payload travels inside the JSON input parameters rather than as image bytes. The
     * busy flag is handled by the process overload this delegates to, so the logged time includes
     * that call's own timing.
     */
    private String processBinary(final String binaryData) {
        RegulaLog.d("Process: Passing to CORE");
        long start = System.currentTimeMillis();
        String inputParams = CoreProcessParams.getCoreProcessParams(null,
                DocumentReader.Instance().processParams(),
                DocumentReader.Instance().functionality(),
                binaryData);
        RegulaLog.d("InputParams: " + inputParams);
        String res = process(12104, null, inputParams);
        RegulaLog.d(String.format("Process: Received from CORE in %1$d ms", System.currentTimeMillis() - start));
        return res;
    }

    /**
     * Builds the parameters the same way as the array overload, then sends the raw bytes with
     * mrzRect as the command through the base process method.
     */
    private String process(final byte[] image, final ImageInputParam imageInputParam, final int mrzRect) {
        RegulaLog.d("Process: Passing to CORE");

        long start = System.currentTimeMillis();
        String inputParams = CoreProcessParams.getCoreProcessParams(imageInputParam,
                DocumentReader.Instance().processParams(),
                DocumentReader.Instance().functionality(), null);
        RegulaLog.d("InputParams: " + inputParams);
        String res = process(mrzRect, image, inputParams);
        RegulaLog.d(String.format("Process: Received from CORE in %1$d ms", System.currentTimeMillis() - start));
        return res;
    }

    void deinit() {
        // This is sent with no image and no parameters, and the reply is ignored.
        process(12107, null, null);
    }

    /**
     * Represents the work that execute runs on the background thread. It returns the core's raw
     * JSON reply, which may be null if the core call failed, or FAILURE_REPORTED when it has
     * reported its own failure.
     */
    private interface ProcessCallback {
        String executeCoreProcess();
    }

    interface PrepareDbCallback {
        /**
         * isResult reports whether the core returned a non-empty reply, and isDbJson reports the
         * reply's downloadDbJson flag.
         */
        void prepareDb(boolean isResult, boolean isDbJson);
    }
}
