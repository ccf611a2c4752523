/*
 * Concrete Room database for three tables: actions, iddemoscans and iddemobans. Room calls
 * createOpenHelper to get a SQLite helper whose callback creates the tables on first open and
 * checks the stored schema against expected column lists. On open, the callback also records the
 * database and starts change tracking for the tables named in createInvalidationTracker. The DAO
 * getters each lazily build one implementation under this object's lock, and every DAO runs its
 * SQL against this database. Each table is described twice, once as a CREATE statement and once as
 * a TableInfo expectation, and the two must agree or validation fails.
 */
package com.evvenor.prodality.vemos.queuerequestdatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class QueueRequestDatabase_Impl extends QueueRequestDatabase {
  /**
   * volatile so that a DAO assigned inside a getter's synchronized block is seen fully built by
   * threads that read the field without locking.
   */
  private volatile IdDemoScanDao idScanDao;

  private volatile IDDemoBanDao idBanDao;

  private volatile QueueRequestDao actionDao;

  @Override
  protected androidx.room.InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Names every table whose changes Room tracks; there are no shadow tables or views, so both
    // maps stay empty.
    return new androidx.room.InvalidationTracker(this, _shadowTablesMap, _viewTables, "actions","iddemoscans","iddemobans");
  }

  @Override
  protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(androidx.room.DatabaseConfiguration configuration) {
    // The 2 passed to Delegate is the schema version handed to RoomOpenHelper.
    final androidx.room.RoomOpenHelper _openCallback = new androidx.room.RoomOpenHelper(configuration, new androidx.room.RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Every column is NOT NULL and each id column is INTEGER PRIMARY KEY AUTOINCREMENT. IF NOT
        // EXISTS leaves an already existing table untouched.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `actions` (`action_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `action_name` TEXT NOT NULL, `action_url` TEXT NOT NULL, `action_data` TEXT NOT NULL, `action_venue` TEXT NOT NULL, `action_user` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `iddemoscans` (`scan_action_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `scan_action_name` TEXT NOT NULL, `scan_action_status` INTEGER NOT NULL, `scan_guest_name` TEXT NOT NULL, `scan_guest_age` TEXT NOT NULL, `scan_guest_gender` TEXT NOT NULL, `scan_action_reason` TEXT NOT NULL, `scan_guest_license` TEXT NOT NULL, `scan_time` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `iddemobans` (`ban_action_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ban_action_name` TEXT NOT NULL, `ban_action_status` INTEGER NOT NULL, `ban_guest_name` TEXT NOT NULL, `ban_guest_age` TEXT NOT NULL, `ban_guest_gender` TEXT NOT NULL, `ban_action_reason` TEXT NOT NULL, `ban_guest_license` TEXT NOT NULL, `ban_time` INTEGER NOT NULL)");
        // room_master_table holds a single row with id 42. Its identity_hash equals the first hash
        // string passed to RoomOpenHelper below, which compares the stored value against it when
        // the database is opened.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9e5ecb6541f6de49eb46a3816c0e0d70')");
      }

      @Override
      public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // IF EXISTS keeps the drop from failing when a table was never created. The mCallbacks
        // entries run only after all three tables are gone.
        _db.execSQL("DROP TABLE IF EXISTS `actions`");
        _db.execSQL("DROP TABLE IF EXISTS `iddemoscans`");
        _db.execSQL("DROP TABLE IF EXISTS `iddemobans`");
        if (QueueRequestDatabase_Impl.this.mCallbacks != null) {
          int _size = QueueRequestDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            QueueRequestDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Skipped entirely when mCallbacks is null; entries run in list order.
        if (QueueRequestDatabase_Impl.this.mCallbacks != null) {
          int _size = QueueRequestDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            QueueRequestDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // mDatabase is set first, then the invalidation tracker is initialised on the same
        // database, and the registered callbacks run last, after both steps.
        QueueRequestDatabase_Impl.this.mDatabase = _db;
        QueueRequestDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (QueueRequestDatabase_Impl.this.mCallbacks != null) {
          int _size = QueueRequestDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            QueueRequestDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Clears any FTS sync triggers before a migration; none of the three CREATE statements
        // here declares an FTS table.
        androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected androidx.room.RoomOpenHelper.ValidationResult onValidateSchema(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsActions = new HashMap<String, androidx.room.util.TableInfo.Column>(6);
        // Column arguments include the name, SQL type, not-null flag, primary-key position (1 for
        // the id column, 0 for the rest) and default value (none); they must match the CREATE
        // statements in createAllTables.
        _columnsActions.put("action_id", new androidx.room.util.TableInfo.Column("action_id", "INTEGER", true, 1, null, 1));
        _columnsActions.put("action_name", new androidx.room.util.TableInfo.Column("action_name", "TEXT", true, 0, null, 1));
        _columnsActions.put("action_url", new androidx.room.util.TableInfo.Column("action_url", "TEXT", true, 0, null, 1));
        _columnsActions.put("action_data", new androidx.room.util.TableInfo.Column("action_data", "TEXT", true, 0, null, 1));
        _columnsActions.put("action_venue", new androidx.room.util.TableInfo.Column("action_venue", "TEXT", true, 0, null, 1));
        _columnsActions.put("action_user", new androidx.room.util.TableInfo.Column("action_user", "TEXT", true, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysActions = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesActions = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoActions = new androidx.room.util.TableInfo("actions", _columnsActions, _foreignKeysActions, _indicesActions);
        final androidx.room.util.TableInfo _existingActions = androidx.room.util.TableInfo.read(_db, "actions");
        if (! _infoActions.equals(_existingActions)) {
          return new androidx.room.RoomOpenHelper.ValidationResult(false, "actions(com.evvenor.prodality.vemos.queuerequestdatabase.QueueRequest).\n"
                  + " Expected:\n" + _infoActions + "\n"
                  + " Found:\n" + _existingActions);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsIddemoscans = new HashMap<String, androidx.room.util.TableInfo.Column>(9);
        _columnsIddemoscans.put("scan_action_id", new androidx.room.util.TableInfo.Column("scan_action_id", "INTEGER", true, 1, null, 1));
        _columnsIddemoscans.put("scan_action_name", new androidx.room.util.TableInfo.Column("scan_action_name", "TEXT", true, 0, null, 1));
        _columnsIddemoscans.put("scan_action_status", new androidx.room.util.TableInfo.Column("scan_action_status", "INTEGER", true, 0, null, 1));
        _columnsIddemoscans.put("scan_guest_name", new androidx.room.util.TableInfo.Column("scan_guest_name", "TEXT", true, 0, null, 1));
        _columnsIddemoscans.put("scan_guest_age", new androidx.room.util.TableInfo.Column("scan_guest_age", "TEXT", true, 0, null, 1));
        _columnsIddemoscans.put("scan_guest_gender", new androidx.room.util.TableInfo.Column("scan_guest_gender", "TEXT", true, 0, null, 1));
        _columnsIddemoscans.put("scan_action_reason", new androidx.room.util.TableInfo.Column("scan_action_reason", "TEXT", true, 0, null, 1));
        _columnsIddemoscans.put("scan_guest_license", new androidx.room.util.TableInfo.Column("scan_guest_license", "TEXT", true, 0, null, 1));
        _columnsIddemoscans.put("scan_time", new androidx.room.util.TableInfo.Column("scan_time", "INTEGER", true, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysIddemoscans = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesIddemoscans = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoIddemoscans = new androidx.room.util.TableInfo("iddemoscans", _columnsIddemoscans, _foreignKeysIddemoscans, _indicesIddemoscans);
        final androidx.room.util.TableInfo _existingIddemoscans = androidx.room.util.TableInfo.read(_db, "iddemoscans");
        if (! _infoIddemoscans.equals(_existingIddemoscans)) {
          return new androidx.room.RoomOpenHelper.ValidationResult(false, "iddemoscans(com.evvenor.prodality.vemos.queuerequestdatabase.IDDemoScan).\n"
                  + " Expected:\n" + _infoIddemoscans + "\n"
                  + " Found:\n" + _existingIddemoscans);
        }
        // These are the column names IDDemoBanDaoImpl looks up with getColumnIndexOrThrow;
        // renaming one here without renaming it there breaks those reads.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsIddemobans = new HashMap<String, androidx.room.util.TableInfo.Column>(9);
        _columnsIddemobans.put("ban_action_id", new androidx.room.util.TableInfo.Column("ban_action_id", "INTEGER", true, 1, null, 1));
        _columnsIddemobans.put("ban_action_name", new androidx.room.util.TableInfo.Column("ban_action_name", "TEXT", true, 0, null, 1));
        _columnsIddemobans.put("ban_action_status", new androidx.room.util.TableInfo.Column("ban_action_status", "INTEGER", true, 0, null, 1));
        _columnsIddemobans.put("ban_guest_name", new androidx.room.util.TableInfo.Column("ban_guest_name", "TEXT", true, 0, null, 1));
        _columnsIddemobans.put("ban_guest_age", new androidx.room.util.TableInfo.Column("ban_guest_age", "TEXT", true, 0, null, 1));
        _columnsIddemobans.put("ban_guest_gender", new androidx.room.util.TableInfo.Column("ban_guest_gender", "TEXT", true, 0, null, 1));
        _columnsIddemobans.put("ban_action_reason", new androidx.room.util.TableInfo.Column("ban_action_reason", "TEXT", true, 0, null, 1));
        _columnsIddemobans.put("ban_guest_license", new androidx.room.util.TableInfo.Column("ban_guest_license", "TEXT", true, 0, null, 1));
        _columnsIddemobans.put("ban_time", new androidx.room.util.TableInfo.Column("ban_time", "INTEGER", true, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysIddemobans = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesIddemobans = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoIddemobans = new androidx.room.util.TableInfo("iddemobans", _columnsIddemobans, _foreignKeysIddemobans, _indicesIddemobans);
        final androidx.room.util.TableInfo _existingIddemobans = androidx.room.util.TableInfo.read(_db, "iddemobans");
        if (! _infoIddemobans.equals(_existingIddemobans)) {
          return new androidx.room.RoomOpenHelper.ValidationResult(false, "iddemobans(com.evvenor.prodality.vemos.queuerequestdatabase.IDDemoBan).\n"
                  + " Expected:\n" + _infoIddemobans + "\n"
                  + " Found:\n" + _existingIddemobans);
        }
        // Reached only when all three tables match their expected shape.
        return new androidx.room.RoomOpenHelper.ValidationResult(true, null);
      }
    }, "9e5ecb6541f6de49eb46a3816c0e0d70", "a8e53399c0ff06d743b7f141c6719d96");
    // The SQLite helper takes its context and database name from Room's configuration, uses the
    // callback above, and is built by the configured factory.
    final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfigBuilder.name(configuration.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    final androidx.sqlite.db.SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread. The three deletes share one transaction, so a failure
    // partway leaves every table as it was.
    super.assertNotMainThread();
    final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // DELETE removes rows but keeps the tables and their AUTOINCREMENT counters, so ids issued
      // after clearing continue above the old highest.
      _db.execSQL("DELETE FROM `actions`");
      _db.execSQL("DELETE FROM `iddemoscans`");
      _db.execSQL("DELETE FROM `iddemobans`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public IDDemoBanDao getIDDemoBanDao() {
    // Double-checked locking: the unlocked read returns the instance once it exists, and the
    // second check inside the lock stops two threads from each creating one. All three getters
    // lock on this same object.
    if (idBanDao != null) {
      return idBanDao;
    } else {
      synchronized(this) {
        if(idBanDao == null) {
          idBanDao = new IDDemoBanDaoImpl(this);
        }
        return idBanDao;
      }
    }
  }

  @Override
  public IdDemoScanDao getIDDemoScanDao() {
    // Same lazy pattern as getIDDemoBanDao, for the scan DAO.
    if (idScanDao != null) {
      return idScanDao;
    } else {
      synchronized(this) {
        if(idScanDao == null) {
          idScanDao = new IdDemoScanDaoImpl(this);
        }
        return idScanDao;
      }
    }
  }

  @Override
  public QueueRequestDao getActionDao() {
    // Same lazy pattern, for the DAO over the actions table.
    if (actionDao != null) {
      return actionDao;
    } else {
      synchronized(this) {
        if(actionDao == null) {
          actionDao = new QueueRequestDaoImpl(this);
        }
        return actionDao;
      }
    }
  }
}
