/*
 * Runs as an AsyncTask. doInBackground fetches and stores the database and returns a small result
 * holder. onPostExecute or onCancelled then turns that holder into exactly one onPrepareCompleted
 * call. All files live under DocumentReader's application path. setNewCompletion may swap the
 * completion while the download runs, because the field is read only when the outcome is
 * delivered.
 */
package com.ralnevio.documentreader.api;

import android.os.AsyncTask;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.completions.IDocumentReaderPrepareCompletion;
import com.ralnevio.documentreader.api.errors.DocumentReaderException;
import com.ralnevio.documentreader.api.utils.Common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * Downloads the document database: the description at jsonUrl names the database file in "link";
 * it is downloaded to temp/db.dat and then moved to db.dat in the reader's folder. The outcome
 * reaches the completion on the main thread.
 */
class DbDownloadTask extends AsyncTask<Void, Object, DbDownloadTask.DbDownloadTaskResult> {
    private final String jsonUrl;
    private final boolean replaceDatabase;
    /**
     * Not final, so setNewCompletion can replace the listener before the result arrives.
     */
    private IDocumentReaderPrepareCompletion completion;

    DbDownloadTask(String jsonUrl, IDocumentReaderPrepareCompletion completion, boolean replaceDatabase) {
        this.jsonUrl = jsonUrl;
        this.completion = completion;
        this.replaceDatabase = replaceDatabase;
    }

    void setNewCompletion(IDocumentReaderPrepareCompletion completion) {
        this.completion = completion;
    }

    @Override
    protected DbDownloadTaskResult doInBackground(Void... voids) {
        String appPath = DocumentReader.Instance().applicationPath;
        // Without replaceDatabase, an existing db.dat counts as success and nothing is fetched.
        if (!replaceDatabase && new File(appPath, "db.dat").exists())
            return new DbDownloadTaskResult(true, null);
        try {
            ByteArrayOutputStream json = new ByteArrayOutputStream();
            copy(new URL(jsonUrl).openStream(), json);
            // The description must be a JSON object with a string "link"; a missing key throws and
            // ends as a failed result with that exception.
            String link = new JSONObject(json.toString("UTF-8")).getString("link");
            // Writing to temp/db.dat first leaves any existing db.dat untouched until the whole
            // file has arrived.
            File temp = new File(appPath + "/temp", "db.dat");
            temp.getParentFile().mkdirs();
            copy(new URL(link).openStream(), new FileOutputStream(temp));
            // A cancel noticed after the copy skips the move; because the task is cancelled,
            // AsyncTask then calls onCancelled instead of onPostExecute.
            if (isCancelled()) return new DbDownloadTaskResult(false, new DocumentReaderException("Cancelled"));
            Common.moveFile(appPath + "/temp", "db.dat", appPath);
            return new DbDownloadTaskResult(true, null);
        } catch (Exception e) {
            // Any failure (network, JSON, file or move) is logged and wrapped, so the completion
            // always gets a DocumentReaderException rather than a thrown error.
            RegulaLog.d(e);
            return new DbDownloadTaskResult(false, new DocumentReaderException(e));
        }
    }

    /**
     * Closes both streams whether the copy succeeds or throws, so callers pass freshly opened
     * streams and must not use them afterwards.
     */
    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        try {
            byte[] buffer = new byte[8192];
            // Copies in 8192-byte chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        } finally {
            in.close();
            out.close();
        }
    }

    @Override
    protected void onPostExecute(DbDownloadTaskResult result) {
        completion.onPrepareCompleted(result.success, result.error);
    }

    @Override
    protected void onCancelled(DbDownloadTaskResult result) {
        // A cancelled task always reports failure, ignoring whatever doInBackground returned.
        completion.onPrepareCompleted(false, new DocumentReaderException("Cancelled"));
    }

    static class DbDownloadTaskResult {
        final boolean success;
        final DocumentReaderException error;

        /**
         * success with a null error, or failure with the error that explains it.
         */
        DbDownloadTaskResult(boolean success, DocumentReaderException error) {
            this.success = success;
            this.error = error;
        }
    }
}
