// Stand-in for Firebase Firestore (not served by any registry here): handle of a snapshot listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
