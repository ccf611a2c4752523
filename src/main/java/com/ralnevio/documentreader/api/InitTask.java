/*
 * Runs the reader's initialization off the main thread. doInBackground registers a data
 * transceiver with the core wrapper. It then sends the license, process parameters and bundled
 * resource asset to the core as one JSON request, and copies the parsed reply into the
 * DocumentReader singleton: license, initialization response, version, readiness, status text,
 * scenarios and NFC availability. onPostExecute then runs on the main thread, reads the response
 * code the background step stored in that singleton, and reports readiness with a matching
 * exception to the completion. All results travel through the singleton, not through the task's
 * Void result.
 */
package com.ralnevio.documentreader.api;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.completions.IDocumentReaderInitCompletion;
import com.ralnevio.documentreader.api.errors.DocumentReaderException;
import com.ralnevio.documentreader.api.params.InitParam;
import com.ralnevio.documentreader.api.results.DocReaderVersion;
import com.ralnevio.documentreader.api.results.DocumentReaderScenario;
import com.ralnevio.documentreader.api.results.DocumentReaderScenarioFull;
import com.ralnevio.documentreader.api.utils.Common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the context only weakly, so a pending task does not keep it from being collected. The
 * completion can be swapped before the task finishes and is cleared after its single callback.
 */
class InitTask extends AsyncTask<Void, Object, Void> {
    private IDocumentReaderInitCompletion completion;
    private byte[] license;
    WeakReference<Context> context;

    InitTask(Context context, byte[] license, IDocumentReaderInitCompletion completion) {
        this.context = new WeakReference<>(context);
        this.license = license;
        this.completion = completion;
    }

    /**
     * Reads the whole bundled resource asset into memory one byte at a time. Returns null when the
     * asset cannot be opened, and whatever bytes were read so far when a read fails midway.
     */
    private byte[] getResourceDat() {
        byte[] buff = null;
        try {
            InputStream inputStream = context.get().getAssets().open("Regula/resource.dat");
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            try {
                int nRead;
                while ((nRead = inputStream.read()) != -1) {
                    byteBuffer.write(nRead);
                }
                inputStream.close();

            } catch (IOException e) {
                RegulaLog.e(e);
            }
            buff = byteBuffer.toByteArray();
        } catch (IOException e) {
            RegulaLog.d(e);
        }
        return buff;
    }

    /**
     * Replaces the callback onPostExecute will invoke. This only has an effect if it is called
     * before the task finishes, because the field is nulled after the callback runs.
     */
    void setNewCompletion(IDocumentReaderInitCompletion completion) {
        this.completion = completion;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        UniversalDataTransceiver transceiver = new UniversalDataTransceiver();
        try {
            // The transceiver is registered as the core's sender before the Process call below.
            // Reflection failures are only logged, and the transceiver is still stored on the
            // singleton.
            DocumentReader.Instance().coreWrapper.SetSender(transceiver);
        } catch (InvocationTargetException e) {
            RegulaLog.d(e);
        } catch (IllegalAccessException e) {
            RegulaLog.d(e);
        }
        DocumentReader.Instance().universalDataTransceiver = transceiver;

        JSONObject jsonParam = new JSONObject();
        JSONObject jsonSysInfo = new JSONObject();
        // The request has three parts: initParam with the storage and application paths,
        // processParam with the current process parameters, and systemInfo. systemInfo is embedded
        // as a JSON string, not an object, and holds the license Base64-encoded without line
        // breaks.
        Common.safePutKeyValue(jsonParam, "initParam", new InitParam(DocumentReader.Instance().storagePath, DocumentReader.Instance().applicationPath).toJson());
        Common.safePutKeyValue(jsonParam, "processParam", DocumentReader.Instance().processParams().getCoreJson());
        Common.safePutKeyValue(jsonSysInfo, "license", Base64.encodeToString(license, Base64.NO_WRAP));
        Common.safePutKeyValue(jsonParam, "systemInfo", jsonSysInfo.toString());
        String res = null;
        try {
            // This is the single core call, carrying the resource bytes (null if the asset could
            // not be read) and the request. If it throws, res stays null.
            res = DocumentReader.Instance().coreWrapper.Process(context.get(), 12100, getResourceDat(), jsonParam.toString());
            RegulaLog.d("License result: "+res);
        } catch (InvocationTargetException e) {
            RegulaLog.d(e);
        } catch (IllegalAccessException e) {
            RegulaLog.d(e);
        }
        JSONObject jsonLicense = null;
        // A null or malformed reply makes the JSONObject constructor throw. The exception is
        // logged and jsonLicense stays null, which sends control to the branch that sets the
        // status to Init error and leaves everything else untouched.
        try {
            jsonLicense = new JSONObject(res);
        } catch (Exception e) {
            RegulaLog.d(e);
        }

        if (jsonLicense != null) {
            // License reads only the reply's license section, while InitializationResponse reads
            // both the license and initialized sections from the whole reply.
            DocumentReader.Instance().license.fromJson(jsonLicense.optJSONObject("license"));
            DocumentReader.Instance().initializationResponse.fromJson(jsonLicense);
            DocumentReader.Instance().version = DocReaderVersion.fromJson(jsonLicense.optJSONObject("coreInfo"));
            // Readiness mirrors the license status flag, and the status text becomes the license
            // message.
            DocumentReader.Instance().setDocumentReaderIsReady(DocumentReader.Instance().initializationResponse.isStatus());
            DocumentReader.Instance().documentReaderStatus = DocumentReader.Instance().initializationResponse.getMessage();

            JSONArray scenario = jsonLicense.optJSONArray("scenario");
            if (scenario != null) {
                // The full scenario list is rebuilt only when the reply carries a scenario array.
                // Entries that fail to parse are skipped.
                DocumentReader.Instance().availableScenariosFull = new ArrayList<>();
                for (int i = 0; i < scenario.length(); i++) {
                    DocumentReaderScenarioFull scen = DocumentReaderScenarioFull.fromJson(scenario.optString(i));
                    if (scen != null) {
                        // Below Android 4.3 (API 18), scenarios that need the UV torch are left
                        // out of both lists.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && scen.uvTorch)
                            continue;
                        DocumentReader.Instance().availableScenariosFull.add(scen);

                        // The public scenario copies only name, caption, description, UV torch
                        // flag and series mode from the full one.
                        DocumentReaderScenario sc = new DocumentReaderScenario();
                        sc.name = scen.name;
                        sc.caption = scen.caption;
                        sc.description = scen.description;
                        sc.uvTorch = scen.uvTorch && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
                        sc.seriesProcessMode = scen.seriesProcessMode;

                        DocumentReader.Instance().availableScenarios.add(sc);
                    }
                }
            }

            // Native NFC counts as available only when a default NFC adapter exists. A context
            // that has already been collected counts as unavailable.
            Context appContext = context != null ? context.get() : null;
            NfcAdapter adapter = appContext != null ? NfcAdapter.getDefaultAdapter(appContext) : null;
            DocumentReader.Instance().isNativeNfcAvailable = adapter != null;

            RegulaLog.d("API version: 5.4.3934");
        } else
            DocumentReader.Instance().documentReaderStatus = "Init error";

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        InitializationResponse initializationResponse = DocumentReader.Instance().initializationResponse;
        // Each licensing code n from 1 to 7 becomes a DocumentReaderException with code 100 + n,
        // carrying the core's message; for example, lic_InvalidDate (2) gives 102. lic_OK passes
        // no error. If the reply never parsed, the response keeps its earlier values, which for a
        // fresh object means code 0 and the OK branch.
        switch (initializationResponse.getResponseCode()) {
            case eLicensingResult.lic_OK:
                completion.onInitCompleted(DocumentReader.Instance().getDocumentReaderIsReady(), null);
                break;
            case eLicensingResult.lic_LicenseAbsentOrCorrupted:
                completion.onInitCompleted(DocumentReader.Instance().getDocumentReaderIsReady(), new DocumentReaderException(101, initializationResponse.getMessage()));
                break;
            case eLicensingResult.lic_InvalidDate:
                completion.onInitCompleted(DocumentReader.Instance().getDocumentReaderIsReady(), new DocumentReaderException(102, initializationResponse.getMessage()));
                break;
            case eLicensingResult.lic_InvalidVersion:
                completion.onInitCompleted(DocumentReader.Instance().getDocumentReaderIsReady(), new DocumentReaderException(103, initializationResponse.getMessage()));
                break;
            case eLicensingResult.lic_InvalidDeviceID:
                completion.onInitCompleted(DocumentReader.Instance().getDocumentReaderIsReady(), new DocumentReaderException(104, initializationResponse.getMessage()));
                break;
            case eLicensingResult.lic_InvalidSystemOrAppID:
                completion.onInitCompleted(DocumentReader.Instance().getDocumentReaderIsReady(), new DocumentReaderException(105, initializationResponse.getMessage()));
                break;
            case eLicensingResult.lic_NoCapabilities:
                completion.onInitCompleted(DocumentReader.Instance().getDocumentReaderIsReady(), new DocumentReaderException(106, initializationResponse.getMessage()));
                break;
            case eLicensingResult.lic_NoAuthenticity:
                completion.onInitCompleted(DocumentReader.Instance().getDocumentReaderIsReady(), new DocumentReaderException(107, initializationResponse.getMessage()));
                break;
        }
        // Dropping the callback after its one call releases whatever it references.
        completion = null;
    }

    /**
     * Licensing result codes, matched against the errorCode read from the reply's license object.
     */
    static class eLicensingResult {
        public final static int lic_OK = 0;
        public final static int lic_LicenseAbsentOrCorrupted = 1;
        public final static int lic_InvalidDate = 2;
        public final static int lic_InvalidVersion = 3;
        public final static int lic_InvalidDeviceID = 4;
        public final static int lic_InvalidSystemOrAppID = 5;
        public final static int lic_NoCapabilities = 6;
        public final static int lic_NoAuthenticity = 7;
    }
}
