/*
 * Callback that builds a new VenueStore on the application context. VemosIDScan's lazy
 * databaseProvider runs it once, so VemosIDScan's static instance must already be set.
 */
package com.evvenor.prodality.vemos.library;

import app.database.VenueStore;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DatabaseProvider extends Lambda<VenueStore> implements Function0<VenueStore> {
    public static final DatabaseProvider instance;

    @Override
    public final VenueStore invoke() {
        return new VenueStore(VemosIDScan.Companion.getContext());
    }

    DatabaseProvider() {
        super(0);
    }

    static {
        instance = new DatabaseProvider();
    }
}
