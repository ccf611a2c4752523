/*
 * Exercises the offline request queue end to end, after logging in through the form. Admits sent
 * while the network is down land in the Room table actions, and a connectivity broadcast reporting
 * the network up replays them in insertion order. A request the backend rejects stays in the table
 * after a sync. A Firestore snapshot listener on queueRequests observes what arrives, and the
 * helpers poll while driving the main looper.
 */
package com.evvenor.prodality.vemos.queuerequestdatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import app.database.ActionRecord;
import app.guest.request.GuestBanRequest;
import com.evvenor.prodality.vemos.R;
import com.evvenor.prodality.vemos.library.VemosIDScan;
import com.evvenor.prodality.vemos.ui.home.HomeActivity;
import com.evvenor.prodality.vemos.ui.login.LoginActivity;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The offline request queue: the Room table "actions" and its replay. */
@RunWith(RobolectricTestRunner.class)
public class QueueRequestQueueTest {

    @Test
    public void offlineAdmitsWaitInTheQueueAndReplayInOrderWhenOnline() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Log in as the door account, which opens the home screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("door@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("door-pass-1");
        login.findViewById(R.id.login_button).performClick();
        // The login runs in the background and starts the home screen by intent. waitForHome polls
        // the started activities for that intent, and the home activity is then built from it so
        // it gets the same extras.
        Intent next = waitForHome();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        QueueRequestDatabase db = VemosIDScan.getQueueDatabase();

        // Every request that reaches the backend, in arrival order (its admit count).
        List<Object> received = new ArrayList<>();
        // A snapshot listener delivers the whole collection each time, so document ids already
        // counted are skipped. Without this set, each snapshot would add every earlier admit
        // again.
        Set<String> seen = new HashSet<>();
        FirebaseFirestore.getInstance().collection("queueRequests").addSnapshotListener((snap, e) -> {
            for (DocumentSnapshot d : snap.getDocuments()) {
                if ("guest_admit".equals(((Map<?, ?>) d.get("request")).get("action")) && seen.add(d.getId())) {
                    received.add(((Map<?, ?>) d.get("data")).get("count"));
                }
            }
        });

        // Both outlive a test: the first-reconnect flag and the tables.
        HomeActivity.Companion.updateFirstRun(true);
        // Room's clearAllTables refuses to run on the main thread, so it runs on a one-off
        // executor, and get() waits until it is done.
        Executors.newSingleThreadExecutor().submit(() -> { db.clearAllTables(); return null; }).get();
        network(false, app);
        admit(home, 1);
        admit(home, 2);
        // The writes happen on background tasks, so the test waits until both rows exist before
        // checking their order.
        waitFor(() -> storedCounts(db).size() == 2);
        // The counts are strings because storedCounts cuts them out of the stored JSON text.
        assertEquals(List.of("1", "2"), storedCounts(db));
        assertTrue(received.isEmpty());

        network(true, app);
        // Going online starts the replay. The wait ends only once both requests have arrived and
        // their rows have been deleted.
        waitFor(() -> received.size() == 2 && storedCounts(db).isEmpty());
        // numbers widens each received value to long, so the check does not depend on which Number
        // type the listener delivered.
        assertEquals(List.of(1L, 2L), numbers(received));

        // A request the backend answers with an error (an unknown venue) stays queued.
        QueueRequest unknownVenue = new QueueRequest(0, "guest_admit", "guest_admit",
                "{\"count\":3}", "no-such-venue", "user-door-1");
        // The row is written straight to the table, and get() waits for it, so it exists before
        // the sync starts.
        new QueueRequestWriteTask(unknownVenue, db, 1).execute().get();
        new RequestSyncTask(db, home).execute();
        // The request does reach the backend, so a listener count of 3 shows the sync has run;
        // whether its row survived is checked afterwards.
        waitFor(() -> received.size() == 3);
        idle();
        // A delete after a success would run on the tasks' serial executor: let it drain.
        FutureTask<Object> drained = new FutureTask<>(() -> null);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so once this empty task
        // has run, any delete queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        drained.get();
        assertEquals(List.of("3"), storedCounts(db));
    }

    /** Turns the connection (mobile and wifi) off or on, and says so as the system does. */
    private static void network(boolean on, Context app) {
        // Mobile and wifi get the same state, so a check of either type sees the change. The
        // active network is null while off.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                    on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            shadowOf(cm).setNetworkInfo(type, info);
            shadowOf(cm).setActiveNetworkInfo(on ? info : null);
        }
        // Setting the shadow state notifies no one; this broadcast is what a connectivity receiver
        // listens for.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** An admit as the guest count screen sends it. */
    private static void admit(HomeActivity home, int count) {
        ActionRecord guest = new ActionRecord();
        guest.setSilent(true);
        guest.setCount(count);
        guest.setGender("m");
        guest.setActionName("admit");
        guest.setCategory("Manual");
        guest.setActionResource(R.string.api_guest_admit);
        new GuestBanRequest(home, guest, false, () -> { }).execute();
    }

    /** The count of each stored action, oldest first. */
    private static List<String> storedCounts(QueueRequestDatabase db) {
        List<String> counts = new ArrayList<>();
        // The regex keeps only the digits after "count": in the stored text, so {"count":3} gives
        // "3". A row without such a key is returned whole. The cursor is closed by
        // try-with-resources.
        try (Cursor c = db.getOpenHelper().getReadableDatabase().query("SELECT action_data FROM actions ORDER BY action_id")) {
            while (c.moveToNext()) counts.add(c.getString(0).replaceAll(".*\"count\":(\\d+).*", "$1"));
        }
        return counts;
    }

    private static List<Long> numbers(List<Object> values) {
        List<Long> out = new ArrayList<>();
        for (Object v : values) out.add(((Number) v).longValue());
        return out;
    }

    private static Intent waitForHome() throws Exception {
        Intent[] home = new Intent[1];
        waitFor(() -> {
            Intent i;
            // getNextStartedActivity removes each intent as it returns it, so every poll drains
            // the queue and keeps the home intent if one appears.
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(HomeActivity.class.getName())) home[0] = i;
            }
            return home[0] != null;
        });
        return home[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (answers, task results) while background tasks work, up to 10 s. */
    private static void waitFor(BooleanSupplier done) throws Exception {
        // It runs at most 200 rounds of 50 ms. The sleep lets background threads progress between
        // looper runs, and the final assert fails the test on timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
