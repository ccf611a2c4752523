package com.ralnevio.documentreader.api.results;

import android.graphics.Bitmap;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.parser.DocReaderStatusVerifier;
import com.ralnevio.documentreader.api.results.authenticity.DocumentReaderAuthenticityResult;
import com.ralnevio.documentreader.api.results.rfid.AccessControlProcedureType;
import com.ralnevio.documentreader.api.results.rfid.Application;
import com.ralnevio.documentreader.api.results.rfid.CertificateChain;
import com.ralnevio.documentreader.api.results.rfid.File;
import com.ralnevio.documentreader.api.results.rfid.RFIDSessionData;
import com.ralnevio.documentreader.api.results.rfid.SecurityObject;
import com.ralnevio.documentreader.api.results.rfid.SignerInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result class that contains all of what we've recognized (after any recognizing process)
 * including status of the notification
 */
@SuppressWarnings({"WeakerAccess", "unused", "FieldCanBeLocal"})
public class DocumentReaderResults implements Cloneable {

    //region Fields
    private static final Object mutex = new Object();
    public int chipPage = 1;
    public int hologramTiltType = 0;
    public int processingFinishedStatus = 0;
    public DocumentReaderGraphicResult graphicResult = null;
    public DocumentReaderTextResult textResult = null;
    public ElementPosition documentPosition = null;
    public ElementPosition barcodePosition = null;
    public ElementPosition mrzPosition = null;
    public ImageQualityGroup imageQuality = null;
    public List<DocumentReaderDocumentType> documentType = new ArrayList<>();
    public String rawResult = null;
    public RFIDSessionData rfidSessionData;
    public DocumentReaderNotification documentReaderNotification = null;
    public DocumentReaderAuthenticityResult authenticityResult;
    public DocumentReaderBarcodeResult barcodeResult;
    public int rfidResult = 1;
    public int morePagesAvailable = -1;
    /** Id of the processing video recorded with these results, if any. */
    public String videoCaptureSessionId;

    /**
     * Flag applied to signalize that image of processed document was captured in high resolution
     */
    public boolean highResolution;
    /**
     * Elapsed time for document processing.
     */
    public int elapsedTime = 0;
    /**
     * Elapsed time for NFC processing.
     */
    public int elapsedTimeRFID = 0;
    //endregion

    //region public methods
    /**
     * Method to remove all resources (strings, images, data etc...).
     * Use for scope objects.
     */
    public void clear() {

        // Lists are emptied in place and never set to null, so every part that was non-null stays
        // non-null but empty afterwards. documentType, the positions, the authenticity and barcode
        // results and rawResult are left untouched.
        if (graphicResult != null) {
            if (graphicResult.fields != null) {
                graphicResult.fields.clear();
            }
        }
        if (textResult != null) {
            if (textResult.fields != null)
                textResult.fields.clear();
        }
        if (imageQuality != null
                && imageQuality.imageQualityList != null)
            imageQuality.imageQualityList.clear();

        // Each RFID object's own lists are emptied before the list that holds it, so those objects
        // lose their contents even where another reference to them is still held.
        if (rfidSessionData != null) {
            if (rfidSessionData.accessControls != null) {
                for (AccessControlProcedureType acl : rfidSessionData.accessControls) {
                    if (acl.notifications != null)
                        acl.notifications.clear();
                }
                rfidSessionData.accessControls.clear();
            }
            if (rfidSessionData.applications != null) {
                for (Application app : rfidSessionData.applications) {
                    if (app.files != null) {
                        for (File file : app.files) {
                            if (file.docFieldsGraphics != null)
                                file.docFieldsGraphics.clear();
                            if (file.docFieldsOriginals != null)
                                file.docFieldsOriginals.clear();
                            if (file.docFieldsText != null)
                                file.docFieldsText.clear();
                            if (file.notifications != null)
                                file.notifications.clear();
                        }
                        app.files.clear();
                    }
                }
                rfidSessionData.applications.clear();
            }
            if (rfidSessionData.securityObjects != null) {
                for (SecurityObject obj : rfidSessionData.securityObjects) {
                    if (obj.notifications != null)
                        obj.notifications.clear();

                    if (obj.signerInfos != null) {
                        for (SignerInfo signer : obj.signerInfos) {
                            if (signer.issuer != null
                                    && signer.issuer.attributes != null)
                                signer.issuer.attributes.clear();

                            if (signer.signedAttributes != null)
                                signer.signedAttributes.clear();

                            if (signer.certificateChain != null) {
                                for (CertificateChain chain : signer.certificateChain) {
                                    if (chain.extensions != null)
                                        chain.extensions.clear();

                                    if (chain.issuer != null
                                            && chain.issuer.attributes != null)
                                        chain.issuer.attributes.clear();

                                    if (chain.notifications != null)
                                        chain.notifications.clear();

                                    if (chain.subject != null
                                            && chain.subject.attributes != null)
                                        chain.subject.attributes.clear();
                                }
                                signer.certificateChain.clear();
                            }

                            if (signer.notifications != null)
                                signer.notifications.clear();
                        }
                        obj.signerInfos.clear();
                    }
                }
                rfidSessionData.securityObjects.clear();
            }
        }

    }

    /**
     * Default clone implementation.
     *
     * @see Object#clone()
     * @see Cloneable
     */
    @Override
    public Object clone() {
        try {
            // Object.clone copies only the field references. The clone shares every list and
            // result object with this instance, so clear() on either one empties both.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen while the class implements Cloneable, but callers would get null
            // if it did.
            RegulaLog.d(e);
            return null;
        }
    }

    /**
     * Util method that returns overall result as a tri-state value
     * depending on the results of processing each of the fields (the most severe consequence)
     */
    public int getOverallResult() {
        // Starts at 2, so a result with no text, authenticity or RFID status stays 2. Each part
        // that is present is folded in through verifyResultStatus together with the value so far,
        // in the order text, authenticity, RFID.
        int result = 2;
        if (textResult != null)
            result = DocReaderStatusVerifier.verifyResultStatus(textResult.status, 2);
        if (authenticityResult != null)
            result = DocReaderStatusVerifier.verifyResultStatus(authenticityResult.getStatus(), result);
        if (rfidSessionData != null
                && rfidSessionData.sessionDataStatus != null)
            result = DocReaderStatusVerifier.verifyResultStatus(rfidSessionData.sessionDataStatus.overallStatus, result);

        return result;
    }

    /**
     * Method to get quality result as a tri-state value depending on the results in list with image qualities
     * (the most severe consequence)
     *
     * @param type       - result check type
     * @param sourceType - feature type, or -1 for any
     */
    public int getQualityResult(int type, int sourceType) {
        // Entries of other types are ignored. If no entry has this type, 2 is returned.
        int status = 2;
        // The lock is static, so every instance shares it and these lookups run one at a time
        // across all results.
        synchronized (mutex) {
            if (imageQuality != null
                    && imageQuality.imageQualityList != null) {
                for (ImageQuality e : imageQuality.imageQualityList) {
                    if (e.type == type) {
                        // Any-source mode: a 0 ends the search at once, a 1 replaces 2, and any
                        // other value leaves the status unchanged. Example: results 2, 1, 2 give
                        // 1; results 1, 0 give 0.
                        if (sourceType == -1) {
                            if (e.result == 0) {
                                status = 0;
                                break;
                            }
                            if (e.result == 1)
                                status = e.result;
                        } else if (e.featureType == sourceType) {
                            status = e.result;
                            break;
                        }
                    }
                }
            }
        }
        return status;
    }

    /**
     * Overloaded method to get quality result as a tri-state value depending on the results in list with image qualities
     * (the most severe consequence)
     *
     * @param type - result check type
     */
    public int getQualityResult(int type) {
        return getQualityResult(type, -1);
    }

    /**
     * Returns graphical data for the requested field and specified light source
     *
     * @param eFieldType - field id (eVisualFieldType.java)
     * @param sourceType - source type, or -1 for any
     * @param pageIndex  - page index, or -1 for any
     * @param light      - light type, or 0 for any
     * @return DocumentReaderGraphicField with graphical data
     */
    public DocumentReaderGraphicField getGraphicFieldByType(int eFieldType,
                                                            int sourceType,
                                                            int pageIndex,
                                                            int light) {
        synchronized (mutex) {
            if (graphicResult != null) {
                // Candidates keep the order of graphicResult.fields, so the first one that
                // survives all filters is returned.
                ArrayList<DocumentReaderGraphicField> allFields = new ArrayList<>();
                for (DocumentReaderGraphicField field : graphicResult.fields) {
                    if (field.fieldType == eFieldType && (pageIndex == -1 || field.pageIndex == pageIndex)) {
                        allFields.add(field);
                    }
                }

                //filter by source type if it is set (!= -1)
                if (sourceType != -1)
                    for (int i = 0; i < allFields.size(); ) {
                        // The index advances only when the element is kept, because remove(i)
                        // shifts the next element into slot i.
                        if (allFields.get(i).sourceType != sourceType)
                            allFields.remove(i);
                        else
                            i++;
                    }

                //filter by light if it is set (!= 0)
                if (light != 0)
                    for (int i = 0; i < allFields.size(); ) {
                        // Same in-place removal for light. A field must pass both the source
                        // filter and the light filter.
                        if (allFields.get(i).light != light)
                            allFields.remove(i);
                        else
                            i++;
                    }

                // Null when nothing matches or when graphicResult is null.
                if (allFields.size() > 0)
                    return allFields.get(0);
            }
        }

        return null;
    }

    /**
     * Overloaded method to get graphical data for the requested field and specified source
     *
     * @param eFieldType - field id (eVisualFieldType.java)
     * @param sourceType - source type, or -1 for any
     * @return DocumentReaderGraphicField with graphical data
     */
    public DocumentReaderGraphicField getGraphicFieldByType(int eFieldType,
                                                            int sourceType) {
        // pageIndex -1 matches any page, and the three-argument overload then adds light 0, which
        // matches any light.
        return getGraphicFieldByType(eFieldType, sourceType, -1);
    }

    /**
     * Overloaded method to get graphical data for the requested field and specified source
     *
     * @param eFieldType - field id (eVisualFieldType.java)
     * @param sourceType - source type, or -1 for any
     * @param pageIndex  - page index
     * @return DocumentReaderGraphicField with graphical data
     */
    public DocumentReaderGraphicField getGraphicFieldByType(int eFieldType,
                                                            int sourceType,
                                                            int pageIndex) {
        return getGraphicFieldByType(eFieldType, sourceType, pageIndex, 0);
    }

    /**
     * Overloaded method to get graphical data image for the requested field and specified light source
     *
     * @param eFieldType - field id (eVisualFieldType.java)
     * @param sourceType - source type, or -1 for any
     * @param pageIndex  - page index
     * @param light      - light type, or 0 for any
     * @return Bitmap with graphical data
     */
    public Bitmap getGraphicFieldImageByType(int eFieldType,
                                             int sourceType,
                                             int pageIndex,
                                             int light) {
        // The graphic field is used through its image container type. The bitmap is null when no
        // field matches.
        DocumentReaderImageContainer container = getGraphicFieldByType(eFieldType, sourceType, pageIndex, light);
        if (container != null)
            return container.getBitmap();

        return null;
    }

    /**
     * Overloaded method to get graphical data image for the requested field and specified source
     *
     * @param eFieldType - field id (eVisualFieldType.java)
     * @param sourceType - source type, or -1 for any
     * @param pageIndex  - page index
     * @return Bitmap with graphical data
     */
    public Bitmap getGraphicFieldImageByType(int eFieldType,
                                             int sourceType,
                                             int pageIndex) {
        return getGraphicFieldImageByType(eFieldType, sourceType, pageIndex, 0);
    }

    /**
     * Overloaded method to get graphical data image for the requested field and specified source
     *
     * @param eFieldType - field id (eVisualFieldType.java)
     * @param sourceType - source type, or -1 for any
     * @return Bitmap with graphical data
     */
    public Bitmap getGraphicFieldImageByType(int eFieldType,
                                             int sourceType) {
        return getGraphicFieldImageByType(eFieldType, sourceType, -1);
    }

    /**
     * Overloaded method to get graphical data image for the requested field
     *
     * @param eFieldType - field id (eVisualFieldType.java)
     * @return Bitmap with graphical data
     */
    public Bitmap getGraphicFieldImageByType(int eFieldType) {
        return getGraphicFieldImageByType(eFieldType, -1);
    }

    /**
     * To get text field for the requested field type and language
     *
     * @param eFieldType - field id (eVisualFieldType.java)
     * @param lcid       - language code (LCID.java)
     * @return DocumentReaderTextField object
     */
    public DocumentReaderTextField getTextFieldByType(int eFieldType, int lcid) {
        // Takes no lock, unlike the status and value lookups. When no field has this lcid, a field
        // of the same type with another lcid is returned.
        return findByTypeAndLcid(eFieldType, lcid);
    }

    /**
     * Overloaded method to get text field for the requested field type
     *
     * @param eFieldType - field id (eVisualFieldType.java)
     * @return DocumentReaderTextField object
     */
    public DocumentReaderTextField getTextFieldByType(int eFieldType) {
        // lcid 0 first looks for a field with lcid 0 and otherwise takes the first field of the
        // type.
        return getTextFieldByType(eFieldType, 0);
    }

    /**
     * To get field status (fields comparison result)
     *
     * @param eFieldType - field id (eVisualFieldType.java)
     * @param lcid       - language code (LCID.java)
     * @return fields comparison status
     */
    public int getTextFieldStatusByType(int eFieldType, int lcid) {
        synchronized (mutex) {
            if (textResult != null) {
                DocumentReaderTextField textField = findByTypeAndLcid(eFieldType, lcid);
                if (textField != null)
                    return textField.status;
            }
            // 2 when there is no text result or no field of this type.
            return 2;
        }
    }

    /**
     * Overloaded method to get field status (fields comparison result)
     *
     * @param eFieldType - field id (eVisualFieldType.java)
     * @return fields comparison status
     */
    public int getTextFieldStatusByType(int eFieldType) {
        return getTextFieldStatusByType(eFieldType, 0);
    }

    /**
     * Returns field's value according to the given parameters
     *
     * @param eFieldType - field id (eVisualFieldType.java)
     * @param lcid       - language code (LCID.java)
     * @param sourceType - source type, or -1 for the default priority
     * @param isOriginal - flag to return original or formatted string
     * @return String object with text
     */
    public String getTextFieldValueByType(int eFieldType, int lcid, int sourceType, boolean isOriginal) {
        synchronized (mutex) {
            if (textResult != null) {
                DocumentReaderTextField textField = findByTypeAndLcid(eFieldType, lcid);
                if (textField != null) {
                    // sourceType -1 picks by the fixed priority in findBySource, not by the one in
                    // DocumentReaderTextField.value().
                    DocumentReaderValue value = findBySource(textField, sourceType);
                    // isOriginal selects originalValue; otherwise the formatted value is returned.
                    if (value != null)
                        return isOriginal ? value.originalValue : value.value;
                }
            }
            // Null also when the field has no value from the requested source.
            return null;
        }
    }

    /**
     * Overloaded method to returns field's value according to the given parameters
     *
     * @param eFieldType - field id (eVisualFieldType.java)
     * @param lcid       - language code (LCID.java)
     * @param sourceType - source type, or -1 for the default priority
     * @return String object with text
     */
    public String getTextFieldValueByType(int eFieldType, int lcid, int sourceType) {
        return getTextFieldValueByType(eFieldType, lcid, sourceType, false);
    }

    /**
     * Overloaded method to returns field's value according to the given parameters
     *
     * @param eFieldType - field id (eVisualFieldType.java)
     * @param lcid       - language code (LCID.java)
     * @return String object with text
     */
    public String getTextFieldValueByType(int eFieldType, int lcid) {
        return getTextFieldValueByType(eFieldType, lcid, -1);
    }

    /**
     * Overloaded method to returns field's value according to the given parameters
     *
     * @param eFieldType - field id (eVisualFieldType.java)
     * @return String object with text
     */
    public String getTextFieldValueByType(int eFieldType) {
        return getTextFieldValueByType(eFieldType, 0);
    }

    /**
     * Returns field's value according to the given parameters
     *
     * @param eFieldType - field id (eVisualFieldType.java)
     * @param sourceType - source type
     * @param isOriginal - flag to return original or formatted string
     * @return String object with text
     */
    public String getTextFieldValueByTypeAndSource(int eFieldType, int sourceType, boolean isOriginal) {
        // Always uses lcid 0, which falls back to the first field of the type when none has lcid
        // 0.
        return getTextFieldValueByType(eFieldType, 0, sourceType, isOriginal);
    }

    /**
     * Overloaded method to Returns field's value according to the given parameters
     *
     * @param eFieldType - field id (eVisualFieldType.java)
     * @param sourceType - source type
     * @return String object with text
     */
    public String getTextFieldValueByTypeAndSource(int eFieldType, int sourceType) {
        return getTextFieldValueByType(eFieldType, 0, sourceType, false);
    }

    /**
     * Serialize object to JSON string
     *
     * @return JSON string of the object
     */
    public String toJson() {
        try {
            JSONObject ret = new JSONObject();
            ret.put("ChipPage", chipPage);
            // OverallResult is computed at serialization time, and fromJson does not read it back.
            ret.put("OverallResult", getOverallResult());
            ret.put("ProcessingFinished", processingFinishedStatus);
            ret.put("MorePagesAvailable", morePagesAvailable);
            ret.put("RfidResult", rfidResult);
            ret.put("HighResolution", highResolution);
            ret.put("elapsedTime", elapsedTime);
            ret.put("elapsedTimeRFID", elapsedTimeRFID);

            // Each part's own toJson string is parsed back into a JSONObject so it nests as an
            // object, not as an escaped string. A part whose toJson returns null is left out as a
            // key.
            if (graphicResult != null) {
                String s = graphicResult.toJson();
                if (s != null) {
                    ret.put("GraphicResult", new JSONObject(s));
                }
            }
            if (textResult != null) {
                String s = textResult.toJson();
                if (s != null) {
                    ret.put("TextResult", new JSONObject(s));
                }
            }
            if (documentPosition != null) {
                String s = documentPosition.toJson();
                if (s != null) {
                    ret.put("DocumentPosition", new JSONObject(s));
                }
            }
            if (barcodePosition != null) {
                String s = barcodePosition.toJson();
                if (s != null) {
                    ret.put("BarcodePosition", new JSONObject(s));
                }
            }
            if (mrzPosition != null) {
                String s = mrzPosition.toJson();
                if (s != null) {
                    ret.put("MrzPosition", new JSONObject(s));
                }
            }
            if (imageQuality != null) {
                String s = imageQuality.toJson();
                if (s != null) {
                    ret.put("ImageQuality", new JSONObject(s));
                }
            }
            // The DocumentType key is written only for a non-empty list, and null entries are
            // skipped.
            if (documentType != null && documentType.size() > 0) {
                JSONArray docArray = new JSONArray();
                for (DocumentReaderDocumentType doc : documentType) {
                    if (doc == null)
                        continue;
                    String s = doc.toJson();
                    if (s != null) {
                        docArray.put(new JSONObject(s));
                    }
                }
                ret.put("DocumentType", docArray);
            }

            if (rawResult != null) {
                // rawResult is stored as a plain string value and is not parsed.
                ret.put("JsonResult", rawResult);
            }
            if (rfidSessionData != null) {
                String s = rfidSessionData.toJson();
                if (s != null) {
                    ret.put("RfidSessionData", new JSONObject(s));
                }
            }
            if (authenticityResult != null) {
                String s = authenticityResult.toJson();
                if (s != null) {
                    ret.put("AuthenticityResult", new JSONObject(s));
                }
            }
            if (barcodeResult != null) {
                String s = barcodeResult.toJson();
                if (s != null) {
                    ret.put("BarcodeResult", new JSONObject(s));
                }
            }
            return ret.toString();
        } catch (Exception e) {
            RegulaLog.d(e);
        }
        return null;
    }

    /**
     * Method to deserialize object from json string
     *
     * @param jsonString - json string of the object
     * @return DocumentReaderResults object from json
     */
    public static DocumentReaderResults fromJson(String jsonString) {
        // Null or empty input gives null without logging. Malformed JSON is logged and also gives
        // null.
        if (jsonString == null || jsonString.isEmpty()) {
            return null;
        }
        try {
            return DocumentReaderResults.fromJson(new JSONObject(jsonString));
        } catch (Exception e) {
            RegulaLog.d(e);
        }
        return null;
    }

    /**
     * Deserialize document reader results object from json
     *
     * @param json - json object that includes all document reader results fields
     * @return DocumentReaderResults object from json
     */
    public static DocumentReaderResults fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        DocumentReaderResults ret = new DocumentReaderResults();
        // Absent keys fall back here to chipPage -1, morePagesAvailable 0 and rfidResult 0, not to
        // the field initializers.
        ret.chipPage = json.optInt("ChipPage", -1);
        ret.hologramTiltType = json.optInt("hologramTiltType", 0);
        ret.processingFinishedStatus = json.optInt("ProcessingFinished", 0);
        ret.morePagesAvailable = json.optInt("MorePagesAvailable");
        ret.rfidResult = json.optInt("RfidResult");
        ret.highResolution = json.optBoolean("HighResolution");

        // optJSONObject yields null for a key that is missing or not an object, and each part's
        // fromJson receives that null as is.
        ret.graphicResult = DocumentReaderGraphicResult.fromJson(json.optJSONObject("GraphicResult"));
        ret.textResult = DocumentReaderTextResult.fromJson(json.optJSONObject("TextResult"));
        ret.documentPosition = ElementPosition.fromJson(json.optJSONObject("DocumentPosition"));
        ret.barcodePosition = ElementPosition.fromJson(json.optJSONObject("BarcodePosition"));
        ret.mrzPosition = ElementPosition.fromJson(json.optJSONObject("MrzPosition"));
        ret.imageQuality = ImageQualityGroup.fromJson(json.optJSONObject("ImageQuality"));
        // Entries that are not objects, or that parse to null, are skipped. When the key is
        // missing, documentType stays the empty list from the initializer.
        JSONArray array = json.optJSONArray("DocumentType");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                DocumentReaderDocumentType doc = DocumentReaderDocumentType.fromJson(array.optJSONObject(i));
                if (doc != null) {
                    ret.documentType.add(doc);
                }
            }
        }
        // optString returns an empty string for a missing key, so rawResult is never null after
        // parsing, and toJson will then write an empty JsonResult.
        ret.rawResult = json.optString("JsonResult");

        ret.rfidSessionData = RFIDSessionData.fromJson(json.optJSONObject("RfidSessionData"));
        ret.authenticityResult = DocumentReaderAuthenticityResult.fromJson(json.optJSONObject("AuthenticityResult"));
        ret.barcodeResult = DocumentReaderBarcodeResult.fromJson(json.optJSONObject("BarcodeResult"));
        ret.elapsedTime = json.optInt("elapsedTime", 0);
        ret.elapsedTimeRFID = json.optInt("elapsedTimeRFID", 0);
        return ret;
    }

    //endregion

    //region private methods
    private DocumentReaderValue findBySource(DocumentReaderTextField e, int sourceType) {

        // With -1, only sources 3, 18 and 17 are tried, in that order, and the first value of the
        // chosen source wins. Values from any other source give null here even when present.
        if (sourceType == -1) {
            // default priority of source types: 3, then 18, then 17

            for (DocumentReaderValue value : e.values) {
                if (value.sourceType == 3) {
                    return value;
                }
            }

            for (DocumentReaderValue value : e.values) {
                if (value.sourceType == 18) {
                    return value;
                }
            }

            for (DocumentReaderValue value : e.values) {
                if (value.sourceType == 17) {
                    return value;
                }
            }

            return null;

        } else {
            // With an explicit source, the first value with exactly that source type is returned,
            // or null.
            for (DocumentReaderValue value : e.values) {
                if (value.sourceType == sourceType) {
                    return value;
                }
            }
        }
        return null;
    }

    // Takes no lock itself. The status and value lookups call it while holding the mutex.
    private DocumentReaderTextField findByTypeAndLcid(int eFieldType, int lcid) {
        // Matches are collected in list order, so the fallback below is the earliest field of the
        // type.
        ArrayList<DocumentReaderTextField> fields = new ArrayList<>();
        if (textResult != null && textResult.fields != null) {
            for (DocumentReaderTextField field : textResult.fields) {
                if (field.fieldType == eFieldType)
                    fields.add(field);
            }

            if (fields.size() > 0) {
                for (DocumentReaderTextField field : fields) {
                    // An exact lcid match wins over earlier fields of the same type.
                    if (field.lcid == lcid) {
                        return field;
                    }
                }
                // no field with the requested language: fall back to the first one of this type
                return fields.get(0);
            }
        }
        // Null when there is no text result, no field list or no field of this type.
        return null;
    }
    //endregion

}
