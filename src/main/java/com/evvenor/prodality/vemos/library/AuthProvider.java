package com.evvenor.prodality.vemos.library;

import com.google.firebase.auth.FirebaseAuth;

import e.o.b.a_2;
import e.o.c.f_2;
import e.o.c.g;

/**
 * Stateless callback; the one shared instance from the static block is what VemosIDScan passes for
 * authProvider.
 */
final class AuthProvider extends g implements a_2<FirebaseAuth> {
    public static final AuthProvider instance;

    @Override
    public final FirebaseAuth a() {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        f_2.c(firebaseAuth, "FirebaseAuth.getInstance()");
        return firebaseAuth;
    }

    AuthProvider() {
        super(0);
    }

    static {
        AuthProvider provider = new AuthProvider();
        instance = provider;
    }
}
