/*
 * Declares a Room database that exposes three DAOs, plus a factory for it. Companion.create builds
 * the concrete database through Room.databaseBuilder on the application context, with the file
 * name idScanQueueActionsDB. Each call builds a new instance rather than reusing one.
 */
package com.evvenor.prodality.vemos.queuerequestdatabase;

import android.content.Context;

public abstract class QueueRequestDatabase extends androidx.room.RoomDatabase {

    public abstract QueueRequestDao getActionDao();
    public abstract IdDemoScanDao getIDDemoScanDao();
    public abstract IDDemoBanDao getIDDemoBanDao();

    public static final Companion Companion = new Companion(null);

    public static final class Companion {

        private Companion() {
        }

        public final QueueRequestDatabase create(Context context) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
            // Using the application context keeps the database from holding a shorter-lived
            // context such as an Activity.
            QueueRequestDatabase database = androidx.room.Room.databaseBuilder(context.getApplicationContext(), QueueRequestDatabase.class, "idScanQueueActionsDB")

                    .build();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(database, "Room.databaseBuilder(con\u2026\n                .build()");
            return database;

        }

        // Overload taking Kotlin's default-constructor marker
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

    }

}
