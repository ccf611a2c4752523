package com.ralnevio.documentreader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.ralnevio.documentreader.api.errors.DocumentReaderException;
import com.ralnevio.documentreader.api.parser.DocReaderResultsJsonParser;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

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
        final Object[] outcome = new Object[2];
        DocumentReader.Instance().initializeReader(context, licence, (ready, error) -> {
            outcome[0] = ready;
            outcome[1] = error;
        });
        for (int i = 0; i < 500 && outcome[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(false, outcome[0]);
        assertEquals(101, ((DocumentReaderException) outcome[1]).getErrorCode());
        assertNotNull(((DocumentReaderException) outcome[1]).getLocalizedMessage());
        assertFalse(DocumentReader.Instance().getDocumentReaderIsReady());
    }

    @Test
    public void coreReplyGivesTheTextFieldsTheAppReads() throws Exception {
        String json = new String(getClass().getResourceAsStream("/docreader/guest-scan.json").readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> parsed = DocReaderResultsJsonParser.parseCoreResults(json);
        assertEquals(1, parsed.get("action"));
        DocumentReaderResults results = (DocumentReaderResults) parsed.get("docReaderResults");
        assertEquals("D1234567", results.getTextFieldValueByType(2));
        assertEquals("03/07/2030", results.getTextFieldValueByType(3));
        assertEquals("03/07/1990", results.getTextFieldValueByType(5));
        assertEquals("JANE MARIE", results.getTextFieldValueByType(9));
        assertEquals("DOE", results.getTextFieldValueByType(8));
        assertEquals("F", results.getTextFieldValueByType(12));
        assertEquals("123 MAIN ST, SPRINGFIELD, IL 62701", results.getTextFieldValueByType(17));
        assertEquals(1, results.getTextFieldStatusByType(2));
    }
}
