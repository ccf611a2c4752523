/*
 * Opens the RFID reading screen through `startRFIDReader` on a device that has NFC with the
 * adapter turned off. It checks the status text, the visible button that opens the NFC settings,
 * and that Skip or Back finishes the screen with action 2. The reader's results and transceiver
 * are set first, as a scan and the reader's init would leave them. A third start after Back must
 * open the screen again without calling back at once.
 */
package com.ralnevio.documentreader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.ralnevio.documentreader.api.results.DocumentReaderResults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RfidActivityTest {

    @Test
    public void readingScreenOffersNfcSettingsAndSkipOrBackIsACancel() {
        DocumentReader.Instance().unregisterReceiver(); // one reader per process: another test's screen may still count as open
        DocumentReader.Instance().documentReaderResults = new DocumentReaderResults(); // a chip is read after a scan
        DocumentReader.Instance().universalDataTransceiver = new UniversalDataTransceiver(); // as the reader's init leaves it
        Application app = RuntimeEnvironment.getApplication();
        // NFC is present but disabled. The test expects the enable-NFC button to be visible in
        // this case.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        // A one-element array holder lets the lambda store the action it gets.
        final int[] action = {0};
        DocumentReader.Instance().startRFIDReader(app, (a, results, error) -> action[0] = a);
        // `startRFIDReader` was given the application, so the started intent is read from the
        // application's shadow.
        Intent started = shadowOf(app).getNextStartedActivity();
        RfidActivity activity = Robolectric.buildActivity(RfidActivity.class, started).setup().get();

        assertEquals(app.getString(R.string.strPlacePhoneOnDoc),
                ((TextView) activity.findViewById(R.id.rfidStatus)).getText().toString());
        View enableNfc = activity.findViewById(R.id.enableNfcBtn);
        assertEquals(View.VISIBLE, enableNfc.getVisibility());
        enableNfc.performClick();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.skipRfidBtn).performClick();
        // Skip reports action 2, the same action the capture screen reports for a close.
        assertEquals(2, action[0]);
        assertTrue(activity.isFinishing());

        // Back is a cancel too, and the next start opens the screen again.
        action[0] = 0;
        DocumentReader.Instance().startRFIDReader(app, (a, results, error) -> action[0] = a);
        RfidActivity second = Robolectric.buildActivity(RfidActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        second.onBackPressed();
        assertEquals(2, action[0]);
        assertTrue(second.isFinishing());
        DocumentReader.Instance().startRFIDReader(app, (a, results, error) -> action[0] = a);
        // The action is still Back's 2, so the third start does not call back right away.
        assertEquals(2, action[0]);
        assertEquals(RfidActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
