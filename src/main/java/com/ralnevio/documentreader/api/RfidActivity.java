/*
 * Drives the screen that reads a document's chip, either through the phone's own NFC adapter or
 * through an external Bluetooth LE reader, and reports the outcome to DocumentReader before
 * finishing. onResume picks the reader path, the artwork and the hint animation from the
 * recognition results. NFC tag intents from foreground dispatch, or a self-relaunch after a BLE
 * answer-to-reset response, arrive in onNewIntent and are handed to the headless RfidFragment,
 * which reports progress and the final code back through the NfcReadingCallbacks methods. A
 * successful read closes the screen after a short delay, a retryable failure re-arms the hint
 * through retryRunnable, and other failures also close it. The BLE callbacks, the adapter state
 * receiver and foreground dispatch are set up in onResume and released in onPause, so they stay
 * paired across the lifecycle.
 */
package com.ralnevio.documentreader.api;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralnevio.common.http.RequestResponseData;
import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.ble.BLEWrapper;
import com.ralnevio.documentreader.api.ble.BleWrapperCallback;
import com.ralnevio.documentreader.api.ble.callback.BleManagerCallback;
import com.ralnevio.documentreader.api.enums.eRFID_NotificationAndErrorCodes;
import com.ralnevio.documentreader.api.errors.DocumentReaderException;
import com.ralnevio.documentreader.api.nfc.BleNfcTag;
import com.ralnevio.documentreader.api.nfc.IsoDepUniversalWrapper;

import java.util.List;

public class RfidActivity extends BTDeviceActivity implements RfidFragment.NfcReadingCallbacks {

    /**
     * Durations in milliseconds of one sweep of the repeating hint animation; setImagesAndAnimate
     * uses the longer one when the country code field equals AMERICAN_DOCUMENT_CODE.
     */
    private static final int OPENED_DOCUMENT_ANIM_TIME = 2250;
    private static final int CLOSED_DOCUMENT_ANIM_TIME = 2000;
    private ImageButton skipRfidBtn;
    private Button enableNfcBtn;
    private TextView rfidStatus;
    private TextView poweredBy;
    private ImageView rfidFinishedStatus;
    private ImageView batteryIv;
    private ImageView bleStateIv;
    private LinearLayout regulaPowered;
    private LinearLayout torchStatusLayout;
    private RelativeLayout statusIndicatorLayout;
    private TextView currentDgStatus;
    private ProgressBar loadingInd;
    private ImageView readingAnimBack;
    private ImageView readingAnimFront;
    private NfcAdapter nfcAdapter;
    /**
     * Tint for the BLE state icon while the reader is connected; disconnectBleManager sets it back
     * to grey.
     */
    int greenColor = Color.parseColor("#5DB42D");
    /**
     * Replaced on every setImagesAndAnimate call, and cancelled in handleNFCIntent so the hint
     * stops once a read begins.
     */
    AnimatorSet animatorSet = new AnimatorSet();
    /**
     * Headless fragment looked up by TAG_RFID_FRAGMENT, so it and its reading state (inProgress,
     * progress, nfcTag, currentDataGroup) survive activity recreation.
     */
    private RfidFragment rfidFragment;
    private static final String TAG_RFID_FRAGMENT = "rfidFragmentTag";
    private static final String AMERICAN_DOCUMENT_CODE = "USA";

    /**
     * In external reader mode the button is shown while phone NFC is on, because onResume relabels
     * it to disable NFC and the BLE reader is disconnected meanwhile. In phone mode it is shown
     * only while NFC is off, and foreground dispatch starts only when NFC is on and DocumentReader
     * is ready.
     */
    private void checkAdapterEnabled() {
        if (ProxyFunctionality.isUseAuthenticator()) {
            enableNfcBtn.setVisibility(isNfcAdapterEnable() ? View.VISIBLE : View.GONE);
        }else {
            if (isNfcAdapterEnable()) {
                enableNfcBtn.setVisibility(View.GONE);
                if (DocumentReader.Instance().getDocumentReaderIsReady()) {
                    setupForegroundDispatch(this, this.nfcAdapter);
                }
            } else {
                enableNfcBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns early when not connected, so the battery and state icons are reset only after a real
     * disconnect.
     */
    private void disconnectBleManager() {
        if (!this.bleManager.isConnected())
            return;

        this.bleManager.disconnect();
        batteryIv.setVisibility(View.INVISIBLE);
        bleStateIv.setColorFilter(Color.parseColor("#5a5a5a"));
    }

    /**
     * Distance of the repeating vertical sweep of the back image. For the passport or ID artwork
     * the whole back height is subtracted: front 600 px and back 200 px give 400. For the
     * full-passport artwork only half is subtracted, giving 600 - 100 = 500; the integer division
     * turns a 201 px back into 100.
     */
    private float getAnimHeight() {
        int animHeight;

        if (getDrawableId(readingAnimBack) == R.drawable.reg_nfc_passport || getDrawableId(readingAnimBack) == R.drawable.reg_nfc_id){
            animHeight = readingAnimFront.getHeight() - readingAnimBack.getHeight();
        } else {
            animHeight = readingAnimFront.getHeight() - readingAnimBack.getHeight()/2;
        }

        return animHeight;
    }

    /**
     * Precondition: onResume has stored a drawable resource id as the view's tag, which
     * getAnimHeight compares against.
     */
    private int getDrawableId(ImageView view) {
        return (int) view.getTag();
    }

    private void handleNFCIntent(Intent intent, boolean isPassport) {
        RegulaLog.d("Intent received");
        // Drops a pending retry so it cannot reset the status text and restart the hint while the
        // chip is being read.
        HANDLER.removeCallbacks(retryRunnable);
        skipRfidBtn.setVisibility(View.GONE);
        currentDgStatus.setVisibility(View.VISIBLE);
        loadingInd.setVisibility(View.VISIBLE);
        animatorSet.cancel();
        statusIndicatorLayout.setVisibility(View.GONE);
        // Phone path: only a tech-discovered intent whose tag exposes IsoDep starts a read; other
        // intents stop after the UI changes above. The BLE path passes null instead of a wrapped
        // IsoDep.
        if (isPassport) {
            final String action = intent.getAction();
            if (action != null && action.equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
                RegulaLog.d("NfcAdapter.ACTION_TECH_DISCOVERED");
                rfidStatus.setText(getString(R.string.strReadingRFID));

                RegulaLog.d("Chip reading started!");
                final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                RegulaLog.d("nfcTag extracted from NfcAdapter.EXTRA_TAG");

                if (tag != null) {
                    final IsoDep isoDep = IsoDep.get(tag);
                    RegulaLog.d("IsoDep.get(nfcTag) successful");

                    if (isoDep != null) {
                        RegulaLog.d("Passing to fragment");

                        rfidFragment.readNfcTag(new IsoDepUniversalWrapper(isoDep));
                    }
                }
            }
        } else
            rfidFragment.readNfcTag(null);
    }

    private void initElementsBehavior() {
        enableNfcBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // ACTION_NFC_SETTINGS exists only from API 16; older systems open the wireless
                // settings instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    intent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
                    startActivity(intent);
                } else {
                    intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                    startActivity(intent);
                }
            }
        });

        skipRfidBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping stops BLE polling, reports code 2 with no error and closes the screen
                // without a read.
                RfidActivity.this.completeUsingBle();
                DocumentReader.Instance().notifyClient(2, null);
                finish();
            }
        });
    }

    private boolean isNfcAdapterEnable() {
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }

    /**
     * Posted so it runs after layout; getAnimHeight reads view heights, which are zero before the
     * views are measured.
     */
    private void setImagesAndAnimate() {
        readingAnimBack.post(new Runnable() {
            @Override
            public void run() {
                final String countryCode = DocumentReader.Instance().documentReaderResults.getTextFieldValueByType(1);
                ObjectAnimator animMove = ObjectAnimator.ofFloat(readingAnimBack, View.ALPHA, 0,1);
                animMove.setDuration(getResources().getInteger(R.integer.reg_scale_anim_time));
                // The set plays a fade-in first, then an endless back-and-forth translation by
                // getAnimHeight.
                ObjectAnimator repeat = ObjectAnimator.ofFloat(readingAnimBack, View.TRANSLATION_Y, getAnimHeight());
                repeat.setRepeatCount(ValueAnimator.INFINITE);
                repeat.setRepeatMode(ValueAnimator.REVERSE);
                if (countryCode != null && countryCode.equals(AMERICAN_DOCUMENT_CODE)) {
                    repeat.setDuration(OPENED_DOCUMENT_ANIM_TIME);
                } else {
                    repeat.setDuration(CLOSED_DOCUMENT_ANIM_TIME);
                }
                animatorSet.cancel(); // a set from an earlier call would keep its endless pass
                animatorSet = new AnimatorSet();
                animatorSet.playSequentially(animMove, repeat);
                readingAnimBack.setVisibility(View.VISIBLE);
                animatorSet.start();
            }
        });
    }

    /**
     * Reuses the manager of an existing BleNfcTag so an already connected reader is kept, and only
     * adds this activity's callbacks to it; otherwise it creates a new wrapper and tag. onPause
     * removes the callbacks, so each resume registers them once.
     */
    private void setUpBleWrapper() {
        if (rfidFragment.nfcTag instanceof BleNfcTag
                && ((BleNfcTag) rfidFragment.nfcTag).getBleManager() != null) {
            bleManager = ((BleNfcTag) rfidFragment.nfcTag).getBleManager();
            bleManager.addCallback(bleManagerCallbacks);
        }
        else {
            bleManager = new BLEWrapper(getApplicationContext(), true, bleManagerCallbacks);
            rfidFragment.nfcTag = new BleNfcTag(bleManager);
        }
    }

    /**
     * The PendingIntent targets this activity's own class, so tag intents come back through
     * onNewIntent while it is in the foreground. The filter and tech list limit dispatch to
     * ACTION_TECH_DISCOVERED for IsoDep tags; Android only accepts enableForegroundDispatch while
     * the activity is resumed.
     */
    private void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

        final IntentFilter[] filters = new IntentFilter[1];
        filters[0] = new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);
        final String[][] techList = new String[][]{new String[]{android.nfc.tech.IsoDep.class.getName()}};
        adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
        RegulaLog.d("NFC adapter dispatch enabled for " + android.nfc.tech.IsoDep.class.getName());
    }

    /**
     * Visibility is always restored, but a null or empty currentDataGroup returns before text or
     * progress change. A progress outside 0..100, such as -1, updates only the data group text and
     * leaves the bar where it was.
     */
    private void showRfidProgress(final int progress) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                currentDgStatus.setVisibility(View.VISIBLE);
                loadingInd.setVisibility(View.VISIBLE);

                final String status = rfidFragment.currentDataGroup;
                if (status == null || status.isEmpty()) {
                    return;
                }

                currentDgStatus.setText(status);

                if (progress >= 0 && progress <= 100) {
                    loadingInd.setProgress(progress);
                }
            }
        });
    }

    /**
     * Null-safe, so callers may pass a missing adapter.
     */
    private void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        if (adapter != null) {
            adapter.disableForegroundDispatch(activity);
            RegulaLog.d("NFC adapter dispatch disabled");
        }
    }

    /**
     * Stops polling the external reader before the base class finishes its BLE teardown.
     */
    @Override
    protected void completeUsingBle() {
        if (bleManager != null) {
            bleManager.stopPolling();
        }
        super.completeUsingBle();
    }

    /**
     * Clears the shared tag and SyncManager data when the user leaves with back, so neither stays
     * set after the screen is gone.
     */
    @Override
    public void onBackPressed() {
        DocumentReader.Instance().universalDataTransceiver.nfcTag = null;
        SyncManager.getInstance().clearData();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RegulaLog.d("onCreate");

        // Locks orientation from the functionality setting; any other value leaves the system
        // default.
        switch (DocumentReader.Instance().functionality().getOrientation()) {
            case Configuration.ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            default:
                break;
        }

        setContentView(R.layout.reg_activity_rfid);

        // After recreation the fragment already exists under its tag; adding another would split
        // the reading state across two instances.
        FragmentManager fragmentManager = getSupportFragmentManager();
        rfidFragment = (RfidFragment) fragmentManager.findFragmentByTag(TAG_RFID_FRAGMENT);
        if (rfidFragment == null) {
            rfidFragment = new RfidFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(rfidFragment, TAG_RFID_FRAGMENT);
            fragmentTransaction.commit();
        }

        skipRfidBtn = findViewById(R.id.skipRfidBtn);
        enableNfcBtn = findViewById(R.id.enableNfcBtn);
        loadingInd = findViewById(R.id.rfidProgress);
        torchStatusLayout = findViewById(R.id.torchStatusLl);
        batteryIv = findViewById(R.id.batteryIv);
        bleStateIv = findViewById(R.id.bleStateIv);

        // onResume sets this button's visibility again on every resume.
        if (!ProxyFunctionality.isShowCloseButton()) {
            skipRfidBtn.setVisibility(View.GONE);
        }

        rfidStatus = findViewById(R.id.rfidStatus);
        // The placement hint differs between external reader mode and phone mode; retry shows the
        // same text.
        final String statusText = getString( ProxyFunctionality.isUseAuthenticator() ?  R.string.strPlace1120OnTheDocument :R.string.strPlacePhoneOnDoc);
        rfidStatus.setText(statusText);
        currentDgStatus = findViewById(R.id.currentRfidDgTv);

        readingAnimBack = findViewById(R.id.nfcAnimationBack);
        readingAnimFront = findViewById(R.id.nfcAnimFront);
        statusIndicatorLayout = findViewById(R.id.statusLayout);
        rfidFinishedStatus = findViewById(R.id.rfidStatusIndicator);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        poweredBy = findViewById(R.id.logoLabel);
        regulaPowered = findViewById(R.id.regulaLogoLayout);

        // Checks that a reader is usable: phone mode needs an adapter, and reader mode needs the
        // BTDevice API and SDK JELLY_BEAN_MR2 or later. A failure is logged, reported with code 3
        // and a DocumentReaderException 201, and finishes the screen; onCreate still runs to its
        // end.
        String error = null;
        boolean isError = false;
        if (nfcAdapter == null && !ProxyFunctionality.isUseAuthenticator()) {
            error = "Please, turn on parameter uvTorchEnable from functionality to read RFID with torch";
            isError = true;
        }
        else if (ProxyFunctionality.isUseAuthenticator()) {
            if (!ProxyFunctionality.isBTDeviceApiPresent()) {
                error = "BTDevice API is absent. You should include BTDevice API to your project for working with external Rfid device.";
                isError = true;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                error = "Android 4.3 is not working with BLE";
                isError = true;
            }
        }

        if (isError){
            RegulaLog.d(error);
            DocumentReader.Instance().notifyClient(3, new DocumentReaderException(201, error));
            finish();
        }

        initElementsBehavior();
    }

    /**
     * Returns the request data unchanged.
     */
    @Override
    public String onRfidRequest(String requestData) {
        return requestData;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        RegulaLog.d("onNewIntent");
        // Tech-discovered intents come from foreground dispatch and use the phone path. Any other
        // intent, such as the SINGLE_TOP relaunch from onReceivedATRResponse, uses the BLE path,
        // and a BleNfcTag is created first if the fragment has none.
        if (intent.getAction() != null && intent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
            handleNFCIntent(intent, true);
        } else {
            if (rfidFragment.nfcTag == null)
                rfidFragment.nfcTag = new BleNfcTag(bleManager);
            handleNFCIntent(intent, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        RegulaLog.d("onPause");

        if (this.nfcAdapter != null) {
            stopForegroundDispatch(this, this.nfcAdapter);
        }
        // onResume registers the receiver with or without an adapter, so it is unregistered here
        // either way. unregisterReceiver throws when the receiver is not registered, for example
        // after registration failed in onResume. That case is only logged.
        try {
            unregisterReceiver(nfcActionReceiver);
        } catch (Exception e) {
            RegulaLog.e(e);
        }

        // Detaches from the BLE manager so its events do not reach a paused screen;
        // setUpBleWrapper attaches again on resume.
        if (bleManager != null) {
            bleManager.removeCallback(bleManagerCallbacks);
        }
        RegulaLog.d("OnPause: all done");
    }

    @Override
    protected void onResume() {
        super.onResume();
        RegulaLog.d("onResume");

        // Re-tints the progress bar on each resume.
        performCustomization();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
                registerReceiver(nfcActionReceiver, filter);
            } catch (Exception e) {
                RegulaLog.e(e);
            }
        }

        if (DocumentReader.Instance().initializationResponse.isShowLogo()) {
            regulaPowered.setVisibility(View.VISIBLE);
            poweredBy.setTextColor(getResources().getColor(R.color.blackText));
        }
        torchStatusLayout.setVisibility(View.INVISIBLE);

        // External reader mode: BLE is disconnected while phone NFC is on, otherwise its
        // connection is checked. The back image is raised above the reader artwork; in phone mode
        // the phone image stays in front.
        if (ProxyFunctionality.isBTDeviceApiPresent() && ProxyFunctionality.isUseAuthenticator()) {
            torchStatusLayout.setVisibility(View.VISIBLE);
            setUpBleWrapper();
            if (isNfcAdapterEnable())
            {
                enableNfcBtn.setText(getString(R.string.strDisableNFC));
                disconnectBleManager();
            }
            else {
                verifyBleState();
            }
            readingAnimFront.setImageResource(R.drawable.reg_nfc_1120);
            readingAnimBack.bringToFront();
        }
        else {
            readingAnimFront.setImageResource(R.drawable.reg_nfc_phone);
            readingAnimFront.bringToFront();
        }

        checkAdapterEnabled();

        // docFormat comes from text field 35 when present, where "ID-3" gives 2 and any other
        // string gives 0. Otherwise it comes from documentPosition.docFormat, else from the first
        // documentType's dFormat, else it stays 0.
        int docFormat = 0;
        final String docFormatString = DocumentReader.Instance().documentReaderResults.getTextFieldValueByType(35);
        if (docFormatString == null) {
            if (DocumentReader.Instance().documentReaderResults.documentPosition != null) {
                docFormat = DocumentReader.Instance().documentReaderResults.documentPosition.docFormat;
            } else {
                if (DocumentReader.Instance().documentReaderResults.documentType != null
                        && DocumentReader.Instance().documentReaderResults.documentType.size() > 0) {
                    docFormat = DocumentReader.Instance().documentReaderResults.documentType.get(0).dFormat;
                }
            }
        } else {
            if (docFormatString.equals("ID-3")) {
                docFormat = 2;
            }
        }
        final String countryCode = DocumentReader.Instance().documentReaderResults.getTextFieldValueByType(1);

        // With docFormat 2 and a country code equal to AMERICAN_DOCUMENT_CODE the full-passport
        // image is used, with docFormat 2 alone the passport image, otherwise the ID image. The
        // tag records the choice for getAnimHeight.
        if (countryCode != null && docFormat == 2 && countryCode.equals(AMERICAN_DOCUMENT_CODE)){
            readingAnimBack.setImageResource(R.drawable.reg_nfc_full_passport);
            readingAnimBack.setTag(R.drawable.reg_nfc_full_passport);
        }
        else if (docFormat == 2) {
            readingAnimBack.setImageResource(R.drawable.reg_nfc_passport);
            readingAnimBack.setTag(R.drawable.reg_nfc_passport);
        } else {
            readingAnimBack.setImageResource(R.drawable.reg_nfc_id);
            readingAnimBack.setTag(R.drawable.reg_nfc_id);
        }

        // When the screen returns during a read, it restores the reading text and progress instead
        // of restarting the hint.
        if (rfidFragment.inProgress) {
            rfidStatus.setText(getString(R.string.strReadingRFID));
            showRfidProgress(rfidFragment.progress);
            skipRfidBtn.setVisibility(View.GONE);
        } else {
            setImagesAndAnimate();
            skipRfidBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRfidNotification(int code, List<String> dgStringList) {
        showRfidProgress(code);
    }

    @Override
    public void onRfidReadingFinished(final int resultCode) {
        currentDgStatus.setVisibility(View.INVISIBLE);
        loadingInd.setVisibility(View.INVISIBLE);

        // Moves the back image back to its resting position from wherever the sweep left it.
        readingAnimBack.animate().translationX(0).translationY(0);

        // On success the screen shows the ok mark, then after 300 ms stops BLE polling, reports
        // code 1 and closes.
        if (resultCode == eRFID_NotificationAndErrorCodes.RFID_ERROR_NO_ERROR) {
            rfidStatus.setText(getString(R.string.RSDT_RFID_READING_FINISHED));
            rfidFinishedStatus.setImageResource(R.drawable.reg_ok);
            statusIndicatorLayout.setVisibility(View.VISIBLE);
            statusIndicatorLayout.bringToFront();

            RegulaLog.d("Processing finished: closing RFIDActivity");

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    RfidActivity.this.completeUsingBle();
                    DocumentReader.Instance().notifyClient(1, null);
                    finish();
                }
            }, 300);
        } else {
            final String errorText = getString(R.string.RFID_Error_Failed) + "\n" + eRFID_NotificationAndErrorCodes.getTranslation(this, resultCode);

            rfidStatus.setText(errorText);
            rfidFinishedStatus.setImageResource(R.drawable.reg_fail);
            statusIndicatorLayout.setVisibility(View.VISIBLE);
            statusIndicatorLayout.bringToFront();

            // Retries after the reg_rfid_activity_error_timeout delay when the code is retryable
            // or the session was invalidated, and shows skip meanwhile. Other failures close after
            // 300 ms, reporting code 1 as success does.
            if (isRestartRfidErrorCode(resultCode) || DocumentReader.Instance().rfidSessionWasInvalidated) {
                HANDLER.postDelayed(retryRunnable, getResources().getInteger(R.integer.reg_rfid_activity_error_timeout));
                RegulaLog.d("Reading failed: making skip visible");
                skipRfidBtn.setVisibility(View.VISIBLE);
            } else {
                RegulaLog.d("Reading failed: finish without results, closing RFIDActivity");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RfidActivity.this.completeUsingBle();
                        DocumentReader.Instance().notifyClient(1, null);
                        finish();
                    }
                }, 300);
            }
        }
    }

    /**
     * Scheduled after a retryable failure and removed by handleNFCIntent once a new read begins.
     */
    Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            retry();
        }
    };

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void performCustomization() {
        // Precondition: the progress drawable is a LayerDrawable with at least three layers; layer
        // 2 gets the text colour.
        final LayerDrawable drawable = (LayerDrawable) loadingInd.getProgressDrawable();
        drawable.getDrawable(2).setColorFilter(getResources().getColor(R.color.blackText), PorterDuff.Mode.SRC);
    }

    @Override
    public void performRequestFromCore(final RequestResponseData dataPackage, final boolean isAuthenticate,
                                          final String urlForAuthenticator) {
    }

    /**
     * Restores the hint text, hides the result mark and restarts the animation; the skip button
     * keeps the visibility set by onRfidReadingFinished.
     */
    void retry() {
        final String statusText = getString( ProxyFunctionality.isUseAuthenticator() ?  R.string.strPlace1120OnTheDocument :R.string.strPlacePhoneOnDoc);
        rfidStatus.setText(statusText);
        statusIndicatorLayout.setVisibility(View.GONE);
        setImagesAndAnimate();
    }

    /**
     * After the base check, a connected reader turns the icon green and shows its battery level.
     */
    @Override
    protected void verifyBleState() {
        super.verifyBleState();
        if (bleManager.isConnected()) {
            bleStateIv.setColorFilter(greenColor);
            updateBatteryLevel(bleManager.getBatteryValue(), batteryIv);
        }
    }

    /**
     * Each reader event triggers the next step: an MTU change starts polling, a parameters
     * response powers the card on, and an ATR response starts the read.
     */
    private BleManagerCallback bleManagerCallbacks = new BleWrapperCallback() {
        @Override
        public void onMtuChanged(final int mtu) {
            bleManager.startPolling();
        }

        @Override
        public void onParametersResponse(final byte[] response) {
            bleManager.powerOn();
        }

        @Override
        public void onReceivedATRResponse(final byte[] response) {
            // bring this activity back on top so that onNewIntent starts the reading
            Intent intent = new Intent(RfidActivity.this, RfidActivity.class);
            // SINGLE_TOP hands the intent to the running instance's onNewIntent instead of
            // creating a new one; the intent has no action, so the BLE branch runs.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }

        @Override
        public void onReceivedAPDUResponse(byte[] response) {
            // asynchronous responses are not used
        }

        @Override
        public void onCardStatusChanged(final byte[] response, final boolean present) {
            // A present card is powered off, and an absent one is reported to the tag. The cast
            // relies on setUpBleWrapper or onNewIntent having made nfcTag a BleNfcTag.
            if (present)
                bleManager.powerOff();
            else ((BleNfcTag) rfidFragment.nfcTag).cardAbsent(); // notify nfcTag that card is absent
        }

        @Override
        public void onDeviceConnected(final BluetoothDevice bluetoothDevice) {
            RegulaLog.d("BLE has connected");
            // View changes are posted to HANDLER. The cached battery value is shown at once, then
            // a fresh reading is requested, whose result comes back through
            // onBatteryValueReceived.
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    if (btDeviceHelpFragment != null && btDeviceHelpFragment.isVisible())
                        btDeviceHelpFragment.dismiss();

                    bleStateIv.setColorFilter(greenColor);
                    if (bleManager != null) {
                        bleManagerCallbacks.onBatteryValueReceived(bleManager.getBatteryValue());
                        bleManager.readBatteryLevel();
                    }
                }
            });
        }

        @Override
        public void onDeviceDisconnected(final BluetoothDevice bluetoothDevice) {
            showBTDeviceHelpDialog();
        }

        @Override
        public void onBatteryValueReceived(final int batteryValue) {
            RegulaLog.d("onCharacteristicNotified battery level: " + batteryValue);
            // A value of -1 is skipped, leaving the battery icon unchanged.
            if (batteryValue != -1) {
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        updateBatteryLevel(batteryValue, batteryIv);
                    }
                });
            }
        }

        @Override
        public void onDeviceStopSearching() {
            RegulaLog.d("onDeviceStopSearching");
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    // The help dialog appears only when the search ended without a connection.
                    if (bleManager != null && !bleManager.isConnected())
                        showBTDeviceHelpDialog();
                }
            });
        }
    };

    private final BroadcastReceiver nfcActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // In reader mode, turning phone NFC on disconnects the BLE reader, and turning it off
            // sets the reader up and checks it again. In both modes the button and dispatch are
            // then refreshed.
            if (action != null && action.equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
                if (ProxyFunctionality.isUseAuthenticator()) {
                    if (isNfcAdapterEnable()){
                        disconnectBleManager();
                    }
                    else {
                        setUpBleWrapper();
                        verifyBleState();
                    }
                }
                checkAdapterEnabled();
            }
        }
    };

    /**
     * Returns true for -2147352576, -2147418112, -2096693248 and Integer.MIN_VALUE. Any other code
     * gives false, including 1, -2046820352 and -2147352572, which the first three checks exclude.
     */
    private boolean isRestartRfidErrorCode(int code) {
        // error codes after which the reading is retried
        if (code != 1 && code != -2046820352 && code != -2147352572
                && (code == -2147352576
                || code == -2147418112
                || code == -2147352576
                || code == -2046820352
                || code == -2096693248
                || code == Integer.MIN_VALUE)){
            return true;
        }
        return false;
    }
}
