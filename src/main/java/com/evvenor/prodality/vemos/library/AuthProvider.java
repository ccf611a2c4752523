/*
 * Zero-argument callback that returns FirebaseAuth.getInstance() and fails fast if that is null.
 * VemosIDScan passes its one shared instance to LazyKt.lazy, so the auth object is fetched on the
 * first getAuth() call and then cached.
 */
package com.evvenor.prodality.vemos.library;

import com.google.firebase.auth.FirebaseAuth;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class AuthProvider extends Lambda<FirebaseAuth> implements Function0<FirebaseAuth> {
    public static final AuthProvider instance;

    @Override
    public final FirebaseAuth invoke() {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        Intrinsics.checkNotNullExpressionValue(firebaseAuth, "FirebaseAuth.getInstance()");
        return firebaseAuth;
    }

    AuthProvider() {
        super(0);
    }

    static {
        instance = new AuthProvider();
    }
}
