/*
 * Follows the launcher's Try ID button into the demo screen and then the demo home. It checks the
 * welcome title, the demo banner with five remaining scans, the hidden menu icon, and that the
 * banner's login link turns demo mode off. next() chains the steps: the intent each screen started
 * is checked for the expected class and built into the following activity.
 */
package com.evvenor.prodality.vemos.ui.idscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.settings.AppSettings;

import com.evvenor.prodality.vemos.AppStart;
import com.evvenor.prodality.vemos.R;
import com.evvenor.prodality.vemos.ui.home.HomeActivity;
import com.evvenor.prodality.vemos.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Try ID from the launcher: the demo screen, then the demo home with its scan count. */
@RunWith(RobolectricTestRunner.class)
public class IDScanDemoActivityTest {

    /**
     * Fails when the recorded intent targets another class; otherwise runs the new activity
     * through setup() with that intent.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void tryIdLeadsToTheDemoHomeAndItsLoginClearsTheDemo() throws Exception {
        Activity launcher = AppStart.launch();
        launcher.findViewById(R.id.button_try_id).performClick();
        IDScanDemoActivity demo = next(launcher, IDScanDemoActivity.class);
        assertEquals(demo.getString(R.string.txt_welcome), ((TextView) demo.findViewById(R.id.id_title)).getText().toString());

        demo.findViewById(R.id.button_start_scan).performClick();
        HomeActivity home = next(demo, HomeActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.id_demo_banner_view).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.menu_icon).getVisibility());
        TextView count = home.findViewById(R.id.id_demo_scan_count);
        // A fresh demo starts at five scans; IdScanFragmentTest shows one admit lowering this
        // count to four.
        assertEquals("5 Demo scans remaining -", count.getText().toString());

        home.findViewById(R.id.id_demo_scan_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Going to the login screen from the demo banner also clears demo mode in AppSettings.
        assertFalse(AppSettings.DateFormatter.isDemoMode());
    }
}
