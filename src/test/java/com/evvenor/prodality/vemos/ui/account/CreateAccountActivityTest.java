/*
 * Drives the sign-up screen through its form. Invalid input must mark the matching labels red and
 * show the error line, with no dialog opened. A valid sign-up must store the account in
 * accountRequests and show the confirmation with the entered email. An email update must change
 * that same document. Cancel must either just finish or go to the login screen, depending on the
 * pre_show_signup extra.
 */
package com.evvenor.prodality.vemos.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evvenor.prodality.vemos.R;
import com.evvenor.prodality.vemos.ui.login.LoginActivity;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The sign-up form, its confirmation, the email update and Cancel. */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountActivityTest {

    private CreateAccountActivity open(Intent intent) {
        // setup() runs create, start and resume, so the views are ready for typing. A null intent
        // leaves the activity with a default intent that has no extras.
        return Robolectric.buildActivity(CreateAccountActivity.class, intent).setup().get();
    }

    private static void type(CreateAccountActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void run() {
        // Advances the main looper's clock 20 times by 50 ms, one second in all, so posted and
        // delayed callbacks get to run.
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static boolean marked(CreateAccountActivity a, int label) {
        // A label counts as marked only when its text colour equals the color_red resource. The
        // default or any other colour counts as unmarked.
        return ((TextView) a.findViewById(label)).getCurrentTextColor() == ContextCompat.getColor(a, R.color.color_red);
    }

    @Test
    public void invalidFieldsAreMarkedAndNothingIsSent() {
        CreateAccountActivity a = open(null);
        // The first name stays empty, the mobile holds letters, the email has no domain and the
        // zip has four digits. Exactly those four labels must turn red, while the last name and
        // venue stay plain.
        type(a, R.id.last_name, "Doe");
        type(a, R.id.mobile, "12ab");
        type(a, R.id.email, "jane@");
        type(a, R.id.venue_name, "Example Lounge");
        type(a, R.id.zip_code, "1234");
        a.findViewById(R.id.btn_sign_up).performClick();
        assertTrue(marked(a, R.id.label_first_name) && marked(a, R.id.label_mobile)
                && marked(a, R.id.label_email) && marked(a, R.id.label_zip));
        assertTrue(!marked(a, R.id.label_last_name) && !marked(a, R.id.label_venue));
        assertEquals(View.VISIBLE, a.findViewById(R.id.error_msg).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** The accounts the backend holds; the app keeps the id of the one it signed up. */
    private static List<DocumentSnapshot> accounts(CreateAccountActivity a) throws Exception {
        // Task.getResult throws on an unfinished task, so this relies on the read having completed
        // by the time it is called.
        List<DocumentSnapshot> accounts = FirebaseFirestore.getInstance().collection("accountRequests").get().getResult().getDocuments();
        // accountId is private, so it is read by reflection, and it must match the first stored
        // document's id.
        Field kept = CreateAccountActivity.class.getDeclaredField("accountId");
        kept.setAccessible(true);
        assertEquals(accounts.get(0).getId(), kept.get(a));
        return accounts;
    }

    @Test
    public void signUpShowsTheConfirmationThenTheEmailUpdate() throws Exception {
        CreateAccountActivity a = open(null);
        type(a, R.id.first_name, "Jane");
        type(a, R.id.last_name, "Doe");
        type(a, R.id.mobile, "5551234567");
        type(a, R.id.email, "jane@example.com");
        type(a, R.id.venue_name, "Example Lounge");
        type(a, R.id.zip_code, "94110");
        a.findViewById(R.id.btn_sign_up).performClick();
        // Gives the sign-up request time to answer before the confirmation view is checked.
        run();
        assertTrue(a.findViewById(R.id.account_mail_id).isShown());
        assertEquals("jane@example.com", ((TextView) a.findViewById(R.id.account_mail_id)).getText().toString());
        DocumentSnapshot account = accounts(a).get(0);
        assertEquals(List.of("Jane", "Doe", "5551234567", "jane@example.com", "Example Lounge", "94110"),
                List.of(account.get("firstName"), account.get("lastName"), account.get("mobile"),
                        account.get("email"), account.get("venueName"), account.get("zipCode")));

        // The troubleshoot link reveals the field for a corrected email.
        a.findViewById(R.id.account_troubleshoot_link).performClick();
        run();
        assertTrue(a.findViewById(R.id.account_troubleshoot_mail).isShown());
        type(a, R.id.account_troubleshoot_mail, "jane.doe@example.com");
        a.findViewById(R.id.account_update_email_btn).performClick();
        run();
        assertTrue(!a.findViewById(R.id.account_troubleshoot_mail).isShown());
        assertEquals("jane.doe@example.com", ((TextView) a.findViewById(R.id.account_mail_id)).getText().toString());
        List<DocumentSnapshot> updated = accounts(a);
        assertEquals(List.of(account.getId(), "jane.doe@example.com", "Jane"),
                List.of(updated.get(0).getId(), updated.get(0).get("email"), updated.get(0).get("firstName")));
        // A single document after the update shows the email was changed in place rather than a
        // second account being added.
        assertEquals(1, updated.size());
    }

    @Test
    public void cancelGoesWhereItsExtraSays() {
        // With pre_show_signup set to from_id_scan, Cancel finishes the screen and starts no other
        // activity.
        CreateAccountActivity fromScan = open(new Intent().putExtra("pre_show_signup", "from_id_scan"));
        fromScan.findViewById(R.id.btn_cancel).performClick();
        assertTrue(fromScan.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Without the extra, Cancel opens the login screen instead.
        open(null).findViewById(R.id.btn_cancel).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
