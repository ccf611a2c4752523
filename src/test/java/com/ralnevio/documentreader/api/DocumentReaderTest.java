/*
 * Reads the licence bytes from the `R.raw.regula` resource and passes them to `initializeReader`.
 * It waits on the callback, then checks that the reader reports not ready with error code 101 and
 * a message, and that it stays not ready afterward.
 */
package com.ralnevio.documentreader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.ralnevio.documentreader.api.errors.DocumentReaderException;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DocumentReaderTest {

    @Test
    public void shippedLicenceIsRefusedAndReaderStaysNotReady() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        InputStream in = context.getResources().openRawResource(R.raw.regula);
        byte[] licence = new byte[in.available()];
        in.read(licence);
        // A one-element array holder lets the lambda store its results. `outcome[0]` stays null
        // until the callback runs.
        final Object[] outcome = new Object[2];
        DocumentReader.Instance().initializeReader(context, licence, (ready, error) -> {
            outcome[0] = ready;
            outcome[1] = error;
        });
        // Sleeps and idles the main looper, at most 500 rounds of 10 ms (about 5 seconds), until
        // the callback has set `outcome[0]`.
        for (int i = 0; i < 500 && outcome[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(false, outcome[0]);
        assertEquals(101, ((DocumentReaderException) outcome[1]).getErrorCode());
        assertNotNull(((DocumentReaderException) outcome[1]).getLocalizedMessage());
        assertFalse(DocumentReader.Instance().getDocumentReaderIsReady());
    }
}
