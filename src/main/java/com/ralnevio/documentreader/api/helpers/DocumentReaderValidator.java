package com.ralnevio.documentreader.api.helpers;

import android.content.Context;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.DocumentReader;
import com.ralnevio.documentreader.api.completions.IDocumentReaderCompletion;
import com.ralnevio.documentreader.api.errors.DocumentReaderException;

/**
 * Checks the input of the reader's public calls. A failed check is reported to the completion as
 * action 3 (error), or only logged when there is no completion, and the call goes no further.
 */
public final class DocumentReaderValidator {

    public static boolean performActivityStartInputCheck(Context context, IDocumentReaderCompletion completion, boolean isRunning) {
        return performActivityStartInputCheck(context, completion, isRunning, false);
    }

    public static boolean performActivityStartInputCheck(Context context, IDocumentReaderCompletion completion, boolean isRunning, boolean isRfid) {
        if (completion == null) {
            RegulaLog.d("Completion is null, ignore");
            return false;
        }
        if (context == null) {
            completion.onCompleted(3, null, new DocumentReaderException(2, "Context cannot be null"));
            return false;
        }
        if (isRunning) {
            completion.onCompleted(3, null, new DocumentReaderException(2, (isRfid ? "RFID reader" : "Scanner") + " is already running"));
            return false;
        }
        return true;
    }

    public static boolean performProcessingInputCheck(IDocumentReaderCompletion completion, Object input) {
        return performProcessingInputCheck(completion, input, false);
    }

    public static boolean performProcessingInputCheck(IDocumentReaderCompletion completion, Object input, boolean isRfid) {
        if (completion == null) {
            RegulaLog.d("Completion is null, ignore");
            return false;
        }
        if (input == null) {
            completion.onCompleted(3, null, new DocumentReaderException(2, isRfid ? "Tag passed in is null" : "Frame passed in is null"));
            return false;
        }
        return true;
    }

    /**
     * The scenario in the process params must be set and, once the core has reported its
     * scenarios, be one of them. A failure is reported as action 3.
     */
    public static boolean performScenarioCheck(IDocumentReaderCompletion completion) {
        String scenario = DocumentReader.Instance().processParams().getScenario();
        if (scenario == null || scenario.isEmpty()
                || !DocumentReader.Instance().availableScenarios.isEmpty() && DocumentReader.Instance().getScenario(scenario) == null) {
            if (completion != null) {
                completion.onCompleted(3, null, new DocumentReaderException(1, "Unknown scenario: " + scenario));
            }
            return false;
        }
        return true;
    }
}
