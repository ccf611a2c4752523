package com.ralnevio.documentreader.api;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ralnevio.documentreader.api.enums.eRFID_DataFile_Type;
import com.ralnevio.documentreader.api.enums.eRFID_NotificationAndErrorCodes;
import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;
import com.ralnevio.documentreader.api.results.DocumentReaderNotification;

import java.util.ArrayList;
import java.util.List;

/**
 * The chip reading behind RfidActivity, without a view and kept across the activity's
 * re-creation: it hands the tag to DocumentReader.readRFID, keeps the reading's state (inProgress,
 * progress, currentDataGroup) and reports to the activity through NfcReadingCallbacks.
 */
public class RfidFragment extends Fragment {

    public interface NfcReadingCallbacks {
        void onRfidNotification(int code, List<String> dgStringList);

        void onRfidReadingFinished(int resultCode);

        String onRfidRequest(String requestData);
    }

    IUniversalNfcTag nfcTag;
    boolean inProgress;
    int progress;
    String currentDataGroup;
    private final List<String> dataGroups = new ArrayList<>();
    private NfcReadingCallbacks callbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        callbacks = (NfcReadingCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    /**
     * null reads the tag already held (the Bluetooth reader's). Actions 1, 2 and 3 end the
     * reading with the core's chip result (1 is success), or RFID_ERROR_FAILED when there is none;
     * a notification names the data file being read.
     */
    void readNfcTag(IUniversalNfcTag tag) {
        if (tag != null) nfcTag = tag;
        inProgress = true;
        progress = 0;
        currentDataGroup = null;
        dataGroups.clear();
        DocumentReader.Instance().readRFID(nfcTag, (action, results, error) -> {
            if (action == 1 || action == 2 || action == 3) {
                inProgress = false;
                int resultCode = action == 1 && results != null ? results.rfidResult : eRFID_NotificationAndErrorCodes.RFID_ERROR_FAILED;
                if (callbacks != null) callbacks.onRfidReadingFinished(resultCode);
            } else if (results != null && results.documentReaderNotification != null && isAdded()) {
                DocumentReaderNotification notification = results.documentReaderNotification;
                currentDataGroup = getString(R.string.strReadingRFIDDG, eRFID_DataFile_Type.getTranslation(requireContext(), notification.value));
                progress = notification.code;
                dataGroups.add(currentDataGroup);
                if (callbacks != null) callbacks.onRfidNotification(notification.code, dataGroups);
            }
        });
    }
}
