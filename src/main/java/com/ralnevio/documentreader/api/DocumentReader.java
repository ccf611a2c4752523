/*
 * Acts as a single shared entry point that owns the native core wrapper, the four configuration
 * objects and one static slot for each kind of background task: initialization, database download,
 * recognition and RFID reading. Callers prepare the database first, which may start a download,
 * and then initialize with a license; startNewSession and startNewPage do nothing until
 * initialization has set the ready flag. The recognition entry points turn pixels into byte
 * buffers and start a RecognitionTask, which hands them to process() and to the JSON built by
 * getProcessParams, and parseResults turns the core's JSON reply into results with cropped images
 * added. Completions wait in fields until notifyClient receives action 1, 2 or 3; it then clears
 * them and restores any scenario that showScanner swapped out.
 */
package com.ralnevio.documentreader.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.os.Build;

import com.ralnevio.common.CameraPermissionsActivity;
import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.completions.IDocumentReaderCompletion;
import com.ralnevio.documentreader.api.completions.IVideoEncoderCompletion;
import com.ralnevio.documentreader.api.completions.IDocumentReaderInitCompletion;
import com.ralnevio.documentreader.api.completions.IDocumentReaderPrepareCompletion;
import com.ralnevio.documentreader.api.completions.IRfidReaderRequest;
import com.ralnevio.documentreader.api.errors.DocumentReaderException;
import com.ralnevio.documentreader.api.helpers.DocumentReaderValidator;
import com.ralnevio.documentreader.api.nfc.EmptyTag;
import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;
import com.ralnevio.documentreader.api.nfc.IsoDepUniversalWrapper;
import com.ralnevio.documentreader.api.params.FaceMetaData;
import com.ralnevio.documentreader.api.params.Functionality;
import com.ralnevio.documentreader.api.params.ImageInputParam;
import com.ralnevio.documentreader.api.params.InitParam;
import com.ralnevio.documentreader.api.params.ParamsCustomization;
import com.ralnevio.documentreader.api.params.ProcessParam;
import com.ralnevio.documentreader.api.params.RfidScenario;
import com.ralnevio.documentreader.api.params.rfid.PKDCertificate;
import com.ralnevio.documentreader.api.parser.DocReaderResultsJsonParser;
import com.ralnevio.documentreader.api.results.DocReaderVersion;
import com.ralnevio.documentreader.api.results.DocumentReaderGraphicField;
import com.ralnevio.documentreader.api.results.DocumentReaderGraphicResult;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;
import com.ralnevio.documentreader.api.results.DocumentReaderScenario;
import com.ralnevio.documentreader.api.results.DocumentReaderScenarioFull;
import com.ralnevio.documentreader.api.utils.Common;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private fields have no modifier, so any class in this package can read and write them
 * directly. Instance() is the only way callers outside the package obtain an object.
 */
public final class DocumentReader {
    public final static int CAPTURE_ACTIVITY = 0;
    public final static int FACE_DETECT_ACTIVITY = 1;

    String savedScenario; // scenario to restore once processing ends

    /**
     * readRFID resets this to false each time it starts a new RfidTask; nothing in this class sets
     * it to true.
     */
    boolean rfidSessionWasInvalidated;

    public static final String DOC_READER_ACTION = "docReaderAction";
    public static final String DOC_READER_ERROR_MSG = "docReaderErrorMsg";
    public static final String DOCUMENT_READER_CALLBACK = "documentReaderCallback";
    /**
     * Also the key under which getProcessParams stores the core JSON of processParams().
     */
    public static final String PROCESS_PARAM = "processParam";
    /**
     * runAutoUpdate builds the download address as this base, then the database name, then
     * "/db.json". For the name "Full" it ends in "Full/db.json".
     */
    private static final String DB_BASE_URL = "https://downloads.docreader.example/mobile_sdk_db/";

    /**
     * initApplicationPath appends this folder name to both the external and the internal files
     * directory.
     */
    public static final String RESOURCES_FOLDER_NAME = "Regula";
    private static final String IMAGE_TOO_BIG = "Image too big, causing OutOfMemory error";

    /**
     * Stays null until it is filled from outside this class; getScenario and
     * isAuthenticatorAvailableForUse treat null as an empty list.
     */
    List<DocumentReaderScenarioFull> availableScenariosFull;
    private static DocumentReader mInstance;

    /**
     * Guards the reset of the processing status and the results in startNewSession.
     */
    private static final Object mutex = new Object();
    /**
     * Static slots, one per kind of work. The methods below start a new task only when their slot
     * is empty or its task has finished; otherwise they skip the request or hand the new
     * completion to the running task.
     */
    private static AsyncTask<Void,Object,Map<String,Object>> recognitionTask;
    private static AsyncTask<Void,Object,Void> initializationTask;
    private static AsyncTask<Void,Object,Map<String,Object>> rfidReadingTask;
    private static AsyncTask<Void,Object,DbDownloadTask.DbDownloadTaskResult> dbDownloadTask;

    /**
     * Set through setDocumentReaderIsReady and cleared by deinitializeReader; while it is true,
     * initializeReader reports an error instead of starting again.
     */
    private boolean documentReaderIsReady = false;
    /**
     * Set to "Not initialized" when initializeReader rejects a null context or a null license.
     */
    String documentReaderStatus = null;
    /**
     * Holds the action of the last recognition that recognizeImage or recognizeImages waited for.
     * Values 1, 2 and 3 make those methods drop the new image.
     */
    private int mCurrentProcessingStatus = 0;
    /**
     * Written by registerCompletion and cleared by unregisterReceiver; notifyClient reads it when
     * a result arrives.
     */
    IDocumentReaderCompletion documentReaderCompletion;
    /**
     * startRFIDReader always overwrites this, even with null, while readRFID replaces it only with
     * a non-null value.
     */
    IRfidReaderRequest rfidRequestCompletion;
    private IDocumentReaderCompletion rfidReaderCompletion;
    /**
     * One of the alternatives that isRFIDAvailableForUse accepts as a way to reach the chip.
     */
    boolean isNativeNfcAvailable;
    /**
     * readRFID stores the tag into this object without a null check, so it must be assigned before
     * the first readRFID call.
     */
    UniversalDataTransceiver universalDataTransceiver;

    /**
     * Passed to the validator so that a second showScanner is refused while one is open;
     * unregisterReceiver clears it.
     */
    private boolean isShowing;
    /**
     * The RFID counterpart of isShowing, checked by startRFIDReader.
     */
    private boolean isReading;
    /**
     * Start time for the total duration that parseResults logs when processing finishes.
     * showScanner, recognizeImage and recognizeImages set it; recognizeImageFrame does not.
     */
    private long scannerStart;

    public List<DocumentReaderScenario> availableScenarios = new ArrayList<>();
    /**
     * Starts as an empty object, is set to null by startNewSession, and must be non-null for
     * startManualCrop to run.
     */
    DocumentReaderResults documentReaderResults = new DocumentReaderResults();
    /**
     * Internal files directory plus the resources folder; set only once, by initApplicationPath.
     */
    String applicationPath;
    /**
     * External files directory plus the resources folder. It only serves as the source location in
     * performMigration and as an InitParam argument.
     */
    String storagePath;
    /**
     * Created lazily by checkNativeWrapper. Most calls below use it without a null check, so they
     * rely on checkNativeWrapper or initialization having run first.
     */
    CoreWrapper coreWrapper;

    /**
     * These four objects are returned live by their accessors, and resetConfiguration replaces
     * them. Changes made through the accessors reach the next getProcessParams call.
     */
    private Functionality functionalityInstance = new Functionality();
    private ParamsCustomization customizationInstance = new ParamsCustomization();
    private ProcessParam processParamInstance = new ProcessParam();
    private RfidScenario rfidScenarioInstance = new RfidScenario();

    public DocReaderVersion version;

    // Processing-video state the capture screen reads; this reader never records one
    // (ProxyFunctionality.doRecordProcessingVideo() is false), so they stay unset.
    String processingVideoPath;
    java.util.UUID videoCaptureSessionGuid;
    java.lang.ref.WeakReference<IVideoEncoderCompletion> videoEncoderCompletion;

    /**
     * isRFIDAvailableForUse requires both this response and the license to allow RFID.
     */
    InitializationResponse initializationResponse = new InitializationResponse();
    License license = new License();

    /**
     * Protected, so code outside the package obtains the object through Instance() rather than
     * new.
     */
    protected DocumentReader() {
    }

    /**
     * Creates the object on the first call and returns the same one on every later call.
     */
    public static DocumentReader Instance() {
        if (mInstance == null)
            mInstance = new DocumentReader();

        return mInstance;
    }

    /**
     * Sets the storage paths, then creates the core wrapper only if none exists, and copies the
     * log flag from processParams into it. It returns false for a null context or when getInstance
     * yields null.
     */
    static boolean checkNativeWrapper(Context context) {
        if (context == null) return false;
        // Runs before the wrapper check, so the paths are set even when the wrapper already
        // exists.
        Instance().initApplicationPath(context);
        Context appContext = context.getApplicationContext();
        if (Instance().coreWrapper == null) {
            try {
                CoreWrapper.initializeCoreWrapper(); Instance().coreWrapper = CoreWrapper.getInstance();
                // The log setting is copied only when the wrapper is first created; later changes
                // go through setEnableCoreLogs.
                Instance().setEnableCoreLogs(Instance().processParams().isLogEnable());
            } catch (Exception e) {
                RegulaLog.d(e);
                // Rethrown after logging, so each caller reports the failure itself: runAutoUpdate
                // through its completion with the exception, and initializeReader as "Cannot
                // create native wrapper".
                throw e;
            }
        }
        return Instance().coreWrapper != null;
    }

    /**
     * Linear search by name that returns the first match. The result is null when the list is
     * null, when no name matches, or when id is null, because equals(null) is false.
     */
    public DocumentReaderScenarioFull getScenario(String id) {
        DocumentReaderScenarioFull scenario = null;
        if (availableScenariosFull != null) {
            for (DocumentReaderScenarioFull scen : availableScenariosFull) {
                if (scen.name.equals(id)) {
                    scenario = scen;
                    break;
                }
            }
        }
        return scenario;
    }

    public Functionality functionality() {
        return functionalityInstance;
    }

    public ParamsCustomization customization() {
        return customizationInstance;
    }

    public ProcessParam processParams() {
        return processParamInstance;
    }

    public RfidScenario rfidScenario() {
        return rfidScenarioInstance;
    }

    /**
     * Checks context and database name before it checks the completion, so those two errors (code
     * 2) still reach a non-null completion. With a null completion nothing starts.
     */
    public void runAutoUpdate(Context context, String scenario, IDocumentReaderPrepareCompletion completion) {
        String jsonUrl;
        if (context == null) {
            RegulaLog.d("Show scanner failed: Context cannot be null");
            if (completion != null)
                completion.onPrepareCompleted(false, new DocumentReaderException(2, "Context cannot be null"));
            return;
        }
        if (scenario == null) {
            RegulaLog.d("Completion is null, ignore");
            if (completion != null)
                completion.onPrepareCompleted(false, new DocumentReaderException(2, "Database cannot be null"));
            return;
        }
        if (completion == null) {
            RegulaLog.d("Completion is null, ignore");
            return;
        }
        try {
            // When this returns false, no task starts and the completion is not called here.
            if (checkNativeWrapper(context)) {
                // If a download is still pending or running, the new completion is handed to that
                // task instead of starting a second download.
                if (dbDownloadTask != null && dbDownloadTask.getStatus() != AsyncTask.Status.FINISHED) {
                    ((DbDownloadTask) dbDownloadTask).setNewCompletion(completion);
                } else {
                    jsonUrl = DB_BASE_URL + scenario + "/db.json";
                    dbDownloadTask = new DbDownloadTask(jsonUrl, completion, true).execute();
                }
            }
        } catch (Exception ex) {
            // Any exception from wrapper creation or task start is reported as a failure that
            // wraps the exception.
            completion.onPrepareCompleted(false, new DocumentReaderException(ex));
        }
    }

    /**
     * Asks the core, with code 12109 and the two storage paths, whether a database download is
     * needed. A reply with downloadDbJson true leads into runAutoUpdate, any other non-empty reply
     * reports success, and a null or empty reply reports failure code 1.
     */
    public void prepareDatabase(Context context, String scenario, IDocumentReaderPrepareCompletion completion) {
        if (completion == null) {
            RegulaLog.d("Completion is null, ignore");
            return;
        } else {
            if (context == null) {
                RegulaLog.d("Failed: Context cannot be null");
                if (completion != null)
                    completion.onPrepareCompleted(false, new DocumentReaderException(2, "Context cannot be null"));
                return;
            }
            if (scenario == null) {
                RegulaLog.d("Failed: Database cannot be null");
                if (completion != null)
                    completion.onPrepareCompleted(false, new DocumentReaderException(2, "Database cannot be null"));
                return;
            }
        }

        try {
            // The boolean result is not used here; a creation failure throws and lands in the
            // catch below.
            checkNativeWrapper(context);

            JSONObject inputJson = new JSONObject();
            InitParam initParam = new InitParam(storagePath, applicationPath);
            Common.safePutKeyValue(inputJson, "initParam", initParam.toJson());
            String jsonCoreResponse = coreWrapper.Process(12109, null, inputJson.toString());
            boolean success = false, downloadJson  = false;
            if (jsonCoreResponse != null && !jsonCoreResponse.isEmpty()) {
                JSONObject jsonResponse = new JSONObject(jsonCoreResponse);
                success = true;
                // optBoolean yields false when the key is missing, so a reply without the key
                // counts as no download needed.
                downloadJson = jsonResponse.optBoolean("downloadDbJson");
            }

            if (success) {
                if (downloadJson) {
                    runAutoUpdate(context, scenario, completion);
                } else {
                    completion.onPrepareCompleted(true, null);
                }
            } else {
                completion.onPrepareCompleted(false, new DocumentReaderException(1, "Processed core data cannot be null"));
            }
        } catch (Exception ex) {
            RegulaLog.d(ex);

            // JSON parse errors from the reply also end here as a failed preparation.
            completion.onPrepareCompleted(false, new DocumentReaderException(ex));
        }
    }

    /**
     * Moves db.dat and resource.dat from the external folder into the internal one, but only when
     * the internal copy does not exist yet, so an existing internal file is never overwritten. It
     * then removes resource.dat and the "db" subfolder from the internal folder.
     */
    private void performMigration(Context context) {
        File oldStoragePath = new File(storagePath + "/db.dat");
        File oldStoragePath2 = new File(storagePath + "/resource.dat");

        File newStoragePath1 = new File(applicationPath + "/db.dat");
        File newStoragePath2 = new File(applicationPath + "/resource.dat");

        if (oldStoragePath.exists() && !newStoragePath1.exists()) {
            Common.moveFile(storagePath, "db.dat", applicationPath);
        }

        if (oldStoragePath2.exists() && !newStoragePath2.exists()) {
            Common.moveFile(storagePath, "resource.dat", applicationPath);
        }

        // Runs after the moves, so a resource.dat moved in just above is deleted as well.
        Common.deleteFile(applicationPath + "/resource.dat");
        String tempDbFolder = applicationPath + "/db";

        File tempDbFolderFile = new File(tempDbFolder);
        if (tempDbFolderFile.isDirectory() && tempDbFolderFile.exists()) {
            Common.deleteDirectory(tempDbFolder);
        }
    }

    /**
     * Returns false for a null context or when any step throws; otherwise it returns the result of
     * removeExternalResources.
     */
    public boolean removeDatabase(Context context){
        if (context == null)
            return false;
        try {
            initApplicationPath(context);
            return removeExternalResources(applicationPath);
        } catch (Exception e) {
            RegulaLog.e(e);
            return false;
        }
    }

    /**
     * The && chain stops at the first deleteFile that returns false, so the later files are not
     * attempted. The result is true only when all four calls return true.
     */
    boolean removeExternalResources(String appPath) {
        return  (Common.deleteFile(appPath + "/temp/db.dat") &&
                Common.deleteFile(appPath + "/update/db.dat") &&
                Common.deleteFile(appPath + "/db.dat") &&
                Common.deleteFile(appPath + "/resource.dat")
        );
    }

    /**
     * Checks run in this order: already ready, null context, paths and migration and wrapper, null
     * license, then the task. initCompletion must be non-null because every path calls it.
     */
    public void initializeReader(final Context context, byte[] resultLicense, final IDocumentReaderInitCompletion initCompletion) {
        if (documentReaderIsReady) {
            String msg = "Document Reader initialized already";
            RegulaLog.d("===" + msg + "===");
            // Reports true as the flag along with an error message, so callers see that the reader
            // is usable even though this call did nothing.
            initCompletion.onInitCompleted(documentReaderIsReady, new DocumentReaderException(1, msg));
            return;
        }
        RegulaLog.d("===Document Reader init started===");
        if (context == null) {
            RegulaLog.d("Context passed is null, exiting");
            documentReaderStatus = "Not initialized";
            initCompletion.onInitCompleted(documentReaderIsReady, new DocumentReaderException(2, "Context passed is null"));
            return;
        } else {
            initApplicationPath(context);
            // Needs both storage paths, which initApplicationPath has just set.
            performMigration(context);
            try {
                checkNativeWrapper(context);
            } catch (Exception e) {
                RegulaLog.d(e);
                initCompletion.onInitCompleted(false, new DocumentReaderException(1, "Cannot create native wrapper"));
                return;
            }
        }
        if (resultLicense == null) {
            RegulaLog.d("Result"+"_License passed is null, exiting");
            documentReaderStatus = "Not initialized";
            initCompletion.onInitCompleted(documentReaderIsReady, new DocumentReaderException(2, "License passed is null"));
            return;
        }
        // If a pending or running init task exists, it gets this completion instead of a second
        // task being started.
        if (initializationTask != null && initializationTask.getStatus() != AsyncTask.Status.FINISHED) {
            ((InitTask)initializationTask).setNewCompletion(initCompletion);
        } else {
            initializationTask = new InitTask(context, resultLicense, initCompletion).execute();
        }
    }

    /**
     * Replaces all four configuration objects with fresh defaults. References obtained earlier
     * through the accessors are no longer the ones used.
     */
    public void resetConfiguration() {
        customizationInstance = new ParamsCustomization();
        processParamInstance = new ProcessParam();
        functionalityInstance = new Functionality();
        rfidScenarioInstance = new RfidScenario();
    }

    /**
     * Sends code 12107 to the core if a wrapper exists. The ready flag is cleared even if that
     * call throws, and coreWrapper is kept, so a later initializeReader reuses it.
     */
    public void deinitializeReader() {
        try {
            if (coreWrapper != null) {
                coreWrapper.Process(12107, null, null);
            }
        }catch (Exception ex){
            RegulaLog.d(ex);
        }
        documentReaderIsReady = false;
    }

    /**
     * Requires the ready flag. It resets status and results under the mutex, sends the current
     * process parameters with code 12105, and stores sessionLogFolder from the reply.
     */
    public void startNewSession() {
        if (!documentReaderIsReady) {
            RegulaLog.d("Start new session failed: DocumentReader not init");
            return;
        }
        String jsonCoreResponse = null;

        synchronized (mutex) {
            mCurrentProcessingStatus = 0;
            if (documentReaderResults != null)
                documentReaderResults.clear();
            // From here on, documentReaderResults stays null until something assigns it again.
            // notifyClient(int, error) then passes null, and startManualCrop refuses to run.
            documentReaderResults = null;
            RegulaLog.d("Start new session, results cleared");
        }

        JSONObject processInputParam = new JSONObject();
        Common.safePutKeyValue(processInputParam, "processParam", processParams().getCoreJson());

        try {
            jsonCoreResponse = coreWrapper.Process(12105, null, processInputParam.toString());
        } catch (InvocationTargetException e) {
            RegulaLog.d(e);
        } catch (IllegalAccessException e) {
            RegulaLog.d(e);
        }

        if (jsonCoreResponse != null && !jsonCoreResponse.isEmpty()) {
            try {
                JSONObject coreResponsesJson = new JSONObject(jsonCoreResponse);
                // optString yields an empty string when the reply has no sessionLogFolder.
                processParams().sessionLogFolder = coreResponsesJson.optString("sessionLogFolder");

            } catch (Exception e) {
                RegulaLog.d(e);
            }
        }
    }

    /**
     * Sends the same parameters as startNewSession but with code 12106, and ignores the reply.
     * Existing results are not cleared.
     */
    public void startNewPage() {
        if (!documentReaderIsReady) {
            RegulaLog.d("Start new page failed: DocumentReader not init");
            return;
        }

        JSONObject processInputParam = new JSONObject();
        Common.safePutKeyValue(processInputParam, "processParam", processParams().getCoreJson());

        try {
            coreWrapper.Process(12106, null, processInputParam.toString());
        } catch (InvocationTargetException e) {
            RegulaLog.d(e);
        } catch (IllegalAccessException e) {
            RegulaLog.d(e);
        }
    }


    void setDocumentReaderIsReady(boolean documentReaderIsReady) {
        this.documentReaderIsReady = documentReaderIsReady;
    }

    public boolean getDocumentReaderIsReady()
    {
        return documentReaderIsReady;
    }

    public String getDocumentReaderStatus()
    {
        return documentReaderStatus;
    }

    /**
     * Parses the core JSON and, if it holds a DocumentReaderResults, asks the core for cropped
     * images and appends each non-null one as a raw graphic field. For example, two images with
     * pageIndex 0 and 1 add two fields with fieldType 207 after those the parser produced.
     */
    Map<String,Object> parseResults(String responseResults) {
        DocumentReaderResults results = null;
        long start = System.currentTimeMillis();
        RegulaLog.d("Process: Parsing Core results started");
        Map<String,Object> parsedResults = DocReaderResultsJsonParser.parseCoreResults(responseResults);

        if (parsedResults.containsKey("docReaderResults"))
            results = (DocumentReaderResults) parsedResults.get("docReaderResults");
        if (results != null) {
            RegulaLog.d("Process: Getting cropped images");

            CoreImageData[] coreImages = null;
            try {
                coreImages = coreWrapper.GetRichDocumentImages();

                if (coreImages != null) {
                    RegulaLog.d("Process: Cropped images got: " + coreImages.length);
                }

                if (coreImages != null && coreImages.length > 0) {
                    // Creates the graphic result when the parser produced none, so the loop has a
                    // list to add to.
                    if (results.graphicResult == null)
                        results.graphicResult = new DocumentReaderGraphicResult();

                    for (CoreImageData coreImage : coreImages) {
                        if (coreImage != null) {
                            DocumentReaderGraphicField graphicField = new DocumentReaderGraphicField();
                            graphicField.fieldType = 207;
                            graphicField.light = coreImage.light;
                            graphicField.setData(coreImage.imgBytes, coreImage.width, coreImage.height, "raw");
                            graphicField.sourceType = coreImage.type;
                            graphicField.pageIndex = coreImage.pageIndex;
                            results.graphicResult.fields.add(graphicField);
                        }
                    }
                }
            } catch (Exception e) {
                RegulaLog.d(e);
                // Overwrites the parser's action with 3 and adds the error; the parsed results
                // remain in the map.
                parsedResults.put("action", 3);
                parsedResults.put("error", new DocumentReaderException(e));
                long elapsed = System.currentTimeMillis() - start;
                RegulaLog.d("Process: Parsing Core results finished with exception in: " + elapsed + " ms");
                return parsedResults;
            }
        }
        long elapsed = System.currentTimeMillis() - start;
        RegulaLog.d("Process: Parsing Core results finished in: " + elapsed + " ms");
        // The parser's map must contain an Integer under "action", because the cast unboxes it.
        int action = (int) parsedResults.get("action");
        if (action == 1) {
            // Measured from scannerStart, so for recognizeImageFrame, which does not reset it, the
            // figure spans from the last scan or image call.
            long scanTime = System.currentTimeMillis() - scannerStart;
            RegulaLog.d("Process: PROCESSING_FINISHED in: " + scanTime + " ms");
        }

        return parsedResults;
    }

    /**
     * Actions 1, 2 and 3 end the operation: completions and busy flags are cleared and a scenario
     * saved by showScanner is restored. Other actions leave everything registered, so later
     * callbacks still reach the same completion.
     */
    protected void notifyClient(int action, DocumentReaderResults results, DocumentReaderException error) {
        // keep the completion, unregisterReceiver() clears the field
        IDocumentReaderCompletion completion = documentReaderCompletion;

        if (action == 3 || action == 2 || action == 1) {
            unregisterReceiver();
            if (savedScenario != null) {
                processParams().setScenario(savedScenario);
            }
        }
        if (completion != null) {
            completion.onCompleted(action, results, error);
        }
    }

    /**
     * Passes the current results field, which is null right after startNewSession.
     */
    protected void notifyClient(int action, DocumentReaderException error) {
       notifyClient(action, documentReaderResults, error);
    }

    /**
     * Unlike notifyClient, this never unregisters, so the same RFID completion receives every
     * action.
     */
    protected void notifyRfidClient(int action, DocumentReaderResults results, DocumentReaderException error) {
        if (rfidReaderCompletion != null)
            rfidReaderCompletion.onCompleted(action, results, error);
    }

    /**
     * Clears both the scanner and RFID completions and both busy flags, so the next showScanner or
     * startRFIDReader passes the validator's busy check.
     */
    void unregisterReceiver() {
        documentReaderCompletion = null;
        unregisterRfidReceivers();
        isShowing = false;
        isReading = false;
    }
    /**
     * Broadcasts a "finishActivity" intent when a context is given, then unregisters in every
     * case. The registered completion is dropped without being called.
     */
    private void finishActivity(Context context) {
        Intent receiverIntent = new Intent("finishActivity");
        if (context != null)
            context.sendBroadcast(receiverIntent);
        unregisterReceiver();
    }
    /**
     * Both stop methods behave the same way: they broadcast the finish intent and clear all
     * registrations.
     */
    public void stopScanner(Context context) {
        finishActivity(context);
    }
    public void stopRFIDReader(Context context) {
        finishActivity(context);
    }

    /**
     * Cancels only a task in the RUNNING state; a PENDING one is left alone and false is returned.
     * After cancelling, it deletes the downloaded database files if a wrapper exists, and returns
     * what cancel reported.
     */
    public boolean cancelDBUpdate() {
        if (dbDownloadTask != null && dbDownloadTask.getStatus() == AsyncTask.Status.RUNNING){
            boolean result = dbDownloadTask.cancel(true);
            if (coreWrapper != null) removeExternalResources(applicationPath);
            return result;
        }
        else
            return false;

    }

    /**
     * Does nothing when the wrapper has not been created; reflection errors are only logged.
     */
    public void addPKDCertificates(List<PKDCertificate> certificates){
        if(coreWrapper != null ) {
            try {
                coreWrapper.AddPKDCertificates(certificates);
            } catch (InvocationTargetException e) {
                RegulaLog.d(e);
            } catch (IllegalAccessException e) {
                RegulaLog.d(e);
            }
        }
    }

    public void clearPKDCertificates(){
        if(coreWrapper != null ) {
            try {
                coreWrapper.ClearPKDCertificates();
            } catch (InvocationTargetException e) {
                RegulaLog.d(e);
            } catch (IllegalAccessException e) {
                RegulaLog.d(e);
            }
        }
    }

    /**
     * Requires the scenario list and the device API. It returns true when RFID is usable;
     * otherwise the first scenario with uvTorch decides by SDK level 18 or higher. With no RFID,
     * SDK 17 and one uvTorch scenario, the result is false.
     */
    public boolean isAuthenticatorAvailableForUse(){

        if (availableScenariosFull != null && functionality().isBTDeviceApiPresent()) {
            if(isRFIDAvailableForUse())
                return true;
            for (DocumentReaderScenarioFull  scenario : availableScenariosFull)
            {
                if (scenario.uvTorch) return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
            }
        }

        return false;
    }
    /**
     * Both the init response and the license must allow RFID. Then either native NFC, or the
     * device API on SDK level 19 or higher (greater than 18), must be present.
     */
    public boolean isRFIDAvailableForUse(){
        return initializationResponse.isRfidAvailable()
                && (license.isRfidAvailable() && (this.isNativeNfcAvailable || (Instance().functionality().isBTDeviceApiPresent() && Build.VERSION.SDK_INT > 18)));
    }

    /**
     * Non-blocking: returns true only when a task was started. While a recognition runs it returns
     * false without calling the completion. It uses code 12101 and does not start a new session.
     */
    public boolean recognizeImageFrame(final Bitmap bitmap, final ImageInputParam imageInputParam, final IDocumentReaderCompletion completion) {
        //possible outOfMemoryError;
        if (!DocumentReaderValidator.performProcessingInputCheck(completion, bitmap)) return false;

        try {
            if (recognitionTask == null || recognitionTask.getStatus() == AsyncTask.Status.FINISHED) {

                Bitmap.Config bType = bitmap.getConfig();
                Bitmap useBitmap = bitmap;

                // The ARGB_8888 conversion makes the buffer 4 bytes per pixel, so a 100*50 bitmap
                // gives 20000 bytes.
                if (bType != Bitmap.Config.ARGB_8888)
                    useBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                ByteBuffer bufferBytes = ByteBuffer.allocate(useBitmap.getByteCount());
                useBitmap.copyPixelsToBuffer(bufferBytes);

                // On those versions, when no copy was made useBitmap is the caller's own bitmap,
                // and it is recycled too.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                    useBitmap.recycle();
                // imageInputParam must be non-null; a null one throws here and is reported through
                // the Exception branch.
                RegulaLog.d("Starting bitmap processing, bitmap size: " + imageInputParam.width + "*" + imageInputParam.height);
                recognitionTask = new RecognitionTask(bufferBytes.array(), imageInputParam, 12101, completion).execute();
                return true;
            } else {
                RegulaLog.d("Skip recognizeImageFrame");
            }
        } catch (OutOfMemoryError er){
            RegulaLog.d(er.getMessage());
            // Out of memory is reported with error code 0 and the original error as its cause.
            DocumentReaderException myError = new DocumentReaderException(0);
            myError.initCause(er);
            completion.onCompleted(3, null, myError);
        } catch (Exception er){
            RegulaLog.d(er);
            completion.onCompleted(3, null, new DocumentReaderException(er));}
        return false;
    }

    /**
     * Passes the raw frame bytes unchanged with code 12101. Frames that arrive while a task runs
     * are only logged, with no callback.
     */
    public void recognizeVideoFrame(final byte[] frame, final ImageInputParam imageInputParam, final IDocumentReaderCompletion completion) {
        if (!DocumentReaderValidator.performProcessingInputCheck(completion, frame)) return;

        // && binds tighter than ||, so a new task starts when the slot is empty, or when it holds
        // a RecognitionTask that reports isFinished().
        if (recognitionTask == null || recognitionTask instanceof RecognitionTask && ((RecognitionTask) recognitionTask).isFinished())
            recognitionTask = new RecognitionTask(frame, imageInputParam, 12101, completion).execute();
        else
            RegulaLog.d("Skip video frame");

    }

    /**
     * Same skip rule as above, but checked through getStatus(), and the frames go with code 12104.
     */
    protected void recognizeVideoFrame(final CoreImageData[] frame, final ImageInputParam imageInputParam, final IDocumentReaderCompletion completion) {
        if (!DocumentReaderValidator.performProcessingInputCheck(completion, frame)) return;
        if (recognitionTask == null || recognitionTask.getStatus() == AsyncTask.Status.FINISHED)
            recognitionTask = new RecognitionTask(frame, imageInputParam, 12104, completion).execute();
        else
            RegulaLog.d("Skip video frame");

    }

    /**
     * Builds the parameter JSON and calls the core with the frames. Any exception is logged and
     * null is returned, so the caller must handle a null reply.
     */
    protected String process(final CoreImageData[] frame, ImageInputParam imgInputParam, int processType) {
        String responseResults = null;

        RegulaLog.d("Process: Passing to CORE");
        long start = System.currentTimeMillis();
        String inputParam = getProcessParams(imgInputParam);
        RegulaLog.d("InputParams: " + inputParam);
        try {
            responseResults = coreWrapper.Process(processType, frame, inputParam, null);
        } catch (Exception ex) {
            RegulaLog.d(ex);
        }

        long elapsed = System.currentTimeMillis() - start;
        RegulaLog.d(String.format("Process: Received from CORE in %1$d ms", elapsed));
        return responseResults;
    }

    /**
     * Same as the frame overload but passes one byte array through the three-argument Process
     * call.
     */
    protected String process(final byte[] data, ImageInputParam imgInputParam, int processType) {
        String responseResults = null;

        RegulaLog.d("Process: Passing to CORE");
        long start = System.currentTimeMillis();
        String inputParam = getProcessParams(imgInputParam);
        RegulaLog.d("InputParams: " + inputParam);
        try {
            responseResults = coreWrapper.Process(processType, data, inputParam);
        } catch (Exception ex) {
            RegulaLog.d(ex);
        }

        long elapsed = System.currentTimeMillis() - start;
        RegulaLog.d(String.format("Process: Received from CORE in %1$d ms", elapsed));

        return responseResults;
    }

    /**
     * Always adds processParam. It adds imageInputParam and cameraType only for a non-null input,
     * and online, serviceURL and dbAutoUpdate only when set. With online on, no URL and no face
     * data, the keys are imageInputParam, cameraType, online and processParam.
     */
    protected String getProcessParams(ImageInputParam imageInputParam) {
        JSONObject processParams = new JSONObject();
        if (imageInputParam != null) {
            Common.safePutKeyValue(processParams, "imageInputParam", imageInputParam.toJson());
            Common.safePutKeyValue(processParams, "cameraType", imageInputParam.cameraType);
            // Set before getCoreJson is called below, so that call sees the value for this frame.
            processParams().uvTorchEnabled = imageInputParam.uvTorchEnabled;
        }
        if (functionality().isOnlineMode())
            Common.safePutKeyValue(processParams, "online", "true");
        if (functionality().getServiceURL() != null && !functionality().getServiceURL().isEmpty())
            Common.safePutKeyValue(processParams, "serviceURL", functionality().getServiceURL());
        if (functionality().isDatabaseAutoupdate())
            Common.safePutKeyValue(processParams, "dbAutoUpdate", String.valueOf(true));

        Common.safePutKeyValue(processParams, PROCESS_PARAM, processParams().getCoreJson());
        if (processParams().faceMetaData != null && processParams().faceMetaData.length > 0) {
            JSONArray array = new JSONArray();
            for (FaceMetaData faceMetaData : processParams().faceMetaData) {
                array.put(faceMetaData.toJsonObject());
            }
            try {
                // If put fails, the error is logged and faceMetadata is left out of the JSON.
                processParams.put("faceMetadata", array);
            } catch (JSONException e) {
                RegulaLog.e(e);
            }
        }
        return processParams.toString();
    }

    /**
     * Requires manual crop to be enabled and results to exist. It registers the completion before
     * starting the crop screen, so that screen's result reaches it.
     */
    void startManualCrop(final Context context, final IDocumentReaderCompletion completion) {
        if (!DocumentReaderValidator.performActivityStartInputCheck(context, completion, isShowing)) return;

        if (!Instance().processParams().isManualCropAvailable()) {
            completion.onCompleted(3, null, new DocumentReaderException(1,  "ManualCrop setting is not turn on in the processParams"));
            return;
        }
        if (documentReaderResults == null) {
            completion.onCompleted(3, null, new DocumentReaderException(1,  "Latest document reader results are empty"));
            return;
        }

        try {
            registerCompletion(completion);

            Intent startIntent = new Intent(context, CropImageActivity.class);
            // NEW_TASK lets the start work from a context that is not an activity.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startIntent);
        } catch (Exception ex) {
            RegulaLog.d(ex);
            completion.onCompleted(3, null, new DocumentReaderException(ex));
            unregisterReceiver();
        }
    }

    public  void showScanner(final Context context, final IDocumentReaderCompletion completion) {
        // Passes -1 as the camera id.
        showScanner(context, -1, completion);
    }

    public void showScanner(final Context context,int cameraID, final IDocumentReaderCompletion completion) {
        if (!DocumentReaderValidator.performActivityStartInputCheck(context, completion, isShowing)) return;

        // Saves the current scenario and switches to "Locate"; notifyClient restores the saved one
        // when the scan ends.
        if (ProxyFunctionality.isPictureOnBoundsReady()) {
            savedScenario = processParams().getScenario();
            processParams().setScenario("Locate");
        }

        try {
            registerCompletion(completion);
            // If the reader is not ready, this returns silently and the scanner still opens.
            startNewSession();
            Intent startIntent = new Intent(context, CameraPermissionsActivity.class);
            startIntent.putExtra("cameraID", cameraID);
            startIntent.putExtra("camActivityType", CaptureActivity3.class);
            context.startActivity(startIntent);
            // Set only after startActivity succeeded, so a failed start leaves the busy flag
            // clear.
            isShowing = true;
            scannerStart = System.currentTimeMillis();
        } catch (Exception ex) {
            RegulaLog.d(ex);
            if (savedScenario != null) { // as notifyClient does when a scan ends
                processParams().setScenario(savedScenario);
            }
            completion.onCompleted(3, null, new DocumentReaderException(ex));

            unregisterReceiver();
        }
    }

    /**
     * Sets the Java-side flag even without a wrapper; the native flag changes only when the
     * wrapper exists.
     */
    public void setEnableCoreLogs(boolean enable) {
        if (coreWrapper != null) {
            coreWrapper.setEnableLogs(enable);
        }
        RegulaLog.isEnableLog = enable;
    }

    public void startRFIDReader(final Context context, final IDocumentReaderCompletion completion){
        startRFIDReader(context, completion, null);
    }

    /**
     * Registers the main completion and the request completion, which becomes null when none is
     * given, then opens the RFID screen. isReading is set only after the start succeeds.
     */
    public void startRFIDReader(final Context context, final IDocumentReaderCompletion completion, final IRfidReaderRequest authCompletion) {
        if (!DocumentReaderValidator.performActivityStartInputCheck(context, completion, isReading, true)) return;

        try {
            registerCompletion(completion);
            registerRfidReaderRequestCompletion(authCompletion);
            Intent startIntent = new Intent(context, RfidActivity.class);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (functionality().getStartDocReaderForResult())
                startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(startIntent);
            isReading = true;
        } catch (Exception ex) {
            RegulaLog.d(ex);
            completion.onCompleted(3, null, new DocumentReaderException(ex));
            unregisterReceiver();
        }
    }

    public void recognizeImage(Bitmap bitmap, IDocumentReaderCompletion completion){
        if (!DocumentReaderValidator.performProcessingInputCheck(completion, bitmap)) return;
        // Uses the bitmap's own size and 254, the same value recognizeImages gives as each image's
        // type.
        recognizeImage(bitmap, new ImageInputParam(bitmap.getWidth(),bitmap.getHeight(), 254), completion);
    }

    public void recognizeImage(Bitmap bitmap, ImageInputParam imageInputParam, IDocumentReaderCompletion completion) {
        if (!DocumentReaderValidator.performProcessingInputCheck(completion, bitmap)) return;

        try {
            mCurrentProcessingStatus = 0; // a recognition that ended before this call holds nothing back
            if (recognitionTask != null && recognitionTask.getStatus() != AsyncTask.Status.FINISHED) {
                // get() blocks the calling thread until the running task returns its map. A
                // failure of that task surfaces as an exception and is reported through the
                // Exception branch.
                mCurrentProcessingStatus = (int) recognitionTask.get().get("action");
                recognitionTask = null;
                RegulaLog.d("Recognition task cancelled to give priority for image processing");
            }

            RegulaLog.d("Current state: " + mCurrentProcessingStatus);
            // The running task was nulled above, so only the status decides here. If the task this
            // call awaited ended with 1, 2 or 3, the image is dropped without calling the completion.
            if (!(recognitionTask != null && recognitionTask.getStatus() != AsyncTask.Status.FINISHED)
                    && mCurrentProcessingStatus != 1
                    && mCurrentProcessingStatus != 2
                    && mCurrentProcessingStatus != 3) {
                // Starts a fresh session, so earlier results are cleared before the core sees this
                // image.
                startNewSession();

                Bitmap useBitmap = bitmap;
                Bitmap.Config bType  =  useBitmap.getConfig();

                if (bType != Bitmap.Config.ARGB_8888)
                    useBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                ByteBuffer bufferBytes = ByteBuffer.allocate(useBitmap.getByteCount());
                useBitmap.copyPixelsToBuffer(bufferBytes);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                    useBitmap.recycle();

                scannerStart = System.currentTimeMillis();
                RegulaLog.d("Starting bitmap processing, bitmap size: " + imageInputParam.width + "*" + imageInputParam.height);
                // Uses code 12104, like recognizeImages and the frame-array video path, and unlike
                // the 12101 of recognizeImageFrame.
                recognitionTask = new RecognitionTask(bufferBytes.array(), imageInputParam, 12104, completion).execute();
            }
        } catch (OutOfMemoryError er){
            RegulaLog.d(er.getMessage());
            completion.onCompleted(3, null, new DocumentReaderException(er));
        } catch (Exception er){
            RegulaLog.d(er);
            completion.onCompleted(3, null, new DocumentReaderException(er));
        }
    }

    /**
     * Wraps the caller's completion: a result with action 1 while manual crop is enabled leads
     * into startManualCrop instead of being passed on. Every other action, including intermediate
     * ones, is forwarded unchanged.
     */
    public void recognizeImage(final Context context, final Bitmap bitmap, final IDocumentReaderCompletion extCompletion) {
        if (!DocumentReaderValidator.performProcessingInputCheck(extCompletion, bitmap)) return;

        recognizeImage(bitmap, new IDocumentReaderCompletion() {
            @Override
            public void onCompleted(int action, DocumentReaderResults results, DocumentReaderException error) {
                if (action == 1 && Instance().processParams().isManualCropAvailable())
                    startManualCrop(context, extCompletion);
                else extCompletion.onCompleted(action, results, error);
            }
        });
    }

    /**
     * Builds one page per bitmap, with pageIndex equal to its position, type 254 and light 6.
     * Three bitmaps give pages 0, 1 and 2.
     */
    public void recognizeImages(Bitmap[] bitmapArray, IDocumentReaderCompletion completion){
        if (!DocumentReaderValidator.performProcessingInputCheck(completion, bitmapArray)) return;

        try {
            mCurrentProcessingStatus = 0; // as in recognizeImage: only a task awaited here counts
            if (recognitionTask != null && recognitionTask.getStatus() != AsyncTask.Status.FINISHED) {
                mCurrentProcessingStatus = (int) recognitionTask.get().get("action");
                recognitionTask = null;
                RegulaLog.d("Recognition task cancelled to give priority for image processing");
            }

            RegulaLog.d("Current state: " + mCurrentProcessingStatus);
            if (!(recognitionTask != null && recognitionTask.getStatus() != AsyncTask.Status.FINISHED)
                    && mCurrentProcessingStatus != 1
                    && mCurrentProcessingStatus != 2
                    && mCurrentProcessingStatus != 3) {

                startNewSession();
                CoreImageData[] coreImages = new CoreImageData[bitmapArray.length];

                for (int i = 0; i < bitmapArray.length; i++) {
                    Bitmap.Config bType  =  bitmapArray[i].getConfig();
                    if (bType != Bitmap.Config.ARGB_8888)
                        bitmapArray[i] = bitmapArray[i].copy(Bitmap.Config.ARGB_8888, false);
                    ByteBuffer bufferBytes = ByteBuffer.allocate(bitmapArray[i].getByteCount());
                    bitmapArray[i].copyPixelsToBuffer(bufferBytes);

                    CoreImageData currentImage = new CoreImageData();
                    currentImage.imgBytes = bufferBytes.array();
                    currentImage.pageIndex = i;
                    currentImage.width = bitmapArray[i].getWidth();
                    currentImage.height = bitmapArray[i].getHeight();
                    currentImage.type = 254;
                    currentImage.light = 6;
                    coreImages[i] = currentImage;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                        bitmapArray[i].recycle();
                }
                scannerStart = System.currentTimeMillis();
                // No ImageInputParam is passed, so getProcessParams adds no imageInputParam or
                // cameraType and leaves uvTorchEnabled as it was.
                recognitionTask = new RecognitionTask(coreImages, null, 12104, completion).execute();
            }
        } catch (OutOfMemoryError er) {
            RegulaLog.d(er.getMessage());
            completion.onCompleted(3, null, new DocumentReaderException(er));
        } catch (Exception er){
            RegulaLog.d(er);
            completion.onCompleted(3, null, new DocumentReaderException(er));
        }
    }

    public void readRFID(IsoDep tag, IDocumentReaderCompletion completion) {
        // Wraps the IsoDep, so this path ends up with the tag itself as the reading task's
        // connector.
        readRFID(new IsoDepUniversalWrapper(tag), completion, null);
    }

    public void readRFID(IsoDep tag, IDocumentReaderCompletion completion,
                         IRfidReaderRequest rfidReaderRequestCompletion) {
        readRFID(new IsoDepUniversalWrapper(tag), completion, rfidReaderRequestCompletion);
    }

    public void readRFID(IUniversalNfcTag tag, IDocumentReaderCompletion rfidReaderCompletion) {
        readRFID(tag,rfidReaderCompletion,null);
    }

    /**
     * Registers the completions and stores the tag in every case. A new RfidTask starts only when
     * none is pending or running; otherwise no callback comes from this call.
     */
    public void readRFID(IUniversalNfcTag tag, IDocumentReaderCompletion rfidReaderCompletion,
                         IRfidReaderRequest rfidReaderRequestCompletion) {

        if (!DocumentReaderValidator.performProcessingInputCheck(rfidReaderCompletion, tag, true)) return;

        registerRfidCompletions(rfidReaderCompletion, rfidReaderRequestCompletion);
        universalDataTransceiver.nfcTag = tag;
        if (rfidReadingTask == null || rfidReadingTask.getStatus() == AsyncTask.Status.FINISHED) {
            rfidSessionWasInvalidated = false;
            // Only an IsoDepUniversalWrapper is given to the task directly; any other tag type
            // gets an EmptyTag, while the transceiver still holds the real tag.
            IUniversalNfcTag connector = tag instanceof IsoDepUniversalWrapper ? tag : new EmptyTag();
            rfidReadingTask = new RfidTask(connector).execute();
        }
    }

    public License license() {
        return this.license;
    }

    /**
     * Replaces any earlier completion without calling it.
     */
    private void registerCompletion(IDocumentReaderCompletion documentReaderCompletion)
    {
        this.documentReaderCompletion = documentReaderCompletion;
    }

    /**
     * Keeps the earlier request completion when none is given, unlike
     * registerRfidReaderRequestCompletion, which always overwrites.
     */
    private void registerRfidCompletions(IDocumentReaderCompletion rfidReaderCompletion,
                                         IRfidReaderRequest rfidRequestCompletion) {
        this.rfidReaderCompletion = rfidReaderCompletion;
        if (rfidRequestCompletion != null)
            this.rfidRequestCompletion = rfidRequestCompletion;
    }

    private void registerRfidReaderRequestCompletion(IRfidReaderRequest rfidRequestCompletion) {
        this.rfidRequestCompletion = rfidRequestCompletion;
    }

    private void unregisterRfidReaderRequestCompletion() {
        rfidRequestCompletion = null;
    }

    private void unregisterRfidReceivers() {
        rfidReaderCompletion = null;
        unregisterRfidReaderRequestCompletion();
    }


    /**
     * Each path is set only once; contexts passed later do not change it.
     */
    protected void initApplicationPath(Context appContext) {

        if (storagePath == null)
            storagePath = new File(appContext.getExternalFilesDir(null), RESOURCES_FOLDER_NAME).getPath();
        if (applicationPath == null)
            applicationPath = new File(appContext.getFilesDir(), RESOURCES_FOLDER_NAME).getPath();
    }
}
