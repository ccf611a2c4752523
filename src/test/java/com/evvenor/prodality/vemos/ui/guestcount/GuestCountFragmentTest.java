/*
 * Drives the guest-count screen from the home screen's timer icon. Taps on the in/out buttons
 * update the banner and the on-screen count at once, but the records reach the venue's
 * idscanHistory collection only after the main looper is advanced past a pause. The test logs in
 * through HomeActivityTest.logInToHome and stores an int under "is5" to show that the displayed
 * count does not come from that preference. It then reads the collection back through Firestore
 * and compares a sorted summary of the documents.
 */
package com.evvenor.prodality.vemos.ui.guestcount;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.evvenor.prodality.vemos.R;
import com.evvenor.prodality.vemos.library.VemosIDScan;
import com.evvenor.prodality.vemos.ui.home.HomeActivity;
import com.evvenor.prodality.vemos.ui.home.HomeActivityTest;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** In / out counting from the home screen's timer icon, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GuestCountFragmentTest {

    @Test
    public void tapsShowAtOnceAndReachTheBackendAfterThePause() {
        HomeActivity home = HomeActivityTest.logInToHome();
        VemosIDScan.getInstance().getEditor().putInt("is5", 7).commit();
        home.findViewById(R.id.timer_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView count = home.findViewById(R.id.guestCount);
        assertEquals("0", count.getText().toString()); // the venue's counts, not the stored 7

        // Three guy-in taps and one girl-out tap give 3 - 1 = 2 on screen, while the banner keeps
        // a separate tally per gender.
        for (int i = 0; i < 3; i++) home.findViewById(R.id.guy_in).performClick();
        home.findViewById(R.id.girl_out).performClick();
        assertEquals("Guy +3, Girl -1", ((TextView) home.findViewById(R.id.bannerText)).getText().toString());
        assertEquals("2", count.getText().toString());

        // Advancing two seconds of virtual time lets the pending taps be sent. The second idle
        // runs whatever the send posted back to the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(Looper.getMainLooper()).idle();
        Task<QuerySnapshot> history = FirebaseFirestore.getInstance().collection("venues")
                .document("venue-1").collection("idscanHistory").get();
        // The get() task completes only when the main looper runs, so it is idled before
        // getResult() is called.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> entries = new ArrayList<>();
        for (DocumentSnapshot d : history.getResult().getDocuments()) {
            entries.add(d.get("status") + " " + d.get("count") + " " + d.get("gender"));
        }
        // Documents come back in no fixed order, so sorting in natural order makes the comparison
        // stable: "admit 3 m" sorts before "out 1 f". The three guy taps became one entry with
        // count 3.
        entries.sort(null);
        assertEquals("[admit 3 m, out 1 f]", entries.toString());
        // The count is still 2 after the send, so the write neither resets nor re-adds the local
        // tally.
        assertEquals("2", count.getText().toString());
    }
}
