// Stand-in for Firebase Firestore (not served by any registry here): the snapshot listener type.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
