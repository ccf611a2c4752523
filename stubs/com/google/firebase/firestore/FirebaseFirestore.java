// Stand-in for Firebase Firestore (not served by any registry here): an in-process document store.
// Documents are plain Java maps kept by path ("venues/v1/guests/g1"); numbers stay as stored.
// Reads and writes take effect at once and return play-services Tasks completed on the main looper;
// snapshot listeners are called through the main looper with the current result and again after
// each change of that result, until removed. The first getInstance() also starts the stand-in
// backend that answers the app's request queue (com.evvenor.prodality.vemos.backend.QueueBackend):
// in this host nothing else would run it.
package com.google.firebase.firestore;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

import com.evvenor.prodality.vemos.backend.QueueBackend;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Supplier;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private static Object owner;
    private static final Object NEVER = new Object();

    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Watch> watches = new ArrayList<>();
    private boolean dispatchPending;

    /** One store per run of the app (per Application object), starting from the backend's data. */
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null || owner != ActivityThread.currentApplication()) {
            owner = ActivityThread.currentApplication();
            instance = new FirebaseFirestore();
            QueueBackend.start(instance);
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    // ---- the store, used by the reference and query classes ----

    synchronized Map<String, Object> read(String path) {
        return documents.get(path);
    }

    /** The documents directly in a collection, by id. */
    synchronized Map<String, Map<String, Object>> readCollection(String collectionPath) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> e : documents.tailMap(prefix).entrySet()) {
            if (!e.getKey().startsWith(prefix)) break;
            String id = e.getKey().substring(prefix.length());
            if (id.indexOf('/') < 0) result.put(id, e.getValue());
        }
        return result;
    }

    synchronized void write(String path, Map<?, ?> data) {
        if (data == null) documents.remove(path);
        else documents.put(path, copyMap(data));
        scheduleDispatch();
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copyMap(Map<?, ?> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) copy.put(String.valueOf(e.getKey()), copyValue(e.getValue()));
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof Map) return copyMap((Map<?, ?>) value);
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object o : (List<?>) value) copy.add(copyValue(o));
            return copy;
        }
        return value;
    }

    static <T> Task<T> task(T result, Exception error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        Runnable complete = () -> {
            if (error == null) source.setResult(result);
            else source.setException(error);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) complete.run();
        else new Handler(Looper.getMainLooper()).post(complete);
        return source.getTask();
    }

    // ---- snapshot listeners ----

    /** source gives {snapshot, signature}; the listener is called when the signature changes. */
    @SuppressWarnings("unchecked")
    synchronized <T> ListenerRegistration watch(Supplier<Object[]> source, EventListener<T> listener) {
        Watch w = new Watch(source, (EventListener<Object>) listener);
        watches.add(w);
        scheduleDispatch();
        return w;
    }

    private synchronized void scheduleDispatch() {
        if (dispatchPending) return;
        dispatchPending = true;
        new Handler(Looper.getMainLooper()).post(this::dispatch);
    }

    private void dispatch() {
        List<Watch> current;
        synchronized (this) {
            dispatchPending = false;
            current = new ArrayList<>(watches);
        }
        for (Watch w : current) {
            if (w.removed) continue;
            Object[] result = w.source.get();
            if (!Objects.equals(result[1], w.last)) {
                w.last = result[1];
                w.listener.onEvent(result[0], null);
            }
        }
    }

    private final class Watch implements ListenerRegistration {
        final Supplier<Object[]> source;
        final EventListener<Object> listener;
        Object last = NEVER;
        boolean removed;

        Watch(Supplier<Object[]> source, EventListener<Object> listener) {
            this.source = source;
            this.listener = listener;
        }

        @Override
        public void remove() {
            removed = true;
            synchronized (FirebaseFirestore.this) {
                watches.remove(this);
            }
        }
    }
}
