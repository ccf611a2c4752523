/*
 * Checks the app's cold start. AppStart.launch brings up the manifest's launcher activity, and the
 * test asserts three things: the Application object is VemosIDScan, the launcher is
 * FirstTimeAppOpenActivity, and its login and try-ID buttons are on screen.
 */
package com.evvenor.prodality.vemos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.evvenor.prodality.vemos.library.VemosIDScan;
import com.evvenor.prodality.vemos.ui.login.FirstTimeAppOpenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void manifestStartsTheApplicationAndTheLauncherShowsLoginAndTryId() throws Exception {
        Activity launcher = AppStart.launch();
        assertTrue(RuntimeEnvironment.getApplication() instanceof VemosIDScan);
        assertEquals(FirstTimeAppOpenActivity.class, launcher.getClass());
        // isShown is true only when the button and every ancestor are visible and attached, so a
        // hidden parent layout would fail this.
        assertTrue(((TextView) launcher.findViewById(R.id.button_login)).isShown());
        assertTrue(((TextView) launcher.findViewById(R.id.button_try_id)).isShown());
    }
}
