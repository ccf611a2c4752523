/*
 * Reads the chip in the background. doInBackground connects the tag, sends the current processing
 * parameters as JSON to the core's ReadRFID, and parses the reply into a map. Any failure is
 * published with action 3 and the method returns null, so onPostExecute then does nothing. On
 * success, parsed results replace DocumentReader's stored results before notifyRfidClient receives
 * the map's action, results and error.
 */
package com.ralnevio.documentreader.api;

import android.os.AsyncTask;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.errors.DocumentReaderException;
import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;
import com.ralnevio.documentreader.api.parser.DocReaderResultsJsonParser;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;
import com.ralnevio.documentreader.api.utils.Common;

import java.util.Map;

import org.json.JSONObject;

/**
 * Reads the document's chip through the core off the main thread and reports to the chip
 * reading's completion on the main thread.
 */
class RfidTask extends AsyncTask<Void, Object, Map<String, Object>> {
    private final IUniversalNfcTag connector;

    RfidTask(IUniversalNfcTag connector) {
        this.connector = connector;
    }

    @Override
    protected Map<String, Object> doInBackground(Void... voids) {
        // Without a ready reader the tag is never touched; the client gets action 3 with error
        // code 1.
        if (!DocumentReader.Instance().getDocumentReaderIsReady()) {
            publishProgress(3, new DocumentReaderException(1, RecognitionTask.NOT_INITIALIZED));
            return null;
        }
        try {
            connector.connect();
            JSONObject input = new JSONObject();
            // The request carries only the processing parameters, under the PROCESS_PARAM key.
            Common.safePutKeyValue(input, DocumentReader.PROCESS_PARAM, DocumentReader.Instance().processParams().getCoreJson());
            return DocReaderResultsJsonParser.parseCoreResults(DocumentReader.Instance().coreWrapper.ReadRFID(input.toString()));
        } catch (Exception e) {
            RegulaLog.d(e);
            publishProgress(3, new DocumentReaderException(e));
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // values[0] is the action and values[1] the error, in the order doInBackground publishes
        // them; results are always null on this path.
        DocumentReader.Instance().notifyRfidClient((Integer) values[0], null, (DocumentReaderException) values[1]);
    }

    @Override
    protected void onPostExecute(Map<String, Object> map) {
        // null means the failure was already delivered through onProgressUpdate.
        if (map == null) return;
        DocumentReaderResults results = (DocumentReaderResults) map.get("docReaderResults");
        // A reply without results keeps the previously stored results, while the client still
        // hears the action.
        if (results != null) DocumentReader.Instance().documentReaderResults = results;
        DocumentReader.Instance().notifyRfidClient((int) map.get("action"), results, (DocumentReaderException) map.get("error"));
    }
}
