/*
 * Turns the core engine's result JSON string into a map that holds an action code, and possibly an
 * error or a populated DocumentReaderResults. Top-level status values are copied first. Then each
 * entry of ContainerList.List is routed by its result_type to a helper that pulls out one nested
 * object, copies the entry's page_idx (and for graphics its source type) into it, and passes it to
 * the matching result class's fromJson. Those helpers change the parsed JSON objects in place.
 * Text fields are gathered into one array across the loop and turned into the text result only
 * after the loop ends.
 */
package com.ralnevio.documentreader.api.parser;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.DocumentReader;
import com.ralnevio.documentreader.api.errors.DocumentReaderException;
import com.ralnevio.documentreader.api.results.DocumentReaderBarcodeResult;
import com.ralnevio.documentreader.api.results.DocumentReaderDocumentType;
import com.ralnevio.documentreader.api.results.DocumentReaderGraphicField;
import com.ralnevio.documentreader.api.results.DocumentReaderGraphicResult;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;
import com.ralnevio.documentreader.api.results.DocumentReaderTextResult;
import com.ralnevio.documentreader.api.results.ElementPosition;
import com.ralnevio.documentreader.api.results.ImageQualityGroup;
import com.ralnevio.documentreader.api.results.authenticity.DocumentReaderAuthenticityResult;
import com.ralnevio.documentreader.api.results.rfid.RFIDSessionData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DocReaderResultsJsonParser {
    /**
     * Key that the helpers copy from a container entry into its nested object, so each built
     * result records the page it came from.
     */
    static final String JSON_PAGE_INDEX = "page_idx";

    /**
     * Never throws for bad input. Empty input gives an error with action 1, and malformed JSON
     * gives an error with action 3. Valid JSON always gets an "action" entry, but
     * "docReaderResults" is added only when ContainerList.List exists.
     */
    public static Map<String, Object> parseCoreResults(String coreResultsJson) {
        Map<String, Object> map = new HashMap<>();
        if (coreResultsJson == null || coreResultsJson.isEmpty()) {
            map.put("error", new DocumentReaderException("No result"));
            map.put("action", 1);
            return map;
        }

        DocumentReaderResults results = new DocumentReaderResults();
        JSONObject json;
        try {
            json = new JSONObject(coreResultsJson);
        } catch (JSONException ex) {
            RegulaLog.d(ex);
            map.put("action", 3);
            map.put("error", new DocumentReaderException(ex));
            return map;
        }

        int proc = json.optInt("ProcessingFinished");
        RegulaLog.d("Process: Completed from JSON = " + proc);
        results.rawResult = coreResultsJson;
        results.processingFinishedStatus = proc;
        results.hologramTiltType = json.optInt("hologramTiltType", 0);
        results.chipPage = json.optInt("ChipPage");
        results.elapsedTime = json.optInt("elapsedTime");
        results.elapsedTimeRFID = json.optInt("elapsedTimeRFID");
        results.morePagesAvailable = json.optInt("morePagesAvailable");
        results.rfidResult = json.optInt("resultRfid");
        // Only resolutionType 1 means high resolution; a missing key reads as 0 and gives false.
        results.highResolution = json.optInt("resolutionType") == 1;

        int action = getDocReaderAction(json);
        map.put("action", action);

        JSONObject containerList = json.optJSONObject("ContainerList");
        // Without a container list the map holds just the action, and the results object built
        // above is dropped.
        if (containerList == null) return map;

        JSONArray listArray = containerList.optJSONArray("List");
        if (listArray == null) return map;

        JSONArray textFieldsArray = new JSONArray();
        // textFieldsArray is seeded from the whole list before the loop and extended by type 15
        // entries inside it, so it must be complete before it is converted after the loop.
        DocReaderTextFieldsParser.parseExtendedValues(listArray, textFieldsArray);
        RegulaLog.d("Process: Iterating Container List");
        for (int i = 0; i < listArray.length(); i++) {
            JSONObject element = listArray.optJSONObject(i);
            if (element == null || element.length() == 0) continue;
            DocReaderResultItem item = DocReaderResultItem.fromJson(element);
            if (item == null) continue;
            // Result types not listed here are skipped without logging.
            switch (item.resultType) {
                case 5:
                    DocumentReaderBarcodeResult bResult = parseBarcodes(element);
                    // The first type 5 entry's result, even a null one, becomes the barcode
                    // result, and later entries' fields are appended to it; for example, entries
                    // with 2 and 3 fields give one result with 5 fields.
                    if (results.barcodeResult == null) {
                        results.barcodeResult = bResult;
                    } else if (bResult != null) {
                        results.barcodeResult.fields.addAll(bResult.fields);
                    }
                    break;
                case 15:
                    DocReaderTextFieldsParser.parseOcrLexicalAnalyze(textFieldsArray, element);
                    break;
                case 6:
                case 19:
                    List<DocumentReaderGraphicField> graphicFields = parseGraphics(element);
                    if (graphicFields != null) {
                        // One graphic result is created lazily and shared by types 6, 19 and 103,
                        // so their fields end up in a single list in container order.
                        if (results.graphicResult == null)
                            results.graphicResult = new DocumentReaderGraphicResult();
                        results.graphicResult.fields.addAll(graphicFields);
                    }
                    break;
                case 9:
                    // A failed candidate parse adds null to documentType rather than skipping it.
                    results.documentType.add(parseOneCandidate(element));
                    break;
                case 20:
                    // The authenticity result is created as soon as a type 20 entry appears, so it
                    // can be non-null with no checks when parsing fails.
                    if (results.authenticityResult == null)
                        results.authenticityResult = new DocumentReaderAuthenticityResult();
                    DocumentReaderAuthenticityResult result = parseAuthenticityResults(element);
                    if (result != null) {
                        results.authenticityResult.checks.addAll(result.checks);
                    }
                    break;
                case 30:
                    // Image quality, the three positions and the RFID session data are single
                    // values, so a later entry of the same type replaces an earlier one.
                    results.imageQuality = parseImageQa(element);
                    break;
                case 103:
                    List<DocumentReaderGraphicField> rfidFields = parseGraphics(element);
                    if (rfidFields != null) {
                        if (results.graphicResult == null)
                            results.graphicResult = new DocumentReaderGraphicResult();
                        results.graphicResult.fields.addAll(rfidFields);
                    }
                    break;
                case 61:
                    results.mrzPosition = parseBounds(element, 61);
                    break;
                case 85:
                    results.documentPosition = parseBounds(element, 85);
                    break;
                case 62:
                    results.barcodePosition = parseBounds(element, 62);
                    break;
                case 104:
                    results.rfidSessionData = parseRfidSessionData(element);
                    break;
            }
        }
        DocumentReaderTextResult textResult = DocumentReaderTextResult.fromJson(DocReaderTextFieldsParser.getTextFieldsJSONObject(textFieldsArray));
        results.textResult = textResult;
        if (textResult != null) {
            textResult.sortByFieldType(false);
        }
        RegulaLog.d("Process: Container List iteration finished");
        map.put("docReaderResults", results);
        return map;
    }

    // Derives the reader action from the processing status and the reported light types
    static int getDocReaderAction(JSONObject json) {
        // A null input gives 0. Worked cases: lights [6, 128] with the UV torch enabled give 6;
        // proc 2 without those lights gives 1; proc 0 or 1 without them is returned unchanged.
        if (json == null) return 0;

        int proc = json.optInt("ProcessingFinished");
        JSONArray lights = json.optJSONArray("lightType");
        boolean hasUv = false;
        boolean hasVisual = false;
        if (lights != null) {
            for (int j = 0; j < lights.length(); j++) {
                int light = lights.optInt(j);
                if (light == 128) {
                    // Reads the shared DocumentReader instance's process params, so the result
                    // depends on global state and not only on the JSON; a later 128 with the torch
                    // off sets hasUv back to false.
                    hasUv = DocumentReader.Instance().processParams().uvTorchEnabled;
                } else if (light == 6) {
                    hasVisual = true;
                } else if (light == 67108870 && proc == 0) {
                    return 7;
                }
            }
        }
        if (hasUv && hasVisual) return 6;
        if (proc == 2) return 1;
        return proc;
    }

    /**
     * Malformed JSON is logged and gives null, the same as an empty string.
     */
    static DocumentReaderDocumentType parseOneCandidate(String container) {
        if (container == null || container.isEmpty()) return null;
        try {
            JSONObject json = new JSONObject(container);
            return parseOneCandidate(json);
        } catch (Exception ex) {
            RegulaLog.d(ex);
            return null;
        }
    }

    static DocumentReaderDocumentType parseOneCandidate(JSONObject container) {
        if (container == null) return null;
        try {
            JSONObject oneCandidate = container.optJSONObject("OneCandidate");
            // page_idx is copied only when absent and is written into the container's own nested
            // object; if OneCandidate is missing, fromJson receives null.
            if (oneCandidate != null && !oneCandidate.has(JSON_PAGE_INDEX)) {
                oneCandidate.put(JSON_PAGE_INDEX, container.optInt(JSON_PAGE_INDEX));
            }
            return DocumentReaderDocumentType.fromJson(oneCandidate);
        } catch (Exception ex) {
            RegulaLog.d(ex);
        }

        return null;
    }

    static List<DocumentReaderGraphicField> parseGraphics(JSONObject object) {
        // When a source type or page index is absent, each field is given the entry's result_type
        // and page_idx, so fields from a type 103 entry carry 103 as their source type.
        if (object == null || !object.has("DocGraphicsInfo")) return null;

        JSONObject graphics = object.optJSONObject("DocGraphicsInfo");
        if (graphics != null) {
            JSONArray fields = graphics.optJSONArray("pArrayFields");
            if (fields != null) {
                for (int i = 0; i < fields.length(); i++) {
                    JSONObject field = fields.optJSONObject(i);
                    if (field != null) {
                        try {
                            if (!field.has("sourceType")) field.put("sourceType", object.optInt("result_type"));
                            if (!field.has(JSON_PAGE_INDEX))
                                field.put(JSON_PAGE_INDEX, object.optInt(JSON_PAGE_INDEX));
                        } catch (JSONException e) {
                            RegulaLog.e(e);
                        }
                    }
                }
            }

            DocumentReaderGraphicResult graphicResult = DocumentReaderGraphicResult.fromJson(graphics);
            // Returns the field list of a freshly parsed result, which the caller appends to the
            // shared graphic result.
            if (graphicResult != null) return graphicResult.fields;
        }

        return null;
    }

    static DocumentReaderBarcodeResult parseBarcodes(JSONObject object) {
        if (object == null) return null;

        JSONObject docBarcodeJsonObject = object.optJSONObject("DocBarCodeInfo");
        // If DocBarCodeInfo is missing, null is passed to fromJson, which decides the result.
        if (docBarcodeJsonObject != null && !docBarcodeJsonObject.has(JSON_PAGE_INDEX)) {
            try {
                docBarcodeJsonObject.put(JSON_PAGE_INDEX, object.optInt(JSON_PAGE_INDEX));
            } catch (Exception ex) {
                RegulaLog.d(ex);
            }
        }

        return DocumentReaderBarcodeResult.fromJson(docBarcodeJsonObject);
    }

    static ImageQualityGroup parseImageQa(JSONObject object) {
        if (object == null) return null;

        JSONObject imageQuality = object.optJSONObject("ImageQualityCheckList");
        return ImageQualityGroup.fromJson(imageQuality);
    }

    static DocumentReaderAuthenticityResult parseAuthenticityResults(JSONObject object) {
        if (object == null) return null;

        JSONObject json = object.optJSONObject("AuthenticityCheckList");
        if (json != null && !json.has(JSON_PAGE_INDEX)) {
            try {
                json.put(JSON_PAGE_INDEX, object.optInt(JSON_PAGE_INDEX));
            } catch (JSONException e) {
                RegulaLog.e(e);
            }
        }
        return DocumentReaderAuthenticityResult.fromJson(json);
    }

    /**
     * Only element types 61, 62 and 85 map to a position key, and the main parser calls this only
     * with those three.
     */
    static ElementPosition parseBounds(JSONObject object, int elementType) {
        String name;
        switch (elementType) {
            case 62:
                name = "BarcodePosition";
                break;
            case 61:
                name = "MrzPosition";
                break;
            case 85:
                name = "DocumentPosition";
                break;
            default:
                name = "";
        }
        if (object == null || !object.has(name)) return null;

        try {
            JSONObject json = object.optJSONObject(name);
            // Unlike the other helpers, this overwrites page_idx even when the key already exists.
            // A non-object value makes json null, and the resulting exception is caught and gives
            // null.
            json.put(JSON_PAGE_INDEX, object.optInt(JSON_PAGE_INDEX));

            return ElementPosition.fromJson(json);
        } catch (Exception ex) {
            RegulaLog.d(ex);
        }

        return null;
    }

    static RFIDSessionData parseRfidSessionData(JSONObject object) {
        try {
            // getJSONObject throws at any missing level, and a null object also throws; either is
            // caught, logged and gives null.
            JSONObject data = object.getJSONObject("TDocBinaryInfo")
                    .getJSONObject("RFID_BINARY_DATA")
                    .getJSONObject("RFID_Session_Data");
            String key = "RFID_Session_Data_Status";
            // The status object sits beside the session data in the JSON, so it is copied into the
            // session data under the same key before fromJson reads both.
            data.put(key, object.getJSONObject("TDocBinaryInfo")
                    .getJSONObject("RFID_BINARY_DATA")
                    .getJSONObject(key));

            return RFIDSessionData.fromJson(data);
        } catch (Exception ex) {
            RegulaLog.d(ex);
        }
        return null;
    }
}
