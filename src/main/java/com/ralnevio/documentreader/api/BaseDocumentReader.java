/*
 * Holds the shared state and plumbing behind the document reader API: initialization, recognition
 * dispatch, result delivery and cleanup. Initialization runs in order: prepareInitialization sets
 * up paths and migrates files on a background thread, then checkNativeWrapper runs on the main
 * thread, then an InitTask is started or reused. Recognition either goes to coreExecutor for
 * on-device processing or to a NetworkService for online processing, and service results are
 * posted back to the main looper. Registered completions, RFID listeners, the log file handler and
 * the default uncaught exception handler all live in fields that unregisterReceiver clears
 * together, on final actions or when the SDK activity finishes.
 */
package com.ralnevio.documentreader.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.Lifecycle;

import com.ralnevio.common.utils.FileUtil;
import com.ralnevio.common.utils.LogFormatter;
import com.ralnevio.common.utils.RegExceptionHandler;
import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.completions.ICheckDatabaseUpdate;
import com.ralnevio.documentreader.api.completions.IDocumentReaderCompletion;
import com.ralnevio.documentreader.api.completions.IDocumentReaderInitCompletion;
import com.ralnevio.documentreader.api.completions.IDocumentReaderPrepareCompletion;
import com.ralnevio.documentreader.api.completions.IRfidNotificationCompletion;
import com.ralnevio.documentreader.api.completions.IVideoEncoderCompletion;
import com.ralnevio.documentreader.api.errors.DocumentReaderException;
import com.ralnevio.documentreader.api.internal.helpers.DocumentReaderValidator;
import com.ralnevio.documentreader.api.internal.params.CoreProcessParams;
import com.ralnevio.documentreader.api.internal.params.ImageInputParam;
import com.ralnevio.documentreader.api.internal.service.NetworkService;
import com.ralnevio.documentreader.api.internal.utils.Common;
import com.ralnevio.documentreader.api.params.BaseDocReaderConfig;
import com.ralnevio.documentreader.api.params.BleDeviceConfig;
import com.ralnevio.documentreader.api.params.DocReaderConfig;
import com.ralnevio.documentreader.api.params.ImageInputData;
import com.ralnevio.documentreader.api.params.RegDeviceConfig;
import com.ralnevio.documentreader.api.results.DocReaderDocumentsDatabase;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.FileHandler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Base class contains all Document Reader API methods with partial implementation
 */
abstract class BaseDocumentReader implements IDocumentReader {
    /**
     * Completion that notifies UI about results available
     */
    IDocumentReaderCompletion documentReaderCompletion;

    /**
     * Completion that notifies UI about any events during RFID communication
     */
    IRfidNotificationCompletion rfidNotifications;

    /**
     * Its RFID completions and NFC tag are cleared by unregisterRfidReceivers, but the object
     * itself is kept.
     */
    UniversalDataTransceiver universalDataTransceiver;

    /**
     * Instance of currently used BLE device
     */
    RegDeviceConfig currentDeviceConfig;

    /**
     * Dynamic values that become available on initialization
     */
    InitializationResponse initializationResponse;

    /**
     * Task that runs while Document Reader is initializing
     */
    private AsyncTask<Void, Object, Void> initializationTask;

    /**
     * Instance of current session results
     */
    DocumentReaderResults documentReaderResults;

    /**
     * One executor per reader; its isInProcess flag is what stops a second recognizeImage call
     * from starting while one is still running.
     */
    protected final CoreExecutor coreExecutor = new CoreExecutor();

    /**
     * isShowing is passed to the activity-start check in startManualCrop; unregisterReceiver
     * resets both flags to false.
     */
    protected boolean isShowing;
    protected boolean isReading;

    String applicationPath; // path used to initialize the SDK
    String storagePath;     // path used for saving SDK results (images, rfid file)

    /**
     * A directory under the internal files dir that prepareInitialization deletes recursively on
     * every initialization.
     */
    String processingVideoPath;

    /**
     * logsFile is created only when null, so repeated setLogHandler calls reuse the same file
     * until unregisterReceiver clears it.
     */
    private File logsFile;
    private FileHandler handler;

    License license;

    UUID videoCaptureSessionGuid;

    /**
     * Held weakly, so the encoder completion can be garbage-collected while the reader still holds
     * this reference.
     */
    WeakReference<IVideoEncoderCompletion> videoEncoderCompletion;

    /**
     * Reports whether the context's activity lifecycle has reached RESUMED; used only for the
     * background check in startManualCrop.
     */
    private boolean isAppForeground(Context context) {
        boolean isForeground;

        try {
            isForeground = ((ComponentActivity) context)
                    .getLifecycle()
                    .getCurrentState()
                    .isAtLeast(Lifecycle.State.RESUMED);
        } catch (Exception e) {
            // Any failure, such as an application context or a non-ComponentActivity that fails
            // the cast, is treated as foreground so processing is not blocked.
            isForeground = true;
        }

        return isForeground;
    }

    /**
     * Reverses setLogHandler: only acts when the current default handler is a RegExceptionHandler,
     * and puts back the handler it wraps.
     */
    private void unregisterExceptionHandler() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        if (handler instanceof RegExceptionHandler) {
            handler = ((RegExceptionHandler) handler).getUserUncaughtExceptionHandler();

            // If no user handler was wrapped, the RegExceptionHandler stays installed as the
            // default.
            if (handler != null)
                Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /**
     * Creates the native core at most once per process; later calls report success at once.
     * Depending on the branch, the completion runs synchronously on the caller thread or later on
     * the main looper.
     */
    protected void checkNativeWrapper(Context context, BaseDocReaderConfig config, NativeWrapperCompletion completion) {
        if (context == null) {
            completion.onInitCompleted(false, new DocumentReaderException("Context cannot be null"));
            return;
        }

        // Captured up front so the main-thread post below does not depend on the original context
        // after the background work.
        final Context applicationContext = context.getApplicationContext();

        // Order matters here: paths must be set before the core wrapper is created, and the core
        // log flag is pushed from processParams only once the wrapper exists.
        if (CoreWrapper.getInstance() == null) {
            try {
                DocumentReader.Instance().initApplicationPath(context);

                CoreWrapper.initializeCoreWrapper();

                DocumentReader.Instance().setEnableCoreLogs(DocumentReader.Instance().processParams().isLogEnable());
            } catch (Exception e) {
                RegulaLog.d(e);
                completion.onInitCompleted(false, new DocumentReaderException(e));
                return;
            }

            // Resource loading can be slow, so it runs on a fresh single-thread executor, shut down
            // once the work is queued; status is read afterwards so a wrapper that did not survive
            // loading is reported as failure.
            ExecutorService resourceLoader = Executors.newSingleThreadExecutor();
            resourceLoader.execute(() -> {
                DocumentReaderResources.initResources(context, applicationPath, config);

                final boolean status = CoreWrapper.getInstance() != null;

                // The result is handed back on the main looper, so callers can touch UI in their
                // completion.
                new Handler(applicationContext.getMainLooper()).post(() -> {
                    completion.onInitCompleted(status, (status ? null : new DocumentReaderException(
                                    1, // code
                                    "Cannot create native wrapper"  // message
                    )));
                });
            });
            resourceLoader.shutdown();
        } else {
            // Wrapper already exists: success is reported synchronously with no exception.
            completion.onInitCompleted(true, null);
        }
    }

    /**
     * Sends a broadcast that finishes the SDK activity and releases completions and receivers
     */
    protected void finishActivity(Context context) {
        // The receiver matches on the action string "finishActivity"; setPackage limits delivery
        // to this app's own package.
        Intent intent = new Intent("finishActivity");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
        // Completions and listeners are released right after the broadcast is sent, not after the
        // activity actually closes.
        unregisterReceiver();
    }

    /**
     * Sets storage, application and processing video paths if they are missing
     */
    protected void initApplicationPath(Context context) {
        // Each path is set only when still null, so values set earlier are never overwritten.
        // storagePath is on external app storage; the other two are on internal storage.
        if (storagePath == null) {
            storagePath = new File(context.getExternalFilesDir(null), "Regula").getPath();
        }

        if (applicationPath == null) {
            applicationPath = new File(context.getFilesDir(), "Regula").getPath();
        }

        if (processingVideoPath == null) {
            processingVideoPath = new File(context.getFilesDir(), "ProcessingVideo").getPath();
        }
    }

    /**
     * Start initialization process
     */
    protected void initializeDocumentReader(final Context context, final BaseDocReaderConfig config,
                                            final IDocumentReaderInitCompletion completion) {
        // With no completion there is nowhere to report, so the call returns silently without any
        // work.
        if (completion == null) {
            RegulaLog.d("===IDocumentReaderInitCompletion is null===");
            return;
        }

        if (isReady()) {
            RegulaLog.d("===Document Reader initialized already===");

            // isReady() is true here, so the caller gets status true together with an "already
            // initialized" exception of code 1.
            completion.onInitCompleted(isReady(), new DocumentReaderException(
                    1, // code
                    "Document Reader initialized already" // message
            ));

            return;
        }

        RegulaLog.d("===Document Reader init started===");

        if (context == null) {
            RegulaLog.d("Context passed is null, exiting");

            completion.onInitCompleted(isReady(), new DocumentReaderException(
                    2, // code
                    "Context passed is null" // message
            ));

            return;
        }

        if (config == null) {
            RegulaLog.d("Config passed is null, exiting");

            completion.onInitCompleted(isReady(), new DocumentReaderException(
                    2, // code
                    "Config passed is null" // message
            ));

            return;
        }

        // The checks below run inside two callbacks: first after background preparation finishes
        // on the main looper, then after checkNativeWrapper reports. Any exception from the
        // wrapper is replaced by a generic code-1 exception.
        prepareInitialization(context, () -> checkNativeWrapper(context, config, (status, exception) -> {
            if (exception != null) {
                completion.onInitCompleted(false, new DocumentReaderException(
                                1, // code
                                "Cannot create native wrapper" // message
                        ));

                return;
            }

            if (!status) {
                completion.onInitCompleted(false, new DocumentReaderException(
                        1, // code
                        "Native wrapper is not ready" // message
                ));

                return;
            }

            // The license check applies only to DocReaderConfig; other config types skip it.
            if (config instanceof DocReaderConfig && ((DocReaderConfig) config).getLicense() == null) {
                RegulaLog.d("Result_License passed is null, exiting");

                completion.onInitCompleted(isReady(), new DocumentReaderException(
                        2, // code
                        "License passed is null" // message
                ));

                return;
            }

            if (config instanceof BleDeviceConfig) {
                BleDeviceConfig deviceConfig = (BleDeviceConfig) config;

                if (deviceConfig.getBleWrapper() == null) {
                    if (deviceConfig.getBleWrapper().getHardwareId() != 0) {
                        RegulaLog.d("Failure to get hardwareID from bluetooth device");

                        completion.onInitCompleted(isReady(), new DocumentReaderException(
                                2, // code
                                "Failure to get hardwareID from bluetooth device" // message
                        ));

                        return;
                    }
                }
            }

            // if running task is not finished, then just set a new completion
            if ((initializationTask != null) && (initializationTask.getStatus() != AsyncTask.Status.FINISHED)) {
                ((InitTask) initializationTask).setNewCompletion(completion);
            } else {
                // A finished or absent task is replaced by a new InitTask; a running one only gets
                // its completion swapped, so only the latest caller is notified.
                initializationTask = new InitTask(context, config, completion).execute();
            }
        }));
    }

    /**
     * Utility method used in DocumentReader methods to callback user completion with the latest results
     */
    protected void notifyClient(int action, DocumentReaderException exception) {
        notifyClient(action, documentReaderResults, exception);
    }

    /**
     * Utility method used in DocumentReader methods to callback user completion with the latest results and finish
     * client's Activity
     */
    protected void notifyClientAndFinishActivity(Activity activity, int action, DocumentReaderException exception) {
        notifyClientAndFinishActivity(activity, action, documentReaderResults, exception);
    }

    /**
     * Moves db from old location to new one if it is not there yet, deletes resources and unzipped db
     */
    protected void performMigration(Context context) {
        // Example: with storagePath ".../Regula" on external storage and applicationPath
        // ".../Regula" on internal storage, an old external db.dat is moved inside only if no
        // internal copy exists yet.
        File oldDb = new File(storagePath + "/db.dat");
        File newDb = new File(applicationPath + "/db.dat");

        if (oldDb.exists() && !newDb.exists()) {
            Common.moveFile(storagePath, "db.dat", applicationPath);
        }

        // resource.dat is deleted on every initialization, whether or not a migration happened.
        Common.deleteFile(applicationPath + "/resource.dat");

        String unzippedDbPath = applicationPath + "/db";
        File unzippedDb = new File(unzippedDbPath);

        // Only a directory named db is removed; a plain file with that name is left alone.
        if (unzippedDb.isDirectory() && unzippedDb.exists()) {
            Common.deleteDirectory(unzippedDbPath);
        }
    }

    /**
     * Check if recognition is in process and start session if everything fine
     */
    protected boolean performRecognizeImageInputCheck(IDocumentReaderCompletion completion) {
        // Busy check: a second request fails at once with action 4, the value this file uses for
        // every rejection, and no session is started.
        if (coreExecutor.isInProcess()) {
            completion.onCompleted(
                    4,
                    null, // results
                    new DocumentReaderException("Recognition already in process") // throwable
            );

            return false;
        }

        // A new session is started only after the busy check passes, so a rejected call does not
        // reset the current session.
        startNewSession();

        return true;
    }

    /**
     * Main method, depending on currently used functionality (onlineProcessing) performs processing on the specified {@link Bitmap}
     */
    protected void recognizeImage(Bitmap image, ImageInputParam imageInputParam, IDocumentReaderCompletion completion) {
        // stage 1
        if (!(DocumentReaderValidator.performRecognizeProcessingInputCheck(
                completion,
                ProxyFunctionality.isOnlineProcessing(),
                image,
                imageInputParam
        ) && performRecognizeImageInputCheck(completion))) return;

        // stage 2
        if (ProxyFunctionality.isOnlineProcessing()) {
            // Stage 1 uses && so the busy check and session start run only if input validation
            // passed first. Online mode wraps the single bitmap in an array to reuse the
            // multi-image request path.
            sendRecognizeRequestToService(
                    new Bitmap[] {image},
                    imageInputParam,
                    completion
            );
        } else {
            // Offline processing uses code 12104, the same code as the CoreImageData overload of
            // recognizeImageFrame.
            coreExecutor.recognizeBitmap(12104, image, imageInputParam, completion);
        }
    }

    /**
     * Processes a single frame given as {@link Bitmap}
     */
    protected boolean recognizeImageFrame(Bitmap image, ImageInputParam imageInputParam, IDocumentReaderCompletion completion) {
        // Unlike recognizeImage, there is no busy check or new session here: each frame is handed
        // straight to the executor.
        if (!DocumentReaderValidator.performProcessingInputCheck(
                completion,
                image,
                imageInputParam
        )) return false;

        // The boolean comes straight from the executor, so callers learn whether the frame was
        // accepted.
        return coreExecutor.recognizeBitmap(12101, image, imageInputParam, completion);
    }

    protected void recognizeVideoFrame(CoreImageData[] params, ImageInputParam imageInputParam, IDocumentReaderCompletion completion) {
        if (!DocumentReaderValidator.performProcessingInputCheck(
                completion,
                params,
                imageInputParam
        )) return;

        // Same validation as recognizeImageFrame but with code 12101, the code also used for
        // single Bitmap frames.
        coreExecutor.recognizeCoreImageData(12101, params, imageInputParam, completion);
    }

    protected void recognizeImageFrame(CoreImageData[] params, ImageInputParam imageInputParam, IDocumentReaderCompletion completion) {
        if (!DocumentReaderValidator.performProcessingInputCheck(
                completion,
                params,
                imageInputParam
        )) return;

        // Uses 12104, matching the offline path of recognizeImage rather than the frame code
        // 12101.
        coreExecutor.recognizeCoreImageData(12104, params, imageInputParam, completion);
    }

    /**
     * Processes a single video frame given as raw bytes
     */
    public void recognizeVideoFrame(final byte[] frame, ImageInputParam imageInputParam, IDocumentReaderCompletion completion) {
        if (!DocumentReaderValidator.performProcessingInputCheck(
                completion,
                frame,
                imageInputParam
        )) return;

        coreExecutor.recognizeFrame(frame, imageInputParam, completion);
    }

    /**
     * Because of short-circuit &&, deletion stops at the first call that returns false and later
     * files are not tried; order is temp, update, root db, then resources.
     */
    boolean removeExternalResources(String folderPath) {
        return (Common.deleteFile(folderPath + "/temp/db.dat"))
                && (Common.deleteFile(folderPath + "/update/db.dat"))
                && (Common.deleteFile(folderPath + "/db.dat"))
                && (Common.deleteFile(folderPath + "/resource.dat"));
    }

    protected void sendRecognizeRequestToService(final byte[] byteArray, IDocumentReaderCompletion completion) {
        // The service is built on the caller thread from the current online configuration;
        // encoding and the request run later on a new executor.
        final NetworkService networkService = new NetworkService.Builder(
                ProxyFunctionality.getOnlineProcessingConfiguration()
        ).build();

        // NO_WRAP keeps the Base64 text on one line with no line breaks, and only the raw bytes go
        // in; imageInputParam is passed as null.
        ExecutorService requestExecutor = Executors.newSingleThreadExecutor();
        requestExecutor.execute(() -> {
            final String base64String = Base64.encodeToString(byteArray, Base64.NO_WRAP);
            final String params = CoreProcessParams.getCoreProcessParams(
                    null, //imageInputParam
                    ProxyFunctionality.getOnlineProcessingConfiguration().getProcessParam(),
                    DocumentReader.Instance().functionality(),
                    ProxyFunctionality.getOnlineProcessingConfiguration(),
                    new String[] {base64String}
            );

            performRecognizeRequest(
                    params,
                    completion,
                    networkService
            );
        });
        requestExecutor.shutdown();

        // Action 7 is delivered synchronously on the caller thread right after dispatch, so it
        // normally comes before the service result.
        completion.onCompleted(
                7,                                      // action
                null,                                   // results
                null                                    // exception
        );
    }

    /**
     * Notifications are dropped when no listener is registered, for example after
     * unregisterRfidReceivers.
     */
    protected void sendRfidNotification(int notification, Bundle data) {
        if (rfidNotifications == null) return;

        rfidNotifications.onRfidNotification(notification, data);
    }

    protected void setLogHandler() {
        // A null debugSaveLogs counts as disabled; only an explicit true turns on file logging.
        if (processParams().debugSaveLogs == null || !processParams().debugSaveLogs)
            return;

        // The log file goes in processParams().sessionLogFolder; the name is fixed as
        // android_log.txt.
        if (this.logsFile == null) {
            logsFile = new File(processParams().sessionLogFolder, "android_log.txt");
        }

        try {
            // The previous default handler is expected to be kept inside RegExceptionHandler so
            // unregisterExceptionHandler can restore it.
            Thread.setDefaultUncaughtExceptionHandler(new RegExceptionHandler());

            Logger logger = LogManager.getLogManager().getLogger("");
            // One file capped at 5242880 bytes (5 × 1024 × 1024), count 1, append true, so earlier
            // content in the same file is kept on reopen.
            handler = new FileHandler(logsFile.getAbsolutePath(), 5242880, 1, true);
            handler.setFormatter(new LogFormatter());

            logger.addHandler(handler);

            RegulaLog.setLogger(logger);

            // change log flag, because changed log config
            RegulaLog.isEnableLog = false;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void startManualCrop(Context context, IDocumentReaderCompletion completion, int action, DocumentReaderResults results,
                         DocumentReaderException exception) {
        // The foreground check runs only below API level 31; from 31 on, manual crop is attempted
        // whatever the lifecycle state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            boolean foreground = isAppForeground(context);

            if (!foreground) {
                // The caller's original action and results are passed through, with the exception
                // replaced by code 202.
                completion.onCompleted(
                        action,
                        results,
                        new DocumentReaderException(
                                202, // code
                                "Processing error when app is in background" // message
                        )
                );

                return;
            }
        }

        // In the foreground, or on API 31 and later, it delegates to the two-argument overload,
        // which does its own checks.
        startManualCrop(context, completion);
    }

    /**
     * Central cleanup run on final actions, on activity finish and when starting an activity
     * fails. It is safe to call repeatedly because each step checks for null or just resets a
     * value.
     */
    void unregisterReceiver() {
        documentReaderCompletion = null;

        unregisterRfidReceivers();

        isShowing = false;
        isReading = false;

        // The file logger is torn down only when setLogHandler actually created a handler; it is
        // taken off the root logger that setLogHandler added it to, then closed.
        if (handler != null) {
            RegulaLog.setLogger(null);
            LogManager.getLogManager().getLogger("").removeHandler(handler);
            handler.close();
            logsFile = null;
        }

        // Done last, so the default uncaught handler is restored after the file logging is closed.
        unregisterExceptionHandler();
    }

    protected void unregisterRfidReceivers() {
        if (universalDataTransceiver != null) {
            universalDataTransceiver.rfidRequestCompletion = null;
            universalDataTransceiver.nfcTag = null;
            universalDataTransceiver.rfidCompletion = null;
        }

        unregisterRfidNotificationCompletion();
    }

    protected void notifyClient(IDocumentReaderCompletion completion, int action, DocumentReaderException exception) {
        notifyClient(completion, action, documentReaderResults, exception);
    }

    protected void notifyClientAndFinishActivity(Activity activity, int action, DocumentReaderResults results,
                                                 DocumentReaderException exception) {
        // The completion is copied before unregisterReceiver clears the field; without this copy
        // the client would never be notified.
        IDocumentReaderCompletion completion = this.documentReaderCompletion;
        unregisterReceiver();
        notifyClient(completion, action, results, exception);
        // The activity is finished only after the client callback returns.
        activity.finish();
    }

    protected void notifyClient(int action, DocumentReaderResults results, DocumentReaderException exception) {
        notifyClient(documentReaderCompletion, action, results, exception);
    }

    protected void notifyClient(final IDocumentReaderCompletion completion, final int action,
                                final DocumentReaderResults results,
                                final DocumentReaderException exception) {
        // release completions and receivers on final actions
        if ((action == 3) || (action == 6)) {
            unregisterReceiver();
        }

        // The completion comes as a parameter, so it is still called even though
        // unregisterReceiver has just cleared the field.
        if (completion != null) {
            completion.onCompleted(action, results, exception);
        }
    }

    protected void registerCompletion(IDocumentReaderCompletion completion) {
        this.documentReaderCompletion = completion;
    }

    protected void registerRfidNotificationCompletion(IRfidNotificationCompletion completion) {
        this.rfidNotifications = completion;
    }

    protected void unregisterRfidNotificationCompletion() {
        this.rfidNotifications = null;
    }

    protected void sendRecognizeRequestToService(final Bitmap[] images, ImageInputParam imageInputParam,
                                                 IDocumentReaderCompletion completion) {
        final NetworkService networkService = new NetworkService.Builder(
                ProxyFunctionality.getOnlineProcessingConfiguration()
        ).build();

        ExecutorService requestExecutor = Executors.newSingleThreadExecutor();
        requestExecutor.execute(() -> {
            // Each bitmap becomes one Base64 string in the same order, so images[0] maps to
            // base64[0]; an empty array produces an empty request list.
            String[] base64 = new String[images.length];

            for (int i = 0; i < images.length; i++) {
                base64[i] = Common.toBase64(images[i], ProxyFunctionality.getOnlineProcessingConfiguration());
            }

            final String params = CoreProcessParams.getCoreProcessParams(
                    imageInputParam,
                    ProxyFunctionality.getOnlineProcessingConfiguration().getProcessParam(),
                    DocumentReader.Instance().functionality(),
                    ProxyFunctionality.getOnlineProcessingConfiguration(),
                    base64
            );

            performRecognizeRequest(
                    params,
                    completion,
                    networkService
            );
        });
        requestExecutor.shutdown();

        // As in the byte-array overload, action 7 reaches the caller before the background request
        // completes.
        completion.onCompleted(
                7,                                      // action
                null,                                   // results
                null                                    // exception
        );
    }

    /**
     * Takes already-built ImageInputData, so no per-image encoding happens here and
     * imageInputParam is null.
     */
    protected void sendRecognizeRequestToService(final ImageInputData[] params, IDocumentReaderCompletion completion) {
        final NetworkService networkService = new NetworkService.Builder(
                ProxyFunctionality.getOnlineProcessingConfiguration()
        ).build();

        ExecutorService requestExecutor = Executors.newSingleThreadExecutor();
        requestExecutor.execute(() -> {
            final String coreParams = CoreProcessParams.getCoreProcessParams(
                    null, //imageInputParam
                    ProxyFunctionality.getOnlineProcessingConfiguration().getProcessParam(),
                    DocumentReader.Instance().functionality(),
                    ProxyFunctionality.getOnlineProcessingConfiguration(),
                    params
            );

            performRecognizeRequest(
                    coreParams,
                    completion,
                    networkService
            );
        });
        requestExecutor.shutdown();

        completion.onCompleted(
                7,                                      // action
                null,                                   // results
                null                                    // exception
        );
    }

    /**
     * Shared by all three online overloads; whatever action code the service returns is passed to
     * the completion as is.
     */
    private void performRecognizeRequest(String requestBody, IDocumentReaderCompletion completion,
                                         NetworkService networkService) {
        networkService.performRequest(requestBody, (result, results, exception) -> {
            // deliver the service response on the main thread
            new Handler(Looper.getMainLooper()).post(() -> completion.onCompleted(result, results, exception));
        });
    }

    /**
     * Each call makes its own single-thread executor, shut down once the work is queued; paths must
     * be set before migration and video cleanup because both use them.
     */
    protected void prepareInitialization(Context context, Runnable run) {
        ExecutorService preparer = Executors.newSingleThreadExecutor();
        preparer.execute(() -> {
            initApplicationPath(context);

            performMigration(context);

            FileUtil.deleteDirectory(processingVideoPath);

            // The continuation is posted to the main looper, so checkNativeWrapper and the
            // InitTask decision run on the main thread.
            new Handler(context.getMainLooper()).post(run);
        });
        preparer.shutdown();
    }

    /**
     * Needs results from a previous recognition. Every rejection uses action 4 with no results and
     * does not register the completion.
     */
    void startManualCrop(Context context, IDocumentReaderCompletion completion) {
        if (!DocumentReaderValidator.performActivityStartInputCheck(
                context,
                completion,
                isShowing
        )) {
            return;
        }

        // The setting is read from the singleton's processParams, not from this instance's
        // processParams() used in setLogHandler.
        if (!DocumentReader.Instance().processParams().isManualCropAvailable()) {
            completion.onCompleted(
                    4,                                                // action
                    null,                                             // results
                    new DocumentReaderException(
                            1,
                            "ManualCrop setting is not turn on in the processParams"
                    )  // exception
            );
            return;
        }

        // documentReaderResults is the latest session result shared with notifyClient, so a crop
        // can only follow a completed recognition.
        if (documentReaderResults == null) {
            completion.onCompleted(
                    4,                                                // action
                    null,                                             // results
                    new DocumentReaderException(
                            1,
                            "Latest document reader results are empty"
                    )  // exception
            );

            return;
        }

        try {
            // Registered before the activity starts so the crop activity can report through
            // notifyClient; setLogHandler then starts session logging if enabled.
            registerCompletion(completion);

            setLogHandler();

            Intent intent = new Intent(context, CropImageActivity.class);
            // NEW_TASK lets a non-activity context such as the application context start the
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            RegulaLog.d(e);

            completion.onCompleted(
                    4,
                    null,
                    new DocumentReaderException(e)
            );

            // If starting the activity fails, the completion and logging set up just above are
            // released so no stale state is left behind.
            unregisterReceiver();
        }
    }

    /**
     * Callback for checkNativeWrapper; status is true only when the core wrapper exists.
     */
    protected interface NativeWrapperCompletion {
        void onInitCompleted(boolean status, DocumentReaderException exception);
    }

    /**
     * Sends database download and update-check messages to whichever completions it was built
     * with. Each constructor sets only the completions it takes; the others stay null.
     */
    protected static class DbMessageHandler extends Handler {

        IDocumentReaderPrepareCompletion dbCompletion;

        ICheckDatabaseUpdate dbCheckCompletion;

        protected DbMessageHandler(IDocumentReaderPrepareCompletion dbCompletion) {
            this.dbCompletion = dbCompletion;
        }

        protected DbMessageHandler(ICheckDatabaseUpdate dbCompletion) {
            this.dbCheckCompletion = dbCompletion;
        }

        protected DbMessageHandler(IDocumentReaderPrepareCompletion dbCompletion, ICheckDatabaseUpdate dbCheckCompletion) {
            this.dbCompletion = dbCompletion;
            this.dbCheckCompletion = dbCheckCompletion;
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.arg1 picks the event; unknown values are ignored, as are events whose completion
            // is null.
            switch (msg.arg1) {
                case 1: // progress
                    if (dbCompletion == null) break;

                    // arg2 carries the progress value unchanged; this handler does no scaling or
                    // range check.
                    int progress = msg.arg2;

                    dbCompletion.onPrepareProgressChanged(progress);

                    break;
                case 2: // download complete
                    if (dbCompletion == null) break;

                    // msg.obj must be a DbDownloadResponse for event 2 and a
                    // DocReaderDocumentsDatabase for event 3, or the cast throws.
                    DbDownloadService.DbDownloadResponse response = (DbDownloadService.DbDownloadResponse) msg.obj;

                    dbCompletion.onPrepareCompleted(response.status, response.exception);

                    break;
                case 3: // update check complete
                    if (dbCheckCompletion == null) break;

                    DocReaderDocumentsDatabase database = (DocReaderDocumentsDatabase) msg.obj;

                    dbCheckCompletion.onCompleted(database);

                    break;
            }
        }
    }
}
