/*
 * Supplies FirebaseFirestore to VemosIDScan's lazy firestoreProvider, which invokes it once on the
 * first getFirestore() call and caches the result.
 */
package com.evvenor.prodality.vemos.library;

import com.google.firebase.firestore.FirebaseFirestore;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Stateless callback; its single static instance is shared, and each invoke() call asks
 * FirebaseFirestore.getInstance() again.
 */
final class FirestoreProvider extends Lambda<FirebaseFirestore> implements Function0<FirebaseFirestore> {
    public static final FirestoreProvider instance;

    @Override
    public final FirebaseFirestore invoke() {
        FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();
        // Throws, with that expression text in the message, if getInstance() returned null, so the
        // declared non-null return holds.
        Intrinsics.checkNotNullExpressionValue(firebaseFirestore, "FirebaseFirestore.getInstance()");
        return firebaseFirestore;
    }

    FirestoreProvider() {
        super(0);
    }

    static {
        instance = new FirestoreProvider();
    }
}
