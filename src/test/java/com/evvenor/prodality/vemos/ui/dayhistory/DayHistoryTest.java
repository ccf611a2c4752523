/*
 * Tests the night's history screen and provides the looper, display and sign-in helpers that
 * BanListTest reuses. Entries are written to venue-1's idscanHistory collection, or to the local
 * scan table when is6 is set. The screen is shown as a fragment inside a bare AppCompatActivity.
 * The checks cover badge texts, which entries get rows, name search, the details dialog with and
 * without a stored guest profile, and banning a denied guest with a reason.
 */
package com.evvenor.prodality.vemos.ui.dayhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evvenor.prodality.vemos.R;
import com.evvenor.prodality.vemos.library.VemosIDScan;
import com.evvenor.prodality.vemos.queuerequestdatabase.IdDemoScan;
import com.evvenor.prodality.vemos.ui.login.LoginActivity;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The night's history: badges, search, details, ban with a reason, demo mode. */
@RunWith(RobolectricTestRunner.class)
public class DayHistoryTest {

    public static void idle() {
        // Runs thirty passes, since work run in one pass can post further work to the looper.
        for (int i = 0; i < 30; i++) shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the local table's answer (a background task) has arrived. */
    public static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Runs at most 500 rounds of 10 ms, about 5 s, and returns without failing on timeout, so
        // callers assert afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    public static AppCompatActivity show(Fragment fragment) {
        // A plain AppCompatActivity hosts the fragment, and commitNow adds it to the content view
        // synchronously before the looper runs.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        return activity;
    }

    /** "name badge" of each row on screen. */
    static List<String> rows(RecyclerView list) {
        // An unspecified measure and a 4000 px tall layout make the RecyclerView create a child
        // for each of the few rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.name_tv)).getText() + " "
                    + ((TextView) row.findViewById(R.id.status_tv)).getText());
        }
        return rows;
    }

    /** Signs in with the stand-in backend's account (venue-1) through the login form. */
    public static void signIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("door@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("door-pass-1");
        // The login answer arrives through the looper, so idle lets it finish before the caller
        // goes on.
        login.findViewById(R.id.login_button).performClick();
        idle();
    }

    private static void entry(String name, String status, boolean manual, long time) {
        Map<String, Object> e = new HashMap<>();
        // The guest and license ids are the name without spaces, so "Dan Deny" becomes DanDeny,
        // the id of the profile document the first test writes under guests.
        e.put("guest", name.replace(" ", ""));
        e.put("guestName", name);
        e.put("license", name.replace(" ", ""));
        e.put("status", status);
        e.put("timestamp", time);
        // A status of deny gets Too Intoxicated, ban gets Theft, and any other status gets an
        // empty reason.
        e.put("reason", "deny".equals(status) ? "Too Intoxicated" : "ban".equals(status) ? "Theft" : "");
        e.put("manual", manual);
        e.put("gender", "m");
        e.put("count", 1L);
        FirebaseFirestore.getInstance().collection("venues").document("venue-1").collection("idscanHistory").add(e);
    }

    /** Searches for a name and opens the details of the first row found. */
    private static DialogFragment details(AppCompatActivity activity, String search) {
        ((EditText) activity.findViewById(R.id.search_edit_text)).setText(search);
        idle();
        RecyclerView list = activity.findViewById(R.id.day_history_recycler_view);
        rows(list);
        list.getChildAt(0).performClick();
        idle();
        // The details dialog is the second fragment, after the history fragment at index 0.
        return (DialogFragment) activity.getSupportFragmentManager().getFragments().get(1);
    }

    @Test
    public void liveHistoryBadgesSearchDetailsAndBan() {
        long now = System.currentTimeMillis();
        entry("Ann Admit", "admit", false, now - 4000);
        entry("Dan Deny", "deny", false, now - 3000);
        entry("Bob Ban", "ban", false, now - 2000);
        entry("", "admit", true, now - 1000);
        entry("", "out", true, now);
        Map<String, Object> profile = new HashMap<>();
        profile.put("gender", "m");
        profile.put("birthday", 0L);
        // Only the denied guest gets a stored profile, with gender m, so the admitted guest's
        // details take the no-profile path.
        FirebaseFirestore.getInstance().collection("venues").document("venue-1").collection("guests").document("DanDeny").set(profile);
        signIn();

        AppCompatActivity activity = show(new DayHistoryFragment());
        RecyclerView list = activity.findViewById(R.id.day_history_recycler_view);
        // Five entries give three rows: the two manual entries with blank names get no row, and
        // the rest run newest first.
        assertEquals(List.of("Bob Ban Banned", "Dan Deny Denied", "Ann Admit Admitted"), rows(list));

        EditText search = activity.findViewById(R.id.search_edit_text);
        search.setText("dan");
        idle();
        assertEquals(List.of("Dan Deny Denied"), rows(list));
        search.setText("");
        idle();
        assertEquals(3, rows(list).size());

        // A guest with no stored profile: the details open and their loading line goes away.
        DialogFragment plain = details(activity, "ann");
        // load_msg must be GONE once the lookup for the missing profile has finished.
        assertEquals(View.GONE, plain.requireView().findViewById(R.id.load_msg).getVisibility());
        plain.dismiss();
        idle();

        View d = details(activity, "dan").requireView();
        assertEquals("Dan Deny", ((TextView) d.findViewById(R.id.name)).getText().toString());
        assertEquals("Reason: Too Intoxicated", ((TextView) d.findViewById(R.id.reason)).getText().toString());
        assertEquals("Gender: Male", ((TextView) d.findViewById(R.id.gender)).getText().toString());

        // Ban from the denied guest's details: a reason is asked for; a blank custom one is refused.
        d.findViewById(R.id.ban_button).performClick();
        idle();
        // The reason dialog is the third fragment, after the history list and the details.
        BanReasonDialog reasons = (BanReasonDialog) activity.getSupportFragmentManager().getFragments().get(2);
        View r = reasons.requireView();
        assertEquals("Ban Guest?", ((TextView) r.findViewById(R.id.dialog_title)).getText().toString());
        r.findViewById(R.id.custom_reason_button).performClick();
        r.findViewById(R.id.save_custom_reason).performClick();
        idle();
        // The blank custom reason was refused, so the dialog is still added.
        assertTrue(reasons.isAdded());
        ((EditText) r.findViewById(R.id.custom_edit_text)).setText("  Fighting ");
        // The reason has surrounding spaces but is not blank, so this save is accepted and the
        // dialog goes away.
        r.findViewById(R.id.save_custom_reason).performClick();
        idle();
        assertFalse(reasons.isAdded());
        search.setText("");
        idle();
        // The first row now shows the denied guest with the Banned badge.
        assertEquals("Dan Deny Banned", rows(list).get(0));
    }

    @Test
    public void demoHistoryComesFromTheLocalTable() throws Exception {
        // With is6 set, the history comes from the local IdDemoScan table instead of Firestore.
        VemosIDScan.getInstance().getEditor().putBoolean("is6", true).commit();
        // The clear and the insert run on their own thread, because Room by default rejects
        // main-thread database work. join waits for them.
        Thread insert = new Thread(() -> { VemosIDScan.getQueueDatabase().clearAllTables();
            VemosIDScan.getQueueDatabase().getIDDemoScanDao().insert(
                new IdDemoScan(0, "deny", 3, "Lia Local", "30", "f", "Under Age", "L1", System.currentTimeMillis())); });
        insert.start();
        insert.join();
        AppCompatActivity activity = show(new DayHistoryFragment());
        // The local query answers on a background task, so the test polls before reading the rows.
        until(() -> !rows(activity.findViewById(R.id.day_history_recycler_view)).isEmpty());
        assertEquals(List.of("Lia Local Denied"), rows(activity.findViewById(R.id.day_history_recycler_view)));
    }
}
