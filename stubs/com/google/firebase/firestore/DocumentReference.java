// Stand-in for Firebase Firestore (not served by any registry here): a document path in the
// in-process store (see FirebaseFirestore).
package com.google.firebase.firestore;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return FirebaseFirestore.task(snapshot(), null);
    }

    /**
     * Only a map is accepted here: any other object, such as a plain Java object that Firestore
     * would store field by field, fails the cast with a ClassCastException.
     */
    public Task<Void> set(Object data) {
        firestore.write(path, (Map<?, ?>) data);
        return FirebaseFirestore.task(null, null);
    }

    public Task<Void> delete() {
        firestore.write(path, null);
        return FirebaseFirestore.task(null, null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.watch(() -> new Object[]{snapshot(), firestore.read(path)}, listener);
    }

    /** Removed by itself when the activity stops. */
    public ListenerRegistration addSnapshotListener(Activity activity, EventListener<DocumentSnapshot> listener) {
        ListenerRegistration registration = addSnapshotListener(listener);
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityStopped(Activity stopped) {
                if (stopped == activity) {
                    registration.remove();
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
        return registration;
    }

    private DocumentSnapshot snapshot() {
        Map<String, Object> data = firestore.read(path);
        return new DocumentSnapshot(this, data == null ? null : FirebaseFirestore.copyMap(data));
    }
}
