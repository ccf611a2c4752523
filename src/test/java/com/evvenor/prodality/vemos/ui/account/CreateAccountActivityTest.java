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

import java.time.Duration;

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
        return Robolectric.buildActivity(CreateAccountActivity.class, intent).setup().get();
    }

    private static void type(CreateAccountActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void run() {
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static boolean marked(CreateAccountActivity a, int label) {
        return ((TextView) a.findViewById(label)).getCurrentTextColor() == ContextCompat.getColor(a, R.color.color_red);
    }

    @Test
    public void invalidFieldsAreMarkedAndNothingIsSent() {
        CreateAccountActivity a = open(null);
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

    @Test
    public void signUpShowsTheConfirmationThenTheEmailUpdate() {
        CreateAccountActivity a = open(null);
        type(a, R.id.first_name, "Jane");
        type(a, R.id.last_name, "Doe");
        type(a, R.id.mobile, "5551234567");
        type(a, R.id.email, "jane@example.com");
        type(a, R.id.venue_name, "Example Lounge");
        type(a, R.id.zip_code, "94110");
        a.findViewById(R.id.btn_sign_up).performClick();
        run();
        assertTrue(a.findViewById(R.id.account_mail_id).isShown());
        assertEquals("jane@example.com", ((TextView) a.findViewById(R.id.account_mail_id)).getText().toString());

        a.findViewById(R.id.account_troubleshoot_link).performClick();
        run();
        assertTrue(a.findViewById(R.id.account_troubleshoot_mail).isShown());
        type(a, R.id.account_troubleshoot_mail, "jane.doe@example.com");
        a.findViewById(R.id.account_update_email_btn).performClick();
        run();
        assertTrue(!a.findViewById(R.id.account_troubleshoot_mail).isShown());
        assertEquals("jane.doe@example.com", ((TextView) a.findViewById(R.id.account_mail_id)).getText().toString());
    }

    @Test
    public void cancelGoesWhereItsExtraSays() {
        CreateAccountActivity fromScan = open(new Intent().putExtra("pre_show_signup", "from_id_scan"));
        fromScan.findViewById(R.id.btn_cancel).performClick();
        assertTrue(fromScan.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        open(null).findViewById(R.id.btn_cancel).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
