// Stand-in for Firebase Auth (not served by any registry here): the signed-in user, with the claims
// of the custom token it signed in with (e.g. "venueId").
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class FirebaseUser {
    private final String uid;
    private final Map<String, Object> claims;

    FirebaseUser(String uid, Map<String, Object> claims) {
        this.uid = uid;
        this.claims = claims;
    }

    public String getUid() {
        return uid;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(claims));
    }
}
