/*
 * Checks the home screen reached through a real login. It covers the fragment it opens with, the
 * venue name, the no-access dialog for an inactive venue or a missing id-scan upgrade, icon
 * navigation, the menu's venue change and logout, the offline banner, and whether a destroyed
 * activity stops updating the static ban list. logInToHome is public and static so that other
 * screen tests can start from the same logged-in home. Steps idle the main looper because
 * Firestore callbacks and fragment transactions are delivered there, and some tests overwrite the
 * venue-1 document before login to steer what the home screen sees.
 */
package com.evvenor.prodality.vemos.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evvenor.prodality.vemos.R;
import com.evvenor.prodality.vemos.ui.banlist.BanListFragment;
import com.evvenor.prodality.vemos.ui.banlist.BanListTest;
import com.evvenor.prodality.vemos.ui.dayhistory.DayHistoryTest;
import com.evvenor.prodality.vemos.ui.dayhistory.DayHistoryFragment;
import com.evvenor.prodality.vemos.ui.guestcount.GuestCountFragment;
import com.evvenor.prodality.vemos.ui.idscan.IdScanFragment;
import com.evvenor.prodality.vemos.ui.login.LoginActivity;
import com.evvenor.prodality.vemos.ui.menu.ChangeVenueActivity;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** The home screen after login, with the backend stand-in's venue "Example Lounge". */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** Logs in on the login screen as a door user would and opens the screen it leads to. */
    public static HomeActivity logInToHome() {
        // setup() takes the login activity through create, start and resume, so its views exist
        // before any text is entered.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("door@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("door-pass-1");
        login.findViewById(R.id.login_button).performClick();
        // Login finishes through callbacks on the main looper; without this idle no next activity
        // would have been recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records started activities, so the recorded intent is built into a new
        // HomeActivity and keeps whatever extras login put in it.
        Intent home = shadowOf(login).getNextStartedActivity();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        // A second idle lets the home screen's own venue reads finish before callers inspect it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Idles first because the fragment change triggered by an icon click is committed
     * asynchronously, then returns whatever occupies fragment_container.
     */
    private static Fragment screen(HomeActivity home) {
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void opensOnTheScanScreenWithTheVenueName() {
        HomeActivity home = logInToHome();
        assertTrue(screen(home) instanceof IdScanFragment);
        assertEquals("Example Lounge", ((TextView) home.findViewById(R.id.venue_name)).getText().toString());
    }

    /**
     * Takes the newest dialog, fails the test unless it is showing, and reads its standard message
     * view.
     */
    private static String noAccessMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aVenueNotActiveOrWithoutIdScanGetsTheNoAccessDialog() {
        // set() replaces the whole venue document with only standing = canceled, so the next login
        // sees an inactive venue.
        FirebaseFirestore.getInstance().collection("venues").document("venue-1")
                .set(Collections.singletonMap("standing", "canceled"));
        HomeActivity home = logInToHome();
        assertEquals(home.getString(R.string.venue_not_active), noAccessMessage());

        FirebaseFirestore.getInstance().collection("venues").document("venue-1")
                .set(Collections.singletonMap("standing", "active"));
        FirebaseFirestore.getInstance().collection("venues").document("venue-1").collection("upgrades")
                .document("id-scan").set(Collections.singletonMap("status", "canceled"));
        // Standing is restored and the id-scan upgrade is canceled before a second home is built
        // from the same intent, which checks the other no-access message. getLatestDialog then
        // returns the dialog of this new activity.
        Robolectric.buildActivity(HomeActivity.class, home.getIntent()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.no_idscan), noAccessMessage());
    }

    @Test
    public void iconsOpenTheirScreensAndTheMenuChangesVenueOrLogsOut() {
        HomeActivity home = logInToHome();
        home.findViewById(R.id.list_icon).performClick();
        assertTrue(screen(home) instanceof DayHistoryFragment);
        home.findViewById(R.id.ban_icon).performClick();
        assertTrue(screen(home) instanceof BanListFragment);
        home.findViewById(R.id.timer_icon).performClick();
        assertTrue(screen(home) instanceof GuestCountFragment);
        // A second tap on the timer icon while the count screen is shown brings back the scan
        // screen, so the icon toggles between the two.
        home.findViewById(R.id.timer_icon).performClick();
        assertTrue(screen(home) instanceof IdScanFragment);

        home.findViewById(R.id.menu_icon).performClick();
        home.findViewById(R.id.change_venue).performClick();
        Intent venues = shadowOf(home).getNextStartedActivity();
        assertEquals(ChangeVenueActivity.class.getName(), venues.getComponent().getClassName());
        // The false default means the assertion fails if the select_venue extra is missing, not
        // only if it is false.
        assertTrue(venues.getBooleanExtra("select_venue", false));

        home.findViewById(R.id.menu_icon).performClick();
        home.findViewById(R.id.logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The login screen after logout is started on the application context rather than on the
        // activity, so the application's shadow is the one queried.
        assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theOfflineBannerShowsWhileOffline() {
        HomeActivity home = logInToHome();
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is saved so that it can be restored for the second half of the
        // test.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Clearing the network alone changes nothing on screen; the broadcast makes the home
        // screen re-check connectivity and show or hide banner_layout.
        home.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.view.View.VISIBLE, home.findViewById(R.id.banner_layout).getVisibility());
        shadowOf(cm).setActiveNetworkInfo(online);
        home.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.view.View.GONE, home.findViewById(R.id.banner_layout).getVisibility());
    }

    @Test
    public void aClosedHomeScreenStopsFollowingTheBanList() {
        // Signs in through DayHistoryTest's helper and builds the home with no intent, skipping
        // the login screen.
        DayHistoryTest.signIn();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        BanListTest.ban("Amy", "Old", "11111", System.currentTimeMillis());
        DayHistoryTest.idle();
        // The ban list lives on the companion object, so it outlives the activity. After destroy,
        // the second ban must not be added, and the size stays 1.
        assertEquals(1, HomeActivity.Companion.getBanList().size());
        home.pause().stop().destroy();
        BanListTest.ban("Ben", "New", "22222", System.currentTimeMillis());
        DayHistoryTest.idle();
        assertEquals(1, HomeActivity.Companion.getBanList().size());
    }
}
