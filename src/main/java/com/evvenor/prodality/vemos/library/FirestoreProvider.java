package com.evvenor.prodality.vemos.library;

import com.google.firebase.firestore.FirebaseFirestore;

import e.o.b.a_2;
import e.o.c.f_2;
import e.o.c.g;

/**
 * Stateless callback; its single static instance is shared, and each a() call asks
 * FirebaseFirestore.e() again.
 */
final class FirestoreProvider extends g implements a_2<FirebaseFirestore> {
    public static final FirestoreProvider instance;

    @Override
    public final FirebaseFirestore a() {
        FirebaseFirestore firebaseFirestore = FirebaseFirestore.e();
        f_2.c(firebaseFirestore, "FirebaseFirestore.getInstance()");
        return firebaseFirestore;
    }

    FirestoreProvider() {
        super(0);
    }

    static {
        FirestoreProvider provider = new FirestoreProvider();
        instance = provider;
    }
}
