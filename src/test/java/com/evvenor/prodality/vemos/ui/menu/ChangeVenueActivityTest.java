/*
 * Writes a temporary backend data file with one account that has two venues, and points the
 * `vemos.backend.data` property at it. The test then runs login, venue choice, Home, a change to
 * the other venue, and logout. `started` idles the main looper and takes the started intents.
 * `follow` repeats `started` and builds each `ChangeVenueActivity` it finds, so screens that
 * activity opens in turn are collected too. It stops after a round that starts nothing. The
 * property is cleared in `finally`, so it does not outlive the test even when an assertion fails.
 */
package com.evvenor.prodality.vemos.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.evvenor.prodality.vemos.R;
import com.evvenor.prodality.vemos.library.VemosIDScan;
import com.evvenor.prodality.vemos.ui.home.HomeActivity;
import com.evvenor.prodality.vemos.ui.login.LoginActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An account with two venues: the list, a tap on one, a change to the other, then logout from the menu. */
@RunWith(RobolectricTestRunner.class)
public class ChangeVenueActivityTest {

    /**
     * Same draining as `LoginActivityTest.started`, but it keeps the whole intents so their extras
     * and components can be used to build screens.
     */
    private static List<Intent> started() {
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idle();
        List<Intent> intents = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) intents.add(i);
        return intents;
    }

    /**
     * Matches on the component's class name and is true if any intent in the list names that
     * screen.
     */
    private static boolean has(List<Intent> intents, Class<?> screen) {
        for (Intent i : intents) if (i.getComponent().getClassName().equals(screen.getName())) return true;
        return false;
    }

    /** Started screens; a venue screen that the auth listener opens is run, as the app would. */
    private static List<Intent> follow() {
        List<Intent> all = new ArrayList<>();
        // Each round may start new screens by building venue screens, so the loop ends only after
        // a round that starts nothing.
        for (List<Intent> next = started(); !next.isEmpty(); next = started()) {
            all.addAll(next);
            for (Intent i : next) {
                // Only venue screens are built. Other screens, such as Home, are just recorded.
                if (i.getComponent().getClassName().equals(ChangeVenueActivity.class.getName())) Robolectric.buildActivity(ChangeVenueActivity.class, i).setup();
            }
        }
        return all;
    }

    @Test
    public void tappingAVenueReachesHomeAndLogoutReturnsToLogin() throws Exception {
        // The JSON holds the accounts (email, password, uid and venue ids) and the documents keyed
        // by their store path. The venue names are read from these documents at login.
        File data = File.createTempFile("backend", ".json");
        Files.writeString(data.toPath(), "{\"accounts\":[{\"email\":\"two@example.com\",\"password\":\"pw\","
                + "\"uid\":\"u2\",\"venues\":[\"venue-1\",\"venue-2\"]}],\"documents\":{"
                + "\"venues/venue-1\":{\"name\":\"One\"},\"venues/venue-2\":{\"name\":\"Two\"}}}");
        // `QueueBackend.start` reads this property when it loads its data, so it has to be set
        // before that load.
        System.setProperty("vemos.backend.data", data.getPath());
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((EditText) login.findViewById(R.id.email)).setText("two@example.com");
            ((EditText) login.findViewById(R.id.password)).setText("pw");
            login.findViewById(R.id.login_button).performClick();
            List<Intent> intents = started();
            // With two venues, login opens venue selection first rather than Home.
            assertEquals(ChangeVenueActivity.class.getName(), intents.get(0).getComponent().getClassName());

            ChangeVenueActivity venues = Robolectric.buildActivity(ChangeVenueActivity.class, intents.get(0)).setup().get();
            // Idling lets the list of venues fill before its rows are read.
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView list = venues.findViewById(R.id.venues_list);
            // One row for each venue of the account.
            assertEquals(2, list.getAdapter().getItemCount());
            android.view.View row = list.findViewHolderForAdapterPosition(1).itemView;
            row.performClick();
            row.performClick(); // tapped again before the list is laid out anew
            // `follow` builds the venue screen the auth listener opens, so Home shows up among the
            // screens started after it.
            assertTrue(has(follow(), HomeActivity.class));

            // Home's menu -> Change venue (the venue screen with the list), the other venue, then logout.
            ChangeVenueActivity change = Robolectric.buildActivity(ChangeVenueActivity.class,
                    new Intent(venues, ChangeVenueActivity.class).putExtra("select_venue", true)).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            ((RecyclerView) change.findViewById(R.id.venues_list)).findViewHolderForAdapterPosition(0).itemView.performClick();
            assertTrue(has(follow(), HomeActivity.class));
            // The menu is opened before its logout item is clicked.
            change.findViewById(R.id.menu_icon).performClick();
            change.findViewById(R.id.logout).performClick();
            List<Intent> out = started();
            // `follow` already took the earlier starts, so these intents come from logout alone.
            assertTrue(has(out, LoginActivity.class) && !has(out, ChangeVenueActivity.class));
            // After logout no user stays signed in.
            assertNull(VemosIDScan.getInstance().getAuth().getCurrentUser());
        } finally {
            System.clearProperty("vemos.backend.data");
        }
    }
}
