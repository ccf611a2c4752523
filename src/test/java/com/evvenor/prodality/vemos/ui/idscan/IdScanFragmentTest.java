package com.evvenor.prodality.vemos.ui.idscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evvenor.prodality.vemos.R;
import com.evvenor.prodality.vemos.library.VemosIDScan;
import com.evvenor.prodality.vemos.ui.dayhistory.BanReasonDialog;
import com.evvenor.prodality.vemos.ui.dayhistory.History;
import com.evvenor.prodality.vemos.ui.home.HomeActivity;
import com.evvenor.prodality.vemos.ui.login.FirstTimeAppOpenActivity;
import com.evvenor.prodality.vemos.ui.login.LoginActivity;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.ralnevio.documentreader.api.parser.DocReaderResultsJsonParser;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The scan screen behind the refused licence, fed results the reader's parser builds from JSON. */
@RunWith(RobolectricTestRunner.class)
public class IdScanFragmentTest {

    private static final String[] JANE = {"2", "D123-4567", "3", "03/07/2030", "9", "JANE MARIE", "8", "DOE", "12", "F", "185", "35"};

    private HomeActivity home;
    private IdScanFragment scan;

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The home screen (scan screen first), once the reader has refused the licence. */
    private void openHome(boolean online) throws Exception {
        if (online) {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((EditText) login.findViewById(R.id.email)).setText("door@example.com");
            ((EditText) login.findViewById(R.id.password)).setText("door-pass-1");
            login.findViewById(R.id.login_button).performClick();
        } else {
            Robolectric.buildActivity(FirstTimeAppOpenActivity.class).setup().get()
                    .findViewById(R.id.button_try_id).performClick();
        }
        await(() -> false);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof IdScanFragment) scan = (IdScanFragment) f;
        }
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    /** Text fields (type, value, ...) as the reader's core would answer, parsed by the reader. */
    private static DocumentReaderResults results(String... fields) throws Exception {
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            values.append(i == 0 ? "" : ",").append("{\"fieldType\":").append(fields[i])
                    .append(",\"value\":\"").append(fields[i + 1]).append("\"}");
        }
        String json = "{\"ProcessingFinished\":1,\"ContainerList\":{\"List\":[{\"result_type\":18,\"page_idx\":0,"
                + "\"FieldValues\":[" + values + "]}]}}";
        return (DocumentReaderResults) DocReaderResultsJsonParser.parseCoreResults(json).get("docReaderResults");
    }

    private Dialog scanGuest(String... fields) throws Exception {
        scan.onScanCompleted(results(fields));
        await(() -> false);
        return ShadowDialog.getLatestDialog();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Picks a custom reason in the reason dialog the screen opened. */
    private void giveReason(String reason) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof BanReasonDialog) {
                Dialog d = ((BanReasonDialog) f).getDialog();
                d.findViewById(R.id.custom_reason_button).performClick();
                ((EditText) d.findViewById(R.id.custom_edit_text)).setText(reason);
                d.findViewById(R.id.save_custom_reason).performClick();
            }
        }
    }

    private static <T> T read(Task<T> task) throws InterruptedException {
        await(task::isComplete);
        return task.getResult();
    }

    private static List<DocumentSnapshot> history() throws InterruptedException {
        return read(FirebaseFirestore.getInstance().collection("venues").document("venue-1")
                .collection("idscanHistory").get()).getDocuments();
    }

    private static QuerySnapshot bans() throws InterruptedException {
        return read(FirebaseFirestore.getInstance().collection("bans").get());
    }

    @Test
    public void ofAgeGuestAdmittedReachesBackendAndDayHistory() throws Exception {
        openHome(true);
        Dialog dialog = scanGuest(JANE);
        assertEquals("Jane Doe", ((TextView) dialog.findViewById(R.id.scan_name)).getText().toString());
        assertEquals("21+", ((TextView) dialog.findViewById(R.id.age_status)).getText().toString());
        dialog.findViewById(R.id.admit_button).performClick();
        await(() -> HomeActivity.Companion.getDayHistory() != null && !HomeActivity.Companion.getDayHistory().isEmpty());
        DocumentSnapshot entry = history().get(0);
        assertEquals("admit", entry.get("status"));
        assertEquals("34567", entry.get("license"));
        History day = HomeActivity.Companion.getDayHistory().get(0);
        assertEquals("Jane Doe", day.getPersonName());
        assertEquals(2, day.getAdmitStatus());
    }
}
