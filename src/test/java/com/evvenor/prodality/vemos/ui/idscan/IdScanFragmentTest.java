/*
 * Exercises the scan screen end to end. A parsed result is fed straight into
 * IdScanFragment.onScanCompleted, and the dialog that appears is read and clicked. Outcomes are
 * checked in the venue's idscanHistory and bans collections, in the home screen's static
 * day-history and ban lists, or, in demo mode, in the local Room tables. Work is spread over the
 * main looper, AsyncTasks and Firestore tasks, so a @Before hook routes every AsyncTask through a
 * counting single-thread executor and settle()/await() poll until all of them are quiet. Each test
 * opens the home either by logging in or through Try ID, and waits for the licence-refusal toast
 * before scanning.
 */
package com.evvenor.prodality.vemos.ui.idscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evvenor.prodality.vemos.R;
import com.evvenor.prodality.vemos.library.VemosIDScan;
import com.evvenor.prodality.vemos.queuerequestdatabase.IdDemoScan;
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
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The scan screen behind the refused licence, fed results the reader's parser builds from JSON. */
@RunWith(RobolectricTestRunner.class)
public class IdScanFragmentTest {

    /**
     * Holds field type and value pairs that results() consumes two at a time. The tests expect
     * this guest to show as "Jane Doe" and "21+", with "34567" stored as the licence.
     */
    private static final String[] JANE = {"2", "D123-4567", "3", "03/07/2030", "9", "JANE MARIE", "8", "DOE", "12", "F", "185", "35",
            "311", "ORGAN DONOR"};

    private ActivityController<HomeActivity> homeScreen;
    private HomeActivity home;
    private IdScanFragment scan;

    /**
     * Polls up to 300 times, idling the main looper and sleeping 10 ms each round, which gives
     * about 3 s before it gives up silently. The final idle runs callbacks posted by work that
     * finished during the last sleep. A timeout therefore surfaces as a failed assertion
     * afterwards, not as an exception.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** AsyncTasks (the reader's licence check, the local tables' reads and writes) not done yet. */
    private static final AtomicInteger running = new AtomicInteger();

    @Before
    public void countBackgroundTasks() {
        // A single worker keeps background tasks serial; a new one is created for each test.
        ExecutorService worker = Executors.newSingleThreadExecutor(); // one at a time, as AsyncTask's default
        // The counter goes up before the task is handed off and down in finally, so running is
        // nonzero from submission until the task ends, even if the task throws.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            worker.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
    }

    /** Runs the main looper until neither it nor a background task has work left (3 s at most). */
    private static void settle() throws InterruptedException {
        // Both conditions must hold at the same moment, because a background task can post to the
        // main looper and a main-looper callback can start another task.
        await(() -> running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** The home screen (scan screen first), once the reader has refused the licence. */
    private void openHome(boolean online) throws Exception {
        // With online set, the test logs in as a door user; otherwise Try ID starts demo mode
        // without an account.
        if (online) {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((EditText) login.findViewById(R.id.email)).setText("door@example.com");
            ((EditText) login.findViewById(R.id.password)).setText("door-pass-1");
            login.findViewById(R.id.login_button).performClick();
        } else {
            Robolectric.buildActivity(FirstTimeAppOpenActivity.class).setup().get()
                    .findViewById(R.id.button_try_id).performClick();
        }
        settle();
        // The home is built without the intent that login or Try ID started, so it depends on
        // state those steps left behind.
        homeScreen = Robolectric.buildActivity(HomeActivity.class).setup();
        home = homeScreen.get();
        // Keeps the IdScanFragment instance so that tests can call onScanCompleted on it directly.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof IdScanFragment) scan = (IdScanFragment) f;
        }
        // The reader's licence check ends with a toast; waiting for it keeps scans from racing
        // that check.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    /** Text fields (type, value, ...) as the reader's core would answer, parsed by the reader. */
    private static DocumentReaderResults results(String... fields) throws Exception {
        StringBuilder values = new StringBuilder();
        // Each step of two consumes one type and one value, so the fields must come in pairs. For
        // example, ("2","X","9","Y") builds two JSON objects joined by a comma.
        for (int i = 0; i < fields.length; i += 2) {
            values.append(i == 0 ? "" : ",").append("{\"fieldType\":").append(fields[i])
                    .append(",\"value\":\"").append(fields[i + 1]).append("\"}");
        }
        // Wraps the values in a single finished container with result_type 18 on page 0; the
        // parser returns the results object under the "docReaderResults" key.
        String json = "{\"ProcessingFinished\":1,\"ContainerList\":{\"List\":[{\"result_type\":18,\"page_idx\":0,"
                + "\"FieldValues\":[" + values + "]}]}}";
        return (DocumentReaderResults) DocReaderResultsJsonParser.parseCoreResults(json).get("docReaderResults");
    }

    private Dialog scanGuest(String... fields) throws Exception {
        // Called on the main thread, as the reader's completion would be. settle() lets lookups
        // and the dialog finish before the latest dialog is taken.
        scan.onScanCompleted(results(fields));
        settle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Room refuses the main thread, so the local tables are read from a worker. */
    private static <T> T off(Callable<T> read) throws Exception {
        // Blocks on the future, so a failing read surfaces here as an ExecutionException; each
        // call creates its own executor.
        return Executors.newSingleThreadExecutor().submit(read).get();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean shown(View view, int id) {
        return view.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Picks a custom reason in the reason dialog the screen opened. */
    private void giveReason(String reason) {
        // Acts only on a BanReasonDialog that is already added; if none is present nothing
        // happens, which is why callers settle() after the deny or ban click.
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
        // Firestore tasks complete on the main looper here, so the looper is idled until the task
        // is complete before getResult() is called.
        await(task::isComplete);
        return task.getResult();
    }

    private static List<DocumentSnapshot> history() throws InterruptedException {
        return read(FirebaseFirestore.getInstance().collection("venues").document("venue-1")
                .collection("idscanHistory").get()).getDocuments();
    }

    /** The day history the home screen keeps from its snapshot listener. */
    private static List<History> dayHistory() {
        // The companion list can be null before the first snapshot; returning an empty list lets
        // await conditions call isEmpty() and size() directly.
        List<History> day = HomeActivity.Companion.getDayHistory();
        return day == null ? List.of() : day;
    }

    private static QuerySnapshot bans() throws InterruptedException {
        return read(FirebaseFirestore.getInstance().collection("bans").get());
    }

    @Test
    public void ofAgeGuestAdmittedReachesBackendAndDayHistory() throws Exception {
        openHome(true);
        Dialog dialog = scanGuest(JANE);
        assertEquals("Jane Doe", text(dialog, R.id.scan_name));
        assertEquals("21+", text(dialog, R.id.age_status));
        dialog.findViewById(R.id.admit_button).performClick();
        // The day history is filled by a snapshot listener, so waiting for it also waits for the
        // admit write.
        await(() -> !dayHistory().isEmpty());
        DocumentSnapshot entry = history().get(0);
        assertEquals("admit", entry.get("status"));
        assertEquals("34567", entry.get("license"));
        History day = dayHistory().get(0);
        assertEquals("Jane Doe", day.getPersonName());
        // An admit is recorded with status 2; the deny test below expects 3.
        assertEquals(2, day.getAdmitStatus());
    }

    @Test
    public void underageOrExpiredGuestIsBlocked() throws Exception {
        openHome(true);
        // Uses the same field types as JANE; the tests expect the value 19 in the last pair to
        // show as "Under 21".
        Dialog young = scanGuest("2", "D7654321", "3", "03/07/2030", "9", "TOM", "8", "KID", "12", "M", "185", "19");
        assertEquals("Under 21", text(young, R.id.age_status));
        Dialog expired = scanGuest("2", "D1112223", "3", "01/01/2020", "9", "ANN", "8", "OLD", "12", "F", "185", "40");
        assertTrue(shown(expired, R.id.expired_view));
        assertEquals("01/01/2020", text(expired, R.id.expired_date));
        // Advancing past the 30-second auto-admit shows that neither blocked guest is admitted on
        // its own, because history stays empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        settle();
        assertTrue(history().isEmpty());
    }

    @Test
    public void unansweredDialogAutoAdmitsAfter30SecondsEvenAfterADenial() throws Exception {
        openHome(true);
        // A denial is recorded first, so the auto-admit is checked while another entry already
        // exists.
        scanGuest("2", "D7654321", "3", "03/07/2030", "9", "TOM", "8", "ROWDY", "12", "M", "185", "30")
                .findViewById(R.id.deny_button).performClick();
        settle();
        giveReason("Too drunk");
        await(() -> dayHistory().size() == 1);
        Dialog dialog = scanGuest(JANE);
        // Left unanswered, the second dialog closes itself after 30 s and admits the guest, which
        // gives the second day-history entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        await(() -> dayHistory().size() == 2);
        assertFalse(dialog.isShowing());
        assertTrue(history().stream().anyMatch(d -> "admit".equals(d.get("status"))));
    }

    @Test
    public void closingTheScreenDropsThePendingAutoAdmit() throws Exception {
        openHome(true);
        scanGuest(JANE);
        // Destroying the home before 30 s pass must cancel the pending admit; otherwise a document
        // would appear in history.
        homeScreen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        settle();
        assertTrue(history().isEmpty());
    }

    @Test
    public void noDocumentNumberShowsTheEmptyScanDialog() throws Exception {
        openHome(true);
        // Leaves out the pairs with types 2 and 3. The screen then shows the layout with a dismiss
        // button and no scan_name view.
        Dialog dialog = scanGuest("9", "JANE", "8", "DOE", "185", "35");
        assertTrue(shown(dialog, R.id.dismiss_button));
        assertTrue(dialog.findViewById(R.id.scan_name) == null);
        dialog.findViewById(R.id.dismiss_button).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void banWithReasonThenRescanShowsBannedPanelAndEndBanLiftsIt() throws Exception {
        openHome(true);
        scanGuest(JANE).findViewById(R.id.ban_button).performClick();
        settle();
        giveReason("Fighting");
        // Waits until the companion's ban list has picked up the new ban before rescanning; until
        // then it may be null.
        await(() -> HomeActivity.Companion.getBanList() != null && !HomeActivity.Companion.getBanList().isEmpty());
        Dialog again = scanGuest(JANE);
        assertTrue(shown(again, R.id.guest_banned_view));
        assertTrue(shown(again, R.id.end_ban_admit_button));
        // The reason is shown with a leading space, so the expected text includes it.
        assertEquals(" Fighting", text(again, R.id.ban_reason));
        assertFalse(shown(again, R.id.admit_button));
        again.findViewById(R.id.end_ban_admit_button).performClick();
        // End ban & admit removes the ban both from the home's list and from the bans collection.
        await(() -> HomeActivity.Companion.getBanList().isEmpty());
        assertTrue(bans().isEmpty());
    }

    @Test
    public void denyIsRecordedAndShownOnTheNextScan() throws Exception {
        openHome(true);
        scanGuest(JANE).findViewById(R.id.deny_button).performClick();
        settle();
        giveReason("Too drunk");
        await(() -> !dayHistory().isEmpty());
        assertEquals(3, dayHistory().get(0).getAdmitStatus());
        Dialog again = scanGuest(JANE);
        assertTrue(shown(again, R.id.guest_denied_view));
        assertEquals(" Too drunk", text(again, R.id.deny_reason));
    }

    @Test
    public void offlineBanAndEndBanLandInLocalTablesAndAreFoundOnNextScan() throws Exception {
        off(() -> { VemosIDScan.getQueueDatabase().clearAllTables(); return null; }); // tables outlive a test
        openHome(false);
        scanGuest(JANE).findViewById(R.id.ban_button).performClick();
        settle();
        giveReason("Fighting");
        Callable<Integer> banRows = () -> VemosIDScan.getQueueDatabase().getIDDemoBanDao().getAllBans().size();
        // The ban row is written asynchronously; an exception from off() counts as not done yet,
        // and polling continues.
        await(() -> { try { return off(banRows) == 1; } catch (Exception e) { return false; } });
        Dialog again = scanGuest(JANE);
        await(() -> shown(again, R.id.guest_banned_view));
        assertEquals(" Fighting", text(again, R.id.ban_reason));
        again.findViewById(R.id.end_ban_admit_button).performClick();
        await(() -> { try { return off(banRows) == 0; } catch (Exception e) { return false; } });
        assertEquals(0, (int) off(banRows));
        List<IdDemoScan> scans = off(() -> VemosIDScan.getQueueDatabase().getIDDemoScanDao().getScansSince(0L));
        // Of the three scan rows, one must have status 1 with the reason Fighting and one must
        // have status 2. Nothing reaches the remote history in demo mode.
        assertEquals(3, scans.size());
        assertTrue(scans.stream().anyMatch(r -> r.getActionStatus() == 1 && "Fighting".equals(r.getReason())));
        assertTrue(scans.stream().anyMatch(r -> r.getActionStatus() == 2));
        assertTrue(history().isEmpty());
    }

    @Test
    public void offlineDenyLandsInTheLocalTableAndIsShownOnTheNextScan() throws Exception {
        off(() -> { VemosIDScan.getQueueDatabase().clearAllTables(); return null; }); // tables outlive a test
        openHome(false);
        scanGuest(JANE).findViewById(R.id.deny_button).performClick();
        settle();
        giveReason("Too drunk");
        settle();
        Dialog again = scanGuest(JANE);
        assertTrue(shown(again, R.id.guest_denied_view));
        assertEquals(" Too drunk", text(again, R.id.deny_reason));
        // In demo mode the deny is stored only locally, so the remote history stays empty.
        assertTrue(history().isEmpty());
    }

    @Test
    public void demoScansLowerTheBannerCountAndTheLastOneAsksForSignUp() throws Exception {
        openHome(false);
        scanGuest(JANE).findViewById(R.id.admit_button).performClick();
        settle();
        assertEquals("4 Demo scans remaining -",
                ((TextView) home.findViewById(R.id.id_demo_scan_count)).getText().toString());
        // Putting 1 under "is7" before the next admit makes that admit open the demo screen asking
        // for sign-up.
        VemosIDScan.getInstance().getEditor().putInt("is7", 1).commit();
        scanGuest(JANE).findViewById(R.id.admit_button).performClick();
        settle();
        Intent started;
        // Other activities may have been started first, so intents are drained until the demo
        // screen's intent appears or none remain.
        do {
            started = shadowOf(home).getNextStartedActivity();
        } while (started != null && !IDScanDemoActivity.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull(started);
        assertEquals("signup_to_continue", started.getStringExtra("pre_show_signup"));
    }

    @Test
    public void manualCounterSendsOneRequestPerGender() throws Exception {
        openHome(true);
        View screen = scan.requireView();
        screen.findViewById(R.id.manual_counter_button).performClick();
        screen.findViewById(R.id.guy_in_button).performClick();
        screen.findViewById(R.id.guy_in_button).performClick();
        screen.findViewById(R.id.girl_in_button).performClick();
        // The banner sums taps per gender before anything is sent.
        assertEquals("Guy +2, Girl +1", ((TextView) screen.findViewById(R.id.scan_banner_text)).getText().toString());
        // Three seconds of virtual time let the pending counts go out. Guys 2 and girls 1 are
        // added to the admits map in idscanCurrentInfo, and two history documents are written, one
        // per gender.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle();
        Map<?, ?> admits = (Map<?, ?>) read(FirebaseFirestore.getInstance().collection("venues").document("venue-1")
                .collection("analytics").document("idscanCurrentInfo").get()).get("admits");
        assertEquals(2L, admits.get("guys"));
        assertEquals(1L, admits.get("girls"));
        assertEquals(2, history().size());
        // After the send, the manual counter button is visible again.
        assertTrue(shown(screen, R.id.manual_counter_button));
    }
}
