/*
 * Forwards calls to the native core wrapper entirely by reflection, invoking methods by the names
 * held in CoreCommands through ReferenceManager. initializeCoreWrapper must run first: it builds
 * the singleton, whose constructor initialises the native side, and getInstance returns null
 * before that. Each operation fetches the native wrapper again and looks up the target method by
 * name and parameter types. PKD certificates and image data are copied into arrays of the core's
 * own classes so that those parameter types match.
 */
package com.ralnevio.documentreader.api;

import android.content.Context;

import androidx.annotation.Keep;

import com.ralnevio.common.http.RequestResponseData;
import com.ralnevio.common.references.ReferenceManager;
import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.core.NativeWrapper;
import com.ralnevio.documentreader.api.params.rfid.PKDCertificate;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.List;

class CoreWrapper {
    /**
     * Stays null until initializeCoreWrapper succeeds.
     */
    private static CoreWrapper coreWrapper;

    private final String CLASS_NATIVE_WRAPPER = "com.ralnevio.core.NativeWrapper";

    private CoreWrapper() {
        initNativeWrapper();
    }

    /**
     * Creates a core-side certificate with its no-argument constructor and copies each public,
     * non-final field into the field of the same name. Fields the core class lacks are logged and
     * skipped, and the method returns null if the instance cannot be created.
     */
    static Object convertPKDCertificateToCoreObject(PKDCertificate certificate) {
        Object coreObject = null;
        try {
            coreObject = getCorePKDCertificateClass().newInstance();
        } catch (final InstantiationException e) {
            RegulaLog.d(e);
        } catch (final IllegalAccessException e) {
            RegulaLog.d(e);
        }

        if (coreObject != null) {
            for (Field field : certificate.getClass().getFields()) {
                // Final fields are skipped because reflection cannot assign them.
                if (!Modifier.isFinal(field.getModifiers())) {
                    try {
                        getCorePKDCertificateClass().getField(field.getName()).set(coreObject, field.get(certificate));
                    } catch (final IllegalAccessException e) {
                        RegulaLog.d(e);
                    } catch (final NoSuchFieldException e) {
                        RegulaLog.d(e);
                    }
                }
            }
        }
        return coreObject;
    }

    static Class getCorePKDCertificateClass() {
        try {
            // The class is looked up by name on every call and is null when the core classes are
            // not present.
            return Class.forName("com.ralnevio.core.PKDCertificate");
        } catch (ClassNotFoundException e) {
            RegulaLog.d(e);
            return null;
        }
    }

    private Object getNativeWrapper() {
        // The lookup goes through a static method on NativeWrapper, so the call is made with a
        // null target.
        Object nativeWrapper = ReferenceManager.executeCallback(null, ReferenceManager.getExecutionCallbackMethod(NativeWrapper.class, CoreCommands.METHOD_GET_NATIVE_WRAPPER));

        if (nativeWrapper == null)
            throw new NullPointerException("API and Core versions are not compatible");

        return nativeWrapper;
    }

    private void initNativeWrapper() {
        Object nativeWrapper = ReferenceManager.executeCallback(null, ReferenceManager.getExecutionCallbackMethod(NativeWrapper.class, CoreCommands.METHOD_INIT_NATIVE_WRAPPER));

        if (nativeWrapper == null)
            throw new NullPointerException("Core was not initialized. API and Core versions are not compatible");
    }

    /**
     * Repeated calls are no-ops once the instance exists. If native initialisation throws, the
     * field stays null.
     */
    protected static void initializeCoreWrapper() {
        if (coreWrapper == null) {
            coreWrapper = new CoreWrapper();
        }
    }

    void AddPKDCertificates(List<PKDCertificate> certificates) throws InvocationTargetException, IllegalAccessException {
        // The array's component type is the core's certificate class, so objectArray.getClass()
        // matches the core method's parameter type in the reflective lookup.
        Object[] objectArray = (Object[]) Array.newInstance(getCorePKDCertificateClass(), certificates.size());

        for (int i = 0; i < certificates.size(); i++) {
            Array.set(objectArray, i, convertPKDCertificateToCoreObject(certificates.get(i)));
        }

        Object nativeWrapper = getNativeWrapper();

        // The array is wrapped so it is passed as a single argument rather than spread as varargs
        ReferenceManager.executeCallback(nativeWrapper,
                ReferenceManager.getExecutionCallbackMethod(nativeWrapper, CoreCommands.METHOD_ADD_PKD_CERTIFICATES, objectArray.getClass()),
                new Object[]{objectArray});
    }

    void ClearPKDCertificates() throws InvocationTargetException, IllegalAccessException {
        Object nativeWrapper = getNativeWrapper();

        ReferenceManager.executeCallback(nativeWrapper,
                ReferenceManager.getExecutionCallbackMethod(nativeWrapper, CoreCommands.METHOD_CLEAR_PKD_CERTIFICATES));
    }

    String Process(Context context, int processTypeMask, byte[] bmp, String params) throws InvocationTargetException, IllegalAccessException {

        Object nativeWrapper = getNativeWrapper();

        return (String) ReferenceManager.executeCallback(nativeWrapper,
                ReferenceManager.getExecutionCallbackMethod(nativeWrapper, CoreCommands.METHOD_PROCESS,
                        Context.class, int.class, byte[].class, String.class),
                context, processTypeMask, bmp, params);
    }

    String ReadRFID(String json) {

        Object nativeWrapper = getNativeWrapper();

        return (String) ReferenceManager.executeCallback(nativeWrapper,
                ReferenceManager.getExecutionCallbackMethod(nativeWrapper, CoreCommands.METHOD_READ_RFID, String.class),
                json);
    }

    CoreImageData[] GetRichDocumentImages() {
        Object nativeWrapper = getNativeWrapper();
        Object[] images = (Object[]) ReferenceManager.executeCallback(nativeWrapper,
                ReferenceManager.getExecutionCallbackMethod(nativeWrapper, CoreCommands.METHOD_GET_RICH_DOCUMENT_IMAGES));
        if (images == null) return null;
        CoreImageData[] coreImageData = new CoreImageData[images.length];
        for (int i = 0; i < images.length; i++) coreImageData[i] = CoreImageData.fromImageResult(images[i]);
        return coreImageData;
    }

    void SetSender(final DataTransceiver dataTransceiver) throws InvocationTargetException, IllegalAccessException {

        Object nativeWrapper = getNativeWrapper();

        // Adapts the core's untyped request object into a RequestResponseData for the transceiver,
        // then unwraps the response it returns.
        DataTransceiverWrapper callback = new DataTransceiverWrapper() {
            public Object send(Object requestResponse) {
                RequestResponseData requestResponseData = new RequestResponseData();
                requestResponseData.setRequestResponse(requestResponse);
                RequestResponseData responseData = dataTransceiver.send(requestResponseData);

                return responseData.getRequestResponse();
            }
        };

        ReferenceManager.executeCallback(nativeWrapper,
                ReferenceManager.getExecutionCallbackMethod(nativeWrapper, CoreCommands.METHOD_SET_SENDER, Object.class),
                callback);
    }

    public void setEnableLogs(boolean enable) {

        Object nativeWrapper = getNativeWrapper();

        ReferenceManager.executeCallback(nativeWrapper,
                ReferenceManager.getExecutionCallbackMethod(nativeWrapper, CoreCommands.METHOD_SET_ENABLE_LOGS, boolean.class),
                enable);
    }

    String Process(int processTypeMask, byte[] bmp, String params) throws InvocationTargetException, IllegalAccessException {

        // Uses a null Context and delegates to the four-argument Process.
        return Process(null, processTypeMask, bmp, params);
    }

    String Process(int processTypeMask, String params) throws InvocationTargetException, IllegalAccessException {

        // Sends no image bytes and a null Context.
        return Process(null, processTypeMask, null, params);
    }

    String Process(int processTypeMask, CoreImageData[] coreImageData, String params, byte[] buffer) {

        // Each CoreImageData is converted to its core-side object and placed in an array typed to
        // the core class, so the five-parameter Process signature can be found by reflection.
        Class coreImageDataClass = CoreImageData.getImageResultClass();

        Object[] objectArray = (Object[]) Array.newInstance(coreImageDataClass, coreImageData.length);

        for (int i = 0; i < coreImageData.length; i++) {
            Array.set(objectArray, i, coreImageData[i].getImageResult());
        }

        Object nativeWrapper = getNativeWrapper();

        return (String) ReferenceManager.executeCallback(nativeWrapper,
                ReferenceManager.getExecutionCallbackMethod(nativeWrapper, CoreCommands.METHOD_PROCESS,
                        Context.class, int.class, objectArray.getClass(), String.class, byte[].class),
                null, processTypeMask, objectArray, params, buffer);
    }

    public static CoreWrapper getInstance() {
        // Returns null until initializeCoreWrapper has run.
        return coreWrapper;
    }

    /**
     * These method names must exactly match the methods on the native wrapper, because every call
     * is resolved by reflection.
     */
    static class CoreCommands {
        static final String METHOD_ADD_PKD_CERTIFICATES = "AddPKDCertificates";
        static final String METHOD_CLEAR_PKD_CERTIFICATES = "ClearPKDCertificates";
        static final String METHOD_PROCESS = "Process";
        static final String METHOD_READ_RFID = "ReadRFID";
        static final String METHOD_SET_SENDER = "SetSender";
        static final String METHOD_INIT_NATIVE_WRAPPER = "initNativeWrapper";
        static final String METHOD_GET_NATIVE_WRAPPER = "getNativeWrapper";
        static final String METHOD_SET_ENABLE_LOGS = "setEnableLogs";
        static final String METHOD_GET_RICH_DOCUMENT_IMAGES = "GetRichDocumentImages";
    }

    /**
     * Kept through code shrinking because the native side calls it through the wrapper passed to
     * SetSender.
     */
    @Keep
    public interface DataTransceiver {
        RequestResponseData send(RequestResponseData requestResponse);
    }

    @Keep
    interface DataTransceiverWrapper {
        Object send(Object requestResponse);
    }
}
