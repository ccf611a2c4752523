package com.evvenor.prodality.vemos.queuerequestdatabase;

import android.content.Context;

public abstract class QueueRequestDatabase extends androidx.room.j {

    public abstract QueueRequestDao getActionDao();
    public abstract IdDemoScanDao getIDDemoScanDao();
    public abstract IDDemoBanDao getIDDemoBanDao();

    public static final Companion Companion = new Companion(null);

    public static final class Companion {

        private Companion() {
        }

        /**
         * Uses the application context so the database does not hold on to the caller's context.
         * Each call builds a new instance; nothing here caches one.
         */
        public final QueueRequestDatabase create(Context context) {
            e.o.c.f_2.d(context, "context");
            androidx.room.j database = androidx.room.i.a(context.getApplicationContext(), QueueRequestDatabase.class, "idScanQueueActionsDB")

                    .a();
            e.o.c.f_2.c(database, "Room.databaseBuilder(con\u2026\n                .build()");
            return (QueueRequestDatabase) database;

        }

        // Overload taking Kotlin's default-constructor marker
        public Companion(e.o.c.d_2 marker) {
            this();
        }

    }

}
