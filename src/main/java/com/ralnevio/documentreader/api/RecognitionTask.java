/*
 * Runs one recognition pass on an AsyncTask worker thread and reports back through an
 * IDocumentReaderCompletion on the main thread. doInBackground checks that the reader is ready and
 * the input is usable, passes either a single byte frame or an array of CoreImageData to
 * DocumentReader.process, and parses the returned JSON into a map. Failures go out through
 * publishProgress with action 3 and then return null, so onPostExecute stores results and calls
 * the completion only when a map arrives. After delivery it marks the task finished and drops its
 * frame and completion references.
 */
package com.ralnevio.documentreader.api;

import android.os.AsyncTask;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.completions.IDocumentReaderCompletion;
import com.ralnevio.documentreader.api.errors.DocumentReaderException;
import com.ralnevio.documentreader.api.params.ImageInputParam;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;

import java.util.ArrayList;
import java.util.Map;

class RecognitionTask extends AsyncTask<Void, Object, Map<String, Object>> {

    final static  String NOT_INITIALIZED = "Not initialized";
    private final static String IMAGE_INPUT_PARAMS_ARE_NULL = "ImageInputParams are null";
    private final static String IMAGE_INPUT_PARAMS_ARE_WRONG = "ImageInputParams are wrong";
    final static String FRAME_PASSED_IS_NULL = "Frame passed in is null";

    private byte[] frame;
    private ArrayList<byte[]> frames;
    private CoreImageData[] coreImageData;
    private ImageInputParam imageInputParam;
    private ImageInputParam[] imageInputParams;
    private IDocumentReaderCompletion completion;
    private int command;
    /**
     * Creation time, used for the total duration logged when the task finishes.
     */
    private long start;

    /**
     * Set only in onPostExecute, which also runs after the early error returns, so the flag turns
     * true once the result has been delivered either way.
     */
    private boolean isFinished;

    RecognitionTask(byte[] frame, ImageInputParam imageInputParam, int command, IDocumentReaderCompletion completion) {
        this.frame = frame;
        this.imageInputParam = imageInputParam;
        this.completion = completion;
        this.command = command;
        RegulaLog.d("******************** Recognition task created ********************");
        this.start = System.currentTimeMillis();
    }

    RecognitionTask(CoreImageData[] coreImageData, ImageInputParam imageInputParam, int command, IDocumentReaderCompletion completion) {
        this.coreImageData = coreImageData;
        this.imageInputParam = imageInputParam;
        this.completion = completion;
        this.command = command;
        this.isFinished = false;
        RegulaLog.d("******************** Recognition task created ********************");
        this.start = System.currentTimeMillis();
    }

    public boolean isFinished() {
        return isFinished;
    }

    @Override
    protected void onProgressUpdate(Object... progressUpdate) {
        // The progress payload is positional: index 0 is the action code, 1 the results (possibly
        // null) and 2 the exception, and the casts fail if a caller publishes any other layout.
        completion.onCompleted((Integer) progressUpdate[0], (DocumentReaderResults) progressUpdate[1],  (DocumentReaderException) progressUpdate[2]);
    }

    @Override
    protected Map<String, Object> doInBackground(Void... params) {

        boolean initialized = DocumentReader.Instance().getDocumentReaderIsReady();
        if (!initialized) {
            RegulaLog.d("Process: Started frame processing");
            RegulaLog.d(NOT_INITIALIZED);
            // Published like every other report, so the completion runs on the main thread (the
            // capture screen updates its views there); it carries no results.
            this.publishProgress(3, null, new DocumentReaderException(1, NOT_INITIALIZED));
            return null;
        }
        // Either kind of input is enough; error code 2 is reported only when both the frame and
        // the image array are missing, and the previously stored results are passed along.
        if (frame == null && coreImageData == null) {
            RegulaLog.d(FRAME_PASSED_IS_NULL);
            this.publishProgress(3, DocumentReader.Instance().documentReaderResults,new DocumentReaderException(2, FRAME_PASSED_IS_NULL));
            return null;
        }
        // This check must come before the width test below, which dereferences imageInputParam;
        // input given as an image array skips both checks.
        if (frame != null && imageInputParam == null) {
            RegulaLog.d(IMAGE_INPUT_PARAMS_ARE_NULL);
            this.publishProgress(3, DocumentReader.Instance().documentReaderResults,new DocumentReaderException(2, IMAGE_INPUT_PARAMS_ARE_NULL));
            return null;
        }
        // Zero or negative dimensions, such as a 0 x 480 frame, are rejected before native
        // processing is tried.
        if (frame != null && (imageInputParam.width <= 0 || imageInputParam.height <= 0)){
            RegulaLog.d("Image width or height is 0");
            this.publishProgress(3, DocumentReader.Instance().documentReaderResults,new DocumentReaderException(2, IMAGE_INPUT_PARAMS_ARE_WRONG));
            return null;
        }

        RegulaLog.d("Process: Input checks done, processing started");
        long processStart = System.currentTimeMillis();
        String rawJSON;
        try {
            // The single frame takes priority, and coreImageData is used only when no frame was
            // given.
            if (this.frame != null) {
                RegulaLog.d("Process: one frame");
                rawJSON = DocumentReader.Instance().process(this.frame, this.imageInputParam, command);
            } else {
                RegulaLog.d("Process: more than one image");
                rawJSON = DocumentReader.Instance().process(this.coreImageData, this.imageInputParam, command);
            }
            long processEnd = System.currentTimeMillis();
            RegulaLog.d("Process: processing finished in: " + (processEnd - processStart) + " ms");
            RegulaLog.d("Process, result: " + rawJSON);
        } catch (Exception e) {
            publishProgress(3, DocumentReader.Instance().documentReaderResults, new DocumentReaderException(e));
            return null;
        }

        RegulaLog.d("Parsing results started");
        long parsingBegins = System.currentTimeMillis();
        Map<String, Object> realParsingResultMap = DocumentReader.Instance().parseResults(rawJSON);
        long parsingEnds = System.currentTimeMillis();
        RegulaLog.d("Parsing results finished in: " + (parsingEnds - parsingBegins) + " ms");
        return realParsingResultMap;
    }

    @Override
    protected void onPostExecute(Map<String, Object> map) {
        super.onPostExecute(map);
        this.isFinished = true;
        // Errors were already reported from doInBackground
        if (map == null) {
            return;
        }

        // The parsed map carries the action under "action" and may also hold "error" and
        // "docReaderResults" entries.
        int action = (int) map.get("action");
        DocumentReaderException error = null;
        if (map.containsKey("error")) {
            error = (DocumentReaderException) map.get("error");
        }
        DocumentReaderResults docReaderResults = null;
        if (map.containsKey("docReaderResults")) {
            docReaderResults = (DocumentReaderResults) map.get("docReaderResults");
        }
        // Overwrites the reader's stored results before the completion is told, using null when
        // the map has no results entry.
        DocumentReader.Instance().documentReaderResults = docReaderResults;
        completion.onCompleted(action, docReaderResults, error);
        // Releases the frame and the callback after delivery so that the finished task no longer
        // holds them.
        this.frame = null;
        this.completion = null;
        RegulaLog.d("********************" + "Recognition task finished in: " + (System.currentTimeMillis() - this.start) + " ms********************");
    }
}
