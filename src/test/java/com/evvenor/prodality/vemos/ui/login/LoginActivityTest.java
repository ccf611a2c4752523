/*
 * Tests LoginActivity under Robolectric, with the account from the backend data file. `login`
 * fills the email and password fields of a new activity and clicks the login button. `started`
 * runs the main looper and takes the class names of the screens the application has started.
 * Because `started` takes those intents off the queue, each later call sees only newer starts. The
 * tests cover refused form input, a successful login that also resumes on a new screen, a wrong
 * password, and progress dialogs shown twice but closed by one hide.
 */
package com.evvenor.prodality.vemos.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.evvenor.prodality.vemos.R;
import com.evvenor.prodality.vemos.ui.dayhistory.DayHistoryFragment;
import com.evvenor.prodality.vemos.ui.dayhistory.DayHistoryTest;
import com.evvenor.prodality.vemos.ui.home.HomeActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Logging in from the form, with the stand-in backend's data file account. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Builds a new activity on each call, so several calls in one test each use their own screen.
     * The looper is not idled here, so results that arrive later are seen only after `started` or
     * an explicit idle.
     */
    private LoginActivity login(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    /** The screens started since the last call, once the main looper has run out of work. */
    static List<String> started() {
        // One idle runs only the work queued at that moment. Repeated passes let a task that posts
        // another task, such as a request followed by its response listener, run to the end. Work
        // that needs more than 20 passes would not be seen.
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        // `getNextStartedActivity` removes the intent it returns and gives null once the queue is
        // empty, which ends the loop.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void emptyOrMalformedEmailAndEmptyPasswordAreRefusedOnTheForm() {
        // A refused field is detected by the animation set on it, not by any error text.
        assertNotNull(login("", "door-pass-1").findViewById(R.id.email).getAnimation());
        // A password made only of a space is expected to count as empty.
        assertNotNull(login("door@example.com", " ").findViewById(R.id.password).getAnimation());
        // An address without an @ sign is expected to be refused as malformed.
        LoginActivity activity = login("door.example.com", "door-pass-1");
        assertNotNull(activity.findViewById(R.id.email).getAnimation());
        // One `started` call here takes the starts of all three activities, so none of the three
        // forms opened a screen.
        assertTrue(started().isEmpty());
        // No dialog at all means each refusal happened before any progress dialog or error alert.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void dataFileAccountReachesHomeAndResumes() {
        login("door@example.com", "door-pass-1");
        assertTrue(started().contains(HomeActivity.class.getName()));
        // Reopening the app with the signed-in user goes straight on.
        Robolectric.buildActivity(LoginActivity.class).setup();
        // The first `started` call already took the first Home start, so this Home start comes
        // from the new activity alone.
        assertTrue(started().contains(HomeActivity.class.getName()));
    }

    @Test
    public void wrongPasswordShowsTheError() {
        login("door@example.com", "wrong");
        assertTrue(started().isEmpty());
        // The alert shows the message text from the login response unchanged.
        assertEquals("The password is not correct.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aProgressShownTwiceClosesOnOneHideOnScreensAndTheirFragments() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Two shows with only one hide. The closing loop checks that this leaves no dialog open.
        activity.showProgress("");
        activity.showProgress("Authenticating...");
        activity.hideProgress();
        // The fragment needs a signed-in user before it can be shown.
        DayHistoryTest.signIn();
        DayHistoryFragment fragment = new DayHistoryFragment();
        DayHistoryTest.show(fragment);
        fragment.hideProgress(); // before any showProgress
        fragment.showProgress("");
        fragment.showProgress("Loading");
        fragment.hideProgress();
        // Checks every dialog shown during the test, by the activity or by the fragment.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
    }
}
