/*
 * Drives an NFC chip read for a screen: readNfcTag hands the tag to DocumentReader.readRFID and
 * turns each callback into LiveData updates for progress, the current data group text, the raw
 * callback and the final results. A main-thread Handler arms a timeout from the configured RFID
 * timeout when the model is created or cleared. That timer is cancelled when a read starts or the
 * model is destroyed. Screens observe all of this through the getters.
 */
package com.ralnevio.documentreader.api.internal.viewmodel.rfid;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.ralnevio.documentreader.api.DocumentReader;
import com.ralnevio.documentreader.api.R;
import com.ralnevio.documentreader.api.completions.IRfidReaderRequest;
import com.ralnevio.documentreader.api.enums.eRFID_DataFile_Type;
import com.ralnevio.documentreader.api.errors.DocumentReaderException;
import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;
import com.ralnevio.documentreader.api.results.DocumentReaderNotification;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;

@SuppressWarnings({"unused", "WeakerAccess"})
public class RfidViewModel extends AndroidViewModel {

    // Tag kept for the screen between setNfcTag and the end of a read; readNfcTag does not store
    // its own argument here, and a finishing action resets this field to null.
    IUniversalNfcTag nfcTag;


    private final MutableLiveData<String> dataGroupState = new MutableLiveData<>();
    private final MutableLiveData<Integer> progressState = new MutableLiveData<>();
    private final MutableLiveData<Boolean> readingState = new MutableLiveData<>();
    private final MutableLiveData<RfidProcessState> rfidProcessState = new MutableLiveData<>();
    private final MutableLiveData<DocumentReaderResults> finishReadingState = new MutableLiveData<>();
    // Carries no data: observers react only to being notified that the timeout elapsed.
    private final MutableLiveData<Void> rfidTimeoutState = new MutableLiveData<>();
    // Bound to the main looper, so the timeout runnable may call setValue; the only thing ever
    // posted to it is the timeout runnable, which stopTimeout relies on when it removes
    // everything.
    private final Handler HANDLER = new Handler(Looper.getMainLooper());

    public RfidViewModel(@NonNull Application application) {
        super(application);
        setupTimeout();
    }

    public void clearState() {
        dataGroupState.setValue(null);
        progressState.setValue(null);
        readingState.setValue(null);
        rfidProcessState.setValue(null);
        finishReadingState.setValue(null);
        // Cancels the pending timeout and rearms it, so a fresh attempt gets the full wait again.
        stopTimeout();
        setupTimeout();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Cancels the pending timeout so it cannot fire after the model is destroyed.
        stopTimeout();
    }

    public void readNfcTag(IUniversalNfcTag nfcTag, IRfidReaderRequest rfidRequest) {
        // The timeout only covers waiting for a tag; once reading starts it is cancelled and is
        // not rearmed by this method.
        stopTimeout();
        readingState.setValue(true);
        DocumentReader.Instance().readRFID(nfcTag, (int action, DocumentReaderResults results, DocumentReaderException error) -> {
                    // Every callback is forwarded raw, whatever its action; postValue lets this
                    // come from any thread and delivers it on the main thread.
                    rfidProcessState.postValue(new RfidProcessState(action, results, error));
                    String dataGroup = null;
                    // actions 0 and 4 finish the reading, 101 carries a notification
                    switch (action) {
                        case 0:
                        case 4:
                            finishReadingState.setValue(results);
                            // After a finishing action getNfcTag returns null until setNfcTag is
                            // called again.
                            this.nfcTag = null;
                            break;
                        case 101:
                            if (results != null) {
                                DocumentReaderNotification notification = results.documentReaderNotification;
                                if (notification != null) {
                                    if (notification.getNotificationCode() == 196608) {
                                        Context context = getApplication().getApplicationContext();
                                        // For values other than 100 the text is formatted from the
                                        // strReadingRFIDDG resource with the translated data file
                                        // type; for 100 the local dataGroup, which still holds
                                        // null, is posted.
                                        String dataFileType = notification.value != 100 ? String.format(context.getString(R.string.strReadingRFIDDG),
                                                eRFID_DataFile_Type.getTranslation(context, notification.getDataFileType())) : dataGroup;
                                        dataGroupState.postValue(dataFileType);
                                    }
                                    // Progress is posted for every notification that is present,
                                    // not only for the code checked above.
                                    progressState.postValue(notification.getProgress());
                                }
                            }
                            break;
                    }
                },
                rfidRequest);
    }

    void setupTimeout() {
        // The setting is in seconds and is turned into milliseconds, so 30 arms a 30000 ms delay;
        // null, 0 or a negative value arms nothing.
        Integer rfidTimeout = DocumentReader.Instance().functionality().getRfidTimeout();
        if (rfidTimeout != null && rfidTimeout > 0)
            HANDLER.postDelayed(() -> rfidTimeoutState.setValue(null), rfidTimeout * 1000);
    }

    void stopTimeout() {
        // A null token removes every callback and message on HANDLER, which here means the timeout
        // runnable.
        HANDLER.removeCallbacksAndMessages(null);
    }

    public MutableLiveData<String> getDataGroupState() {
        return dataGroupState;
    }

    public MutableLiveData<DocumentReaderResults> getFinishReadingState() {
        return finishReadingState;
    }

    public IUniversalNfcTag getNfcTag() {
        return nfcTag;
    }

    public MutableLiveData<Integer> getProgressState() {
        return progressState;
    }

    public MutableLiveData<Boolean> getReadingState() {
        return readingState;
    }

    public MutableLiveData<RfidProcessState> getRfidProcessState() {
        return rfidProcessState;
    }

    public MutableLiveData<Void> getRfidTimeoutState() {
        return rfidTimeoutState;
    }

    public void setNfcTag(IUniversalNfcTag nfcTag) {
        this.nfcTag = nfcTag;
    }
}
