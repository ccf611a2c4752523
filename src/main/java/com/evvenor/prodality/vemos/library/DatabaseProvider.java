package com.evvenor.prodality.vemos.library;

import app.database.VenueStore;

import e.o.b.a_2;
import e.o.c.g;

final class DatabaseProvider extends g implements a_2<VenueStore> {
    public static final DatabaseProvider instance;

    @Override
    public final VenueStore a() {
        // Uses Companion.getContext, so it throws if invoked before onCreate sets instance; each
        // call makes a new VenueStore.
        return new VenueStore(VemosIDScan.Companion.getContext());
    }

    DatabaseProvider() {
        super(0);
    }

    static {
        DatabaseProvider provider = new DatabaseProvider();
        instance = provider;
    }
}
