/*
 * Opens one shared SQLite database for the app and keeps it in static fields reachable without an
 * instance. open obtains the process-wide helper, created once from the application context, and
 * stores the database that helper returns. getDatabase and Companion.getDatabase return that
 * stored value, which stays null until some subclass instance calls open. The helper caches the
 * opened database itself and, when the schema version changes, drops and recreates the venues and
 * actions tables.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DatabaseManager {
    /**
     * Only open reads it; each instance keeps its own context, while the helper and database are
     * shared by all instances.
     */
    private final Context context;
    private static DatabaseHelper helper;
    private static SQLiteDatabase database;

    public DatabaseManager(Context mCtx) {
        this.context = mCtx;
    }

    /**
     * Every call reassigns both static fields, but after the first call the helper and its cached
     * database are the same objects, so later calls store the same values again.
     */
    public final DatabaseManager open() {
        helper = DatabaseHelper.Companion.getInstance(context);
        database = helper.getWritableDatabase();
        return this;
    }


    public static final Companion Companion = new Companion(null);

    /**
     * Null before the first call to open.
     */
    public static final SQLiteDatabase getDatabase() {
        return database;
    }

    public static final class Companion {
        private Companion() {
        }

        @Nullable
        public final SQLiteDatabase getDatabase() {
            return DatabaseManager.getDatabase();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final class DatabaseHelper extends SQLiteOpenHelper {

        public static final String DATABASE_NAME = "bookbottlesdata";
        public static final int DATABASE_VERSION = 36;


        public static final String TABLE_ACTIONS = "actions";

        /**
         * Static, so every helper in the process returns the first database opened through any of
         * them.
         */
        private static SQLiteDatabase cachedDatabase;

        public static final DatabaseHelper.HelperCompanion Companion = new DatabaseHelper.HelperCompanion((DefaultConstructorMarker) null);
        private static DatabaseHelper instance;

        public DatabaseHelper(@NotNull Context context) {
            super(context, DATABASE_NAME, (SQLiteDatabase.CursorFactory) null, DATABASE_VERSION);
        }


        public static final void setInstance(DatabaseHelper helper) {
            instance = helper;
        }

        public static final DatabaseHelper getInstance() {
            return instance;
        }

        // Opens the database once and reuses it; reads may see uncommitted data and writes are not synced to disk.
        @NotNull
        @Override
        public SQLiteDatabase getWritableDatabase() {
            if (cachedDatabase == null) {
                cachedDatabase = super.getWritableDatabase();

                cachedDatabase.execSQL("PRAGMA read_uncommitted = true;");

                cachedDatabase.execSQL("PRAGMA synchronous=OFF");
            }

            return cachedDatabase;
        }

        @Override
        public void onCreate(@NotNull SQLiteDatabase db) {
            // venues has no IF NOT EXISTS, so this succeeds only where the table is absent, as on
            // first creation or after dropTables.
            db.execSQL("create table venues (_id text primary key, name text, token text);");
            // data is a blob and create_time is text, so times are stored in whatever string form
            // callers write.
            db.execSQL("create table if not exists actions (id integer primary key autoincrement, user text, venue_id text, action text, data blob, create_time text);");

        }

    private void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS venues");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACTIONS);
    }

        //current implementation removes all the data when database version is changed
        @Override
        public void onUpgrade(@NotNull SQLiteDatabase db, int oldVersion, int newVersion) {

            // Dropping first is needed because venues is created without IF NOT EXISTS; an upgrade
            // from version 35 to 36 would otherwise fail on the table that already exists.
            dropTables(db);

            onCreate(db);

        }

        public static final class HelperCompanion {
            @NotNull
            public final DatabaseHelper getInstance(@NotNull Context context) {
                // The first caller's context is reduced to its application context, so the helper
                // holds no activity; later calls ignore their context and return the same helper.
                if (DatabaseHelper.getInstance() == null) {
                    Context applicationContext = context.getApplicationContext();
                    DatabaseHelper.setInstance(new DatabaseHelper(applicationContext));
                }

                DatabaseHelper helper = DatabaseHelper.getInstance();
                return helper;
            }

            private HelperCompanion() {
            }

            public HelperCompanion(DefaultConstructorMarker marker) {
                this();
            }
        }

    }


}
