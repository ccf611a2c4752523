/*
 * Tests the ban list screen with bans from the Firestore bans collection and from the local ban
 * table. Rows must come newest first, and an older ban arriving late must be appended exactly
 * once. End ban from a searched row's details must remove both the ban and its row. A scan fed to
 * the presenter's reader completion must lead through the scan dialog and reason list to a new ban
 * at the top. The looper, display and sign-in helpers come from DayHistoryTest.
 */
package com.evvenor.prodality.vemos.ui.banlist;

import static com.evvenor.prodality.vemos.ui.dayhistory.DayHistoryTest.idle;
import static com.evvenor.prodality.vemos.ui.dayhistory.DayHistoryTest.show;
import static com.evvenor.prodality.vemos.ui.dayhistory.DayHistoryTest.signIn;
import static com.evvenor.prodality.vemos.ui.dayhistory.DayHistoryTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evvenor.prodality.vemos.R;
import com.evvenor.prodality.vemos.library.VemosIDScan;
import com.evvenor.prodality.vemos.queuerequestdatabase.IDDemoBan;
import com.evvenor.prodality.vemos.ui.dayhistory.BanReasonDialog;
import com.google.firebase.firestore.FirebaseFirestore;
import com.ralnevio.documentreader.api.completions.IDocumentReaderCompletion;
import com.ralnevio.documentreader.api.parser.DocReaderResultsJsonParser;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The ban list: newest first, search, details and End ban, scan and ban, local mode. */
@RunWith(RobolectricTestRunner.class)
public class BanListTest {

    static List<String> names(RecyclerView list) {
        // A measure spec of 0 (unspecified) plus a 4000 px tall layout gives the RecyclerView room
        // to create a child for each of these few bans, so getChildCount covers the whole list.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name_tv)).getText().toString());
        }
        return names;
    }

    public static void ban(String first, String last, String license, long time) {
        Map<String, Object> b = new HashMap<>();
        b.put("venue", "venue-1");
        b.put("firstName", first);
        b.put("lastName", last);
        b.put("guestName", first + " " + last);
        b.put("license", license);
        b.put("reason", "Theft");
        b.put("timestamp", time);
        // The document id is venue-1_ plus the license, which lets the test look the ban up by
        // that id after ending it.
        FirebaseFirestore.getInstance().collection("bans").document("venue-1_" + license).set(b);
    }

    /** Clicks the row at position, after a search, and presses End ban in the details. */
    private static void endBan(AppCompatActivity activity, RecyclerView list, String search) {
        ((EditText) activity.findViewById(R.id.search_edittext)).setText(search);
        idle();
        names(list);
        // After the search only the matching row remains, so position 0 is the ban to end.
        list.getChildAt(0).performClick();
        idle();
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Reason: Theft", ((TextView) details.findViewById(R.id.reason)).getText().toString());
        details.findViewById(R.id.end_ban_guest).performClick();
        idle();
        ((EditText) activity.findViewById(R.id.search_edittext)).setText("");
        idle();
    }

    @Test
    public void liveBansNewestFirstSearchEndBanAndScanBan() throws Exception {
        long now = System.currentTimeMillis();
        ban("Amy", "Old", "11111", now - 3000);
        ban("Ben", "Mid", "22222", now - 2000);
        ban("Cal", "New", "33333", now - 1000);
        signIn();
        AppCompatActivity activity = show(new BanListFragment());
        RecyclerView list = activity.findViewById(R.id.ban_list_recycler_view);
        // Timestamps of now minus 1000, 2000 and 3000 ms put the most recent, now-1000, first.
        assertEquals(List.of("Cal New", "Ben Mid", "Amy Old"), names(list));
        // A ban older than the page's last row comes once, whatever pages were asked for since.
        ban("Dee", "Older", "44444", now - 9000);
        // Lets the snapshot update reach the adapter before the rows are read again.
        idle();
        assertEquals(List.of("Cal New", "Ben Mid", "Amy Old", "Dee Older"), names(list));

        endBan(activity, list, "mid");
        assertEquals(List.of("Cal New", "Amy Old", "Dee Older"), names(list));
        // The ban document itself is deleted, not just hidden from the list.
        assertFalse(FirebaseFirestore.getInstance().collection("bans").document("venue-1_22222").get().getResult().exists());

        // A scan handed to the presenter's reader completion opens the scan dialog; Ban + a reason.
        BanListFragment fragment = (BanListFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // completionCallback is private on the presenter, so reflection fetches it in order to
        // hand in a result directly without a real scan.
        Field callback = BanListPresenter.class.getDeclaredField("completionCallback");
        callback.setAccessible(true);
        // The guest-scan.json test resource is parsed with the reader's own results parser, which
        // yields the results object the completion takes.
        String json = new String(getClass().getResourceAsStream("/docreader/guest-scan.json").readAllBytes(), StandardCharsets.UTF_8);
        DocumentReaderResults results = (DocumentReaderResults) DocReaderResultsJsonParser.parseCoreResults(json).get("docReaderResults");
        ((IDocumentReaderCompletion) callback.get(fragment.getPresenter())).onCompleted(1, results, null);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ban_button).performClick();
        idle();
        // The reason dialog is the second fragment, after the list fragment at index 0.
        BanReasonDialog reasons = (BanReasonDialog) activity.getSupportFragmentManager().getFragments().get(1);
        RecyclerView reasonList = reasons.requireView().findViewById(R.id.ban_reason_recycler_view);
        // The list is measured and laid out by hand so its rows exist and the first reason can be
        // clicked.
        reasonList.measure(0, 0);
        reasonList.layout(0, 0, 480, 2000);
        reasonList.getChildAt(0).performClick();
        idle();
        // The scanned guest's ban is the newest, so it leads the list.
        assertEquals(List.of("Jane Doe", "Cal New", "Amy Old", "Dee Older"), names(list));
    }

    @Test
    public void localBansListedAndEndedWhileSearching() throws Exception {
        // With the is6 preference set, the list is filled from the IDDemoBan rows inserted below
        // rather than from bans documents.
        VemosIDScan.getInstance().getEditor().putBoolean("is6", true).commit();
        // The clear and the inserts run on their own thread, because Room by default rejects
        // database work on the main thread. join waits for them.
        Thread insert = new Thread(() -> {
            VemosIDScan.getQueueDatabase().clearAllTables(); // the tables outlive a test
            VemosIDScan.getQueueDatabase().getIDDemoBanDao().insert(new IDDemoBan(0, "ban", 1, "Amy Old", "30", "f", "Theft", "11111", 1000L));
            VemosIDScan.getQueueDatabase().getIDDemoBanDao().insert(new IDDemoBan(0, "ban", 1, "Ben Mid", "40", "m", "Theft", "22222", 2000L));
        });
        insert.start();
        insert.join();
        AppCompatActivity activity = show(new BanListFragment());
        RecyclerView list = activity.findViewById(R.id.ban_list_recycler_view);
        // Local rows load on a background task, so the test polls until both appear.
        until(() -> names(list).size() == 2);
        assertEquals(2, names(list).size());

        endBan(activity, list, "mid");
        // The local delete also runs in the background, so the test waits for the list to shrink
        // to one row.
        until(() -> names(list).size() == 1);
        assertEquals(List.of("Amy Old"), names(list));
    }
}
