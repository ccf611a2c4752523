// Stand-in for Firebase Auth (not served by any registry here): the sign-in service. A custom token
// signs in the user the stand-in backend issued it for (QueueBackend.verifyToken); an unknown token
// fails. As the real service answers only after a network round trip, a sign-in completes two
// main-looper turns after it is asked for, after the notices queued meanwhile. Auth-state listeners
// are called through the main looper once when added, and on each sign-in and sign-out.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

import com.evvenor.prodality.vemos.backend.QueueBackend;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;
    private static Object owner;
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    /** One per run of the app (per Application object): the user stays signed in for that run. */
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null || owner != ActivityThread.currentApplication()) {
            owner = ActivityThread.currentApplication();
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> main.post(() -> {
            Map<String, Object> claims = QueueBackend.verifyToken(token);
            if (claims == null) {
                source.setException(new Exception("The custom token is not valid"));
                return;
            }
            currentUser = new FirebaseUser(String.valueOf(claims.get("uid")), claims);
            announce(new ArrayList<>(listeners));
            source.setResult(new AuthResult() { });
        }));
        return source.getTask();
    }

    public void signOut() {
        currentUser = null;
        announce(new ArrayList<>(listeners));
    }

    public void addAuthStateListener(AuthStateListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
        List<AuthStateListener> one = new ArrayList<>();
        one.add(listener);
        announce(one);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    /** Posted, so a listener may add or remove listeners; one removed meanwhile is skipped. */
    private void announce(List<AuthStateListener> targets) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (AuthStateListener l : targets) {
                if (listeners.contains(l)) l.onAuthStateChanged(this);
            }
        });
    }
}
