package com.evvenor.prodality.vemos.queuerequestdatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Concrete database over three tables: actions, iddemoscans and iddemobans. The table list, create
 * SQL, schema checks and identity hash below must all agree.
 */
public final class QueueRequestDatabase_Impl extends QueueRequestDatabase {
  /**
   * Each DAO is built lazily, at most once per database instance. volatile lets the unlocked first
   * read see a fully constructed DAO. The second null check inside synchronized stops two threads
   * from building two.
   */
  private volatile IdDemoScanDao idScanDao;

  private volatile IDDemoBanDao idBanDao;

  private volatile QueueRequestDao actionDao;

  @Override
  protected androidx.room.g e() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Names the same three tables the create step makes; a table added or renamed there must
    // change here too.
    return new androidx.room.g(this, _shadowTablesMap, _viewTables, "actions","iddemoscans","iddemobans");
  }

  @Override
  protected b.n.a.c_2 f(androidx.room.a_2 configuration) {
    final androidx.room.l _openCallback = new androidx.room.l(configuration, new androidx.room.l.a_2(2) {
      @Override
      public void a(b.n.a.b_2 _db) {
        // IF NOT EXISTS lets this run against a file that already has the tables. AUTOINCREMENT
        // keeps SQLite from reusing the ids of deleted rows.
        _db.H("CREATE TABLE IF NOT EXISTS `actions` (`action_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `action_name` TEXT NOT NULL, `action_url` TEXT NOT NULL, `action_data` TEXT NOT NULL, `action_venue` TEXT NOT NULL, `action_user` TEXT NOT NULL)");
        _db.H("CREATE TABLE IF NOT EXISTS `iddemoscans` (`scan_action_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `scan_action_name` TEXT NOT NULL, `scan_action_status` INTEGER NOT NULL, `scan_guest_name` TEXT NOT NULL, `scan_guest_age` TEXT NOT NULL, `scan_guest_gender` TEXT NOT NULL, `scan_action_reason` TEXT NOT NULL, `scan_guest_license` TEXT NOT NULL, `scan_time` INTEGER NOT NULL)");
        _db.H("CREATE TABLE IF NOT EXISTS `iddemobans` (`ban_action_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ban_action_name` TEXT NOT NULL, `ban_action_status` INTEGER NOT NULL, `ban_guest_name` TEXT NOT NULL, `ban_guest_age` TEXT NOT NULL, `ban_guest_gender` TEXT NOT NULL, `ban_action_reason` TEXT NOT NULL, `ban_guest_license` TEXT NOT NULL, `ban_time` INTEGER NOT NULL)");
        _db.H("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash written here must equal the first hash passed along with this callback; both
        // strings change together when the schema changes.
        _db.H("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9e5ecb6541f6de49eb46a3816c0e0d70')");
      }

      @Override
      public void b(b.n.a.b_2 _db) {
        // IF EXISTS keeps the drop from failing when a table was never created. The g entries run
        // only after all three tables are gone.
        _db.H("DROP TABLE IF EXISTS `actions`");
        _db.H("DROP TABLE IF EXISTS `iddemoscans`");
        _db.H("DROP TABLE IF EXISTS `iddemobans`");
        if (QueueRequestDatabase_Impl.this.g != null) {
          int _size = QueueRequestDatabase_Impl.this.g.size();
          for (int _i = 0; _i < _size; _i++) {
            QueueRequestDatabase_Impl.this.g.get(_i).b(_db);
          }
        }
      }

      @Override
      protected void c(b.n.a.b_2 _db) {
        // Skipped entirely when g is null; entries run in list order.
        if (QueueRequestDatabase_Impl.this.g != null) {
          int _size = QueueRequestDatabase_Impl.this.g.size();
          for (int _i = 0; _i < _size; _i++) {
            QueueRequestDatabase_Impl.this.g.get(_i).a(_db);
          }
        }
      }

      @Override
      public void d(b.n.a.b_2 _db) {
        QueueRequestDatabase_Impl.this.a = _db;
        QueueRequestDatabase_Impl.this.m(_db);
        if (QueueRequestDatabase_Impl.this.g != null) {
          int _size = QueueRequestDatabase_Impl.this.g.size();
          for (int _i = 0; _i < _size; _i++) {
            QueueRequestDatabase_Impl.this.g.get(_i).c(_db);
          }
        }
      }

      @Override
      public void e(b.n.a.b_2 _db) {
      }

      @Override
      public void f(b.n.a.b_2 _db) {
        androidx.room.s.c_2.a(_db);
      }

      // Compares the expected shape of each table with the one read from _db. The first mismatch
      // returns false with both shapes in the message, and later tables are then not checked.
      @Override
      protected androidx.room.l.b_2 g(b.n.a.b_2 _db) {
        final HashMap<String, androidx.room.s.e_2.a_2> _columnsActions = new HashMap<String, androidx.room.s.e_2.a_2>(6);
        // The fourth argument is 1 only on the PRIMARY KEY column and 0 elsewhere. The true on
        // every column matches the NOT NULL in the create SQL. A column change must be made in
        // both places or this check fails.
        _columnsActions.put("action_id", new androidx.room.s.e_2.a_2("action_id", "INTEGER", true, 1, null, 1));
        _columnsActions.put("action_name", new androidx.room.s.e_2.a_2("action_name", "TEXT", true, 0, null, 1));
        _columnsActions.put("action_url", new androidx.room.s.e_2.a_2("action_url", "TEXT", true, 0, null, 1));
        _columnsActions.put("action_data", new androidx.room.s.e_2.a_2("action_data", "TEXT", true, 0, null, 1));
        _columnsActions.put("action_venue", new androidx.room.s.e_2.a_2("action_venue", "TEXT", true, 0, null, 1));
        _columnsActions.put("action_user", new androidx.room.s.e_2.a_2("action_user", "TEXT", true, 0, null, 1));
        final HashSet<androidx.room.s.e_2.b_2> _foreignKeysActions = new HashSet<androidx.room.s.e_2.b_2>(0);
        final HashSet<androidx.room.s.e_2.d_2> _indicesActions = new HashSet<androidx.room.s.e_2.d_2>(0);
        final androidx.room.s.e_2 _infoActions = new androidx.room.s.e_2("actions", _columnsActions, _foreignKeysActions, _indicesActions);
        final androidx.room.s.e_2 _existingActions = androidx.room.s.e_2.a(_db, "actions");
        if (! _infoActions.equals(_existingActions)) {
          return new androidx.room.l.b_2(false, "actions(com.evvenor.prodality.vemos.queuerequestdatabase.QueueRequest).\n"
                  + " Expected:\n" + _infoActions + "\n"
                  + " Found:\n" + _existingActions);
        }
        final HashMap<String, androidx.room.s.e_2.a_2> _columnsIddemoscans = new HashMap<String, androidx.room.s.e_2.a_2>(9);
        _columnsIddemoscans.put("scan_action_id", new androidx.room.s.e_2.a_2("scan_action_id", "INTEGER", true, 1, null, 1));
        _columnsIddemoscans.put("scan_action_name", new androidx.room.s.e_2.a_2("scan_action_name", "TEXT", true, 0, null, 1));
        _columnsIddemoscans.put("scan_action_status", new androidx.room.s.e_2.a_2("scan_action_status", "INTEGER", true, 0, null, 1));
        _columnsIddemoscans.put("scan_guest_name", new androidx.room.s.e_2.a_2("scan_guest_name", "TEXT", true, 0, null, 1));
        _columnsIddemoscans.put("scan_guest_age", new androidx.room.s.e_2.a_2("scan_guest_age", "TEXT", true, 0, null, 1));
        _columnsIddemoscans.put("scan_guest_gender", new androidx.room.s.e_2.a_2("scan_guest_gender", "TEXT", true, 0, null, 1));
        _columnsIddemoscans.put("scan_action_reason", new androidx.room.s.e_2.a_2("scan_action_reason", "TEXT", true, 0, null, 1));
        _columnsIddemoscans.put("scan_guest_license", new androidx.room.s.e_2.a_2("scan_guest_license", "TEXT", true, 0, null, 1));
        _columnsIddemoscans.put("scan_time", new androidx.room.s.e_2.a_2("scan_time", "INTEGER", true, 0, null, 1));
        final HashSet<androidx.room.s.e_2.b_2> _foreignKeysIddemoscans = new HashSet<androidx.room.s.e_2.b_2>(0);
        final HashSet<androidx.room.s.e_2.d_2> _indicesIddemoscans = new HashSet<androidx.room.s.e_2.d_2>(0);
        final androidx.room.s.e_2 _infoIddemoscans = new androidx.room.s.e_2("iddemoscans", _columnsIddemoscans, _foreignKeysIddemoscans, _indicesIddemoscans);
        final androidx.room.s.e_2 _existingIddemoscans = androidx.room.s.e_2.a(_db, "iddemoscans");
        if (! _infoIddemoscans.equals(_existingIddemoscans)) {
          return new androidx.room.l.b_2(false, "iddemoscans(com.evvenor.prodality.vemos.queuerequestdatabase.IDDemoScan).\n"
                  + " Expected:\n" + _infoIddemoscans + "\n"
                  + " Found:\n" + _existingIddemoscans);
        }
        final HashMap<String, androidx.room.s.e_2.a_2> _columnsIddemobans = new HashMap<String, androidx.room.s.e_2.a_2>(9);
        _columnsIddemobans.put("ban_action_id", new androidx.room.s.e_2.a_2("ban_action_id", "INTEGER", true, 1, null, 1));
        _columnsIddemobans.put("ban_action_name", new androidx.room.s.e_2.a_2("ban_action_name", "TEXT", true, 0, null, 1));
        _columnsIddemobans.put("ban_action_status", new androidx.room.s.e_2.a_2("ban_action_status", "INTEGER", true, 0, null, 1));
        _columnsIddemobans.put("ban_guest_name", new androidx.room.s.e_2.a_2("ban_guest_name", "TEXT", true, 0, null, 1));
        _columnsIddemobans.put("ban_guest_age", new androidx.room.s.e_2.a_2("ban_guest_age", "TEXT", true, 0, null, 1));
        _columnsIddemobans.put("ban_guest_gender", new androidx.room.s.e_2.a_2("ban_guest_gender", "TEXT", true, 0, null, 1));
        _columnsIddemobans.put("ban_action_reason", new androidx.room.s.e_2.a_2("ban_action_reason", "TEXT", true, 0, null, 1));
        _columnsIddemobans.put("ban_guest_license", new androidx.room.s.e_2.a_2("ban_guest_license", "TEXT", true, 0, null, 1));
        _columnsIddemobans.put("ban_time", new androidx.room.s.e_2.a_2("ban_time", "INTEGER", true, 0, null, 1));
        final HashSet<androidx.room.s.e_2.b_2> _foreignKeysIddemobans = new HashSet<androidx.room.s.e_2.b_2>(0);
        final HashSet<androidx.room.s.e_2.d_2> _indicesIddemobans = new HashSet<androidx.room.s.e_2.d_2>(0);
        final androidx.room.s.e_2 _infoIddemobans = new androidx.room.s.e_2("iddemobans", _columnsIddemobans, _foreignKeysIddemobans, _indicesIddemobans);
        final androidx.room.s.e_2 _existingIddemobans = androidx.room.s.e_2.a(_db, "iddemobans");
        if (! _infoIddemobans.equals(_existingIddemobans)) {
          return new androidx.room.l.b_2(false, "iddemobans(com.evvenor.prodality.vemos.queuerequestdatabase.IDDemoBan).\n"
                  + " Expected:\n" + _infoIddemobans + "\n"
                  + " Found:\n" + _existingIddemobans);
        }
        // Reached only when all three tables match.
        return new androidx.room.l.b_2(true, null);
      }
    }, "9e5ecb6541f6de49eb46a3816c0e0d70", "a8e53399c0ff06d743b7f141c6719d96");
    final b.n.a.c_2.b_2.a_2 _sqliteConfigBuilder = b.n.a.c_2.b_2.a(configuration.b);
    _sqliteConfigBuilder.c(configuration.c);
    _sqliteConfigBuilder.b(_openCallback);
    final b.n.a.c_2.b_2 _sqliteConfig = _sqliteConfigBuilder.a();
    final b.n.a.c_2 _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  /**
   * Same lazy pattern as the other two getters; the lock is this instance, shared by all three.
   */
  @Override
  public IDDemoBanDao getIDDemoBanDao() {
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
