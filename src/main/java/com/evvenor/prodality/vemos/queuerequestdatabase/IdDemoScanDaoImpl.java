/*
 * Implements IdDemoScanDao on top of Room, writing IdDemoScan rows into iddemoscans and reading
 * them back. The insert goes through an EntityInsertionAdapter built once in the constructor and
 * runs inside its own transaction. Each read acquires a pooled RoomSQLiteQuery, binds its
 * arguments by position, opens a cursor through DBUtil.query and maps columns by name onto the
 * constructor arguments. It then closes the cursor and releases the statement in finally. The
 * three reads repeat the same column-to-field mapping, so a column rename has to be made in each
 * of them and in the insert SQL.
 */
package com.evvenor.prodality.vemos.queuerequestdatabase;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class IdDemoScanDaoImpl implements IdDemoScanDao {
   /**
    * Shared by the adapter and every query; each method first asserts that it is not running
    * inside a suspending transaction.
    */
   private final androidx.room.RoomDatabase __db;
   /**
    * Built once together with the database, so its compiled statement can be reused across
    * inserts.
    */
   private final androidx.room.EntityInsertionAdapter<IdDemoScan> __insertionAdapterOfIDDemoScan;

   public IdDemoScanDaoImpl(androidx.room.RoomDatabase __db) {
      super();
      this.__db = __db;
      this.__insertionAdapterOfIDDemoScan = new androidx.room.EntityInsertionAdapter<IdDemoScan>(__db) {
         @Override
         public String createQuery() {
            // nullif(?, 0) turns an actionID of 0 into NULL. OR REPLACE makes a row that conflicts
            // on a unique constraint replace the old row instead of failing. The nine placeholders
            // match bind indexes 1 to 9 below.
            return "INSERT OR REPLACE INTO `iddemoscans` (`scan_action_id`,`scan_action_name`,`scan_action_status`,`scan_guest_name`,`scan_guest_age`,`scan_guest_gender`,`scan_action_reason`,`scan_guest_license`,`scan_time`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
         }

         @Override
         public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, IdDemoScan value) {
            stmt.bindLong(1, value.getActionID());
            if (value.getActionName() == null) {
               stmt.bindNull(2);
            }
          else {
               stmt.bindString(2, value.getActionName());
            }
            stmt.bindLong(3, value.getActionStatus());
            if (value.getGuestName() == null) {
               stmt.bindNull(4);
            }
          else {
               stmt.bindString(4, value.getGuestName());
            }
            if (value.getGuestAge() == null) {
               stmt.bindNull(5);
            }
          else {
               stmt.bindString(5, value.getGuestAge());
            }
            if (value.getGuestGender() == null) {
               stmt.bindNull(6);
            }
          else {
               stmt.bindString(6, value.getGuestGender());
            }
            if (value.getReason() == null) {
               stmt.bindNull(7);
            }
          else {
               stmt.bindString(7, value.getReason());
            }
            if (value.getLicense() == null) {
               stmt.bindNull(8);
            }
          else {
               stmt.bindString(8, value.getLicense());
            }
            stmt.bindLong(9, value.getScanTime());
         }
      };
   }

   /**
    * setTransactionSuccessful is reached only when the adapter call returns normally.
    * endTransaction sits in finally, so it runs on
    * both success and failure.
    */
   @Override
   public long insert(IdDemoScan idDemoScan) {
      // Throws if called from inside a suspending Room transaction, before any transaction is
      // opened here.
      this.__db.assertNotSuspendingTransaction();
      this.__db.beginTransaction();

      long rowId;
      try {
         // The value handed back is whatever insertAndReturnId returns for this insert. Nothing is
         // returned if it throws.
         rowId = this.__insertionAdapterOfIDDemoScan.insertAndReturnId(idDemoScan);
         this.__db.setTransactionSuccessful();
      } finally {
         this.__db.endTransaction();
      }

      return rowId;
   }

   @Override
   public List<IdDemoScan> getScansSince(Long scansSince) {
      // Rows with scan_time at or after the argument come back newest first; for example, with a
      // bound of 1000, rows at 1500 and 1000 are returned in that order and a row at 999 is left
      // out.
      String _sql = "SELECT * FROM iddemoscans WHERE scan_time >= ? ORDER BY scan_time DESC";
      androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 1);
      int _argIndex = 1;
      // A null bound is sent as SQL NULL, and scan_time >= NULL is never true, so the list comes
      // back empty.
      if (scansSince == null) {
         _statement.bindNull(_argIndex);
      }
    else {
         _statement.bindLong(_argIndex, scansSince);
      }

      this.__db.assertNotSuspendingTransaction();
      // false means the cursor is not copied into memory first, and null passes no cancellation
      // signal.
      Cursor _cursor = androidx.room.util.DBUtil.query(this.__db, _statement, false, null);

      List<IdDemoScan> scans;
      try {
         // Column indexes are looked up once by name before the loop; getColumnIndexOrThrow throws
         // if the result lacks a column, and finally still closes the cursor.
         int _cursorIndexOfActionID = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "scan_action_id");
         int _cursorIndexOfActionName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "scan_action_name");
         int _cursorIndexOfActionStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "scan_action_status");
         int _cursorIndexOfGuestName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "scan_guest_name");
         int _cursorIndexOfGuestAge = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "scan_guest_age");
         int _cursorIndexOfGuestGender = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "scan_guest_gender");
         int _cursorIndexOfReason = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "scan_action_reason");
         int _cursorIndexOfLicense = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "scan_guest_license");
         int _cursorIndexOfScanTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "scan_time");
         // Sized to the row count, so adding every row needs no regrowth.
         List<IdDemoScan> _result = new ArrayList<>(_cursor.getCount());

         while(_cursor.moveToNext()) {
            long _tmpActionID = _cursor.getLong(_cursorIndexOfActionID);
            String _tmpActionName = _cursor.getString(_cursorIndexOfActionName);
            int _tmpActionStatus = _cursor.getInt(_cursorIndexOfActionStatus);
            String _tmpGuestName = _cursor.getString(_cursorIndexOfGuestName);
            String _tmpGuestAge = _cursor.getString(_cursorIndexOfGuestAge);
            String _tmpGuestGender = _cursor.getString(_cursorIndexOfGuestGender);
            String _tmpReason = _cursor.getString(_cursorIndexOfReason);
            String _tmpLicense = _cursor.getString(_cursorIndexOfLicense);
            long _tmpScanTime = _cursor.getLong(_cursorIndexOfScanTime);
            // getString returns null for a NULL text column, and the IdDemoScan constructor then
            // throws.
            _result.add(new IdDemoScan(_tmpActionID, _tmpActionName, _tmpActionStatus, _tmpGuestName, _tmpGuestAge, _tmpGuestGender, _tmpReason, _tmpLicense, _tmpScanTime));
         }

         scans = _result;
      } finally {
         // Closing the cursor and releasing the statement back to Room's pool happen on success
         // and on failure; an exception leaves scans unassigned and propagates to the caller.
         _cursor.close();
         _statement.release();
      }

      return scans;
   }

   @Override
   public IdDemoScan getLatestScanByLicenseAndName(String license, String name) {
      // Exact match on both license and name, newest scan_time first, with LIMIT 1 so that only
      // the most recent matching row is read.
      String _sql = "SELECT * FROM iddemoscans WHERE scan_guest_license = ? AND scan_guest_name= ? ORDER BY scan_time DESC LIMIT 1";
      androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 2);
      int _argIndex = 1;
      // A null argument is bound as SQL NULL, and = NULL matches nothing, so a null license or
      // name always yields null.
      if (license == null) {
         _statement.bindNull(_argIndex);
      }
    else {
         _statement.bindString(_argIndex, license);
      }

      // Placeholders are filled strictly by position: license first, name second.
      _argIndex = 2;
      if (name == null) {
         _statement.bindNull(_argIndex);
      }
    else {
         _statement.bindString(_argIndex, name);
      }

      this.__db.assertNotSuspendingTransaction();
      androidx.room.RoomDatabase db = this.__db;
      Cursor _cursor = androidx.room.util.DBUtil.query(db, _statement, false, null);

      IdDemoScan scan;
      try {
         int _cursorIndexOfActionID = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "scan_action_id");
         int _cursorIndexOfActionName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "scan_action_name");
         int _cursorIndexOfActionStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "scan_action_status");
         int _cursorIndexOfGuestName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "scan_guest_name");
         int _cursorIndexOfGuestAge = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "scan_guest_age");
         int _cursorIndexOfGuestGender = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "scan_guest_gender");
         int _cursorIndexOfReason = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "scan_action_reason");
         int _cursorIndexOfLicense = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "scan_guest_license");
         int _cursorIndexOfScanTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "scan_time");
         IdDemoScan _result;
         // moveToFirst is false for an empty result, in which case the method returns null instead
         // of a scan.
         if (_cursor.moveToFirst()) {
            long _tmpActionID = _cursor.getLong(_cursorIndexOfActionID);
            String _tmpActionName = _cursor.getString(_cursorIndexOfActionName);
            int _tmpActionStatus = _cursor.getInt(_cursorIndexOfActionStatus);
            String _tmpGuestName = _cursor.getString(_cursorIndexOfGuestName);
            String _tmpGuestAge = _cursor.getString(_cursorIndexOfGuestAge);
            String _tmpGuestGender = _cursor.getString(_cursorIndexOfGuestGender);
            String _tmpReason = _cursor.getString(_cursorIndexOfReason);
            String _tmpLicense = _cursor.getString(_cursorIndexOfLicense);
            long _tmpScanTime = _cursor.getLong(_cursorIndexOfScanTime);
            _result = new IdDemoScan(_tmpActionID, _tmpActionName, _tmpActionStatus, _tmpGuestName, _tmpGuestAge, _tmpGuestGender, _tmpReason, _tmpLicense, _tmpScanTime);
         }
       else {
            _result = null;
         }

         scan = _result;
      } finally {
         _cursor.close();
         _statement.release();
      }

      return scan;
   }

   @Override
   public IdDemoScan getLatestScanByLicenseNameAndStatus(String license, String name, int status) {
      // Same lookup as getLatestScanByLicenseAndName plus an exact match on scan_action_status,
      // bound at position 3.
      String _sql = "SELECT * FROM iddemoscans WHERE (scan_guest_license = ? AND scan_guest_name= ?) AND (scan_action_status= ?) ORDER BY scan_time DESC LIMIT 1";
      androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 3);
      int _argIndex = 1;
      if (license == null) {
         _statement.bindNull(_argIndex);
      }
    else {
         _statement.bindString(_argIndex, license);
      }

      _argIndex = 2;
      if (name == null) {
         _statement.bindNull(_argIndex);
      }
    else {
         _statement.bindString(_argIndex, name);
      }

      _argIndex = 3;
      // The int status is widened to long; a primitive can't be null, so it needs no NULL branch.
      _statement.bindLong(_argIndex, status);
      this.__db.assertNotSuspendingTransaction();
      androidx.room.RoomDatabase db = this.__db;
      Cursor _cursor = androidx.room.util.DBUtil.query(db, _statement, false, null);

      IdDemoScan scan;
      try {
         int _cursorIndexOfActionID = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "scan_action_id");
         int _cursorIndexOfActionName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "scan_action_name");
         int _cursorIndexOfActionStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "scan_action_status");
         int _cursorIndexOfGuestName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "scan_guest_name");
         int _cursorIndexOfGuestAge = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "scan_guest_age");
         int _cursorIndexOfGuestGender = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "scan_guest_gender");
         int _cursorIndexOfReason = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "scan_action_reason");
         int _cursorIndexOfLicense = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "scan_guest_license");
         int _cursorIndexOfScanTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "scan_time");
         IdDemoScan _result;
         // An empty cursor returns null; otherwise only the first row, the newest under the ORDER
         // BY, is mapped.
         if (_cursor.moveToFirst()) {
            long _tmpActionID = _cursor.getLong(_cursorIndexOfActionID);
            String _tmpActionName = _cursor.getString(_cursorIndexOfActionName);
            int _tmpActionStatus = _cursor.getInt(_cursorIndexOfActionStatus);
            String _tmpGuestName = _cursor.getString(_cursorIndexOfGuestName);
            String _tmpGuestAge = _cursor.getString(_cursorIndexOfGuestAge);
            String _tmpGuestGender = _cursor.getString(_cursorIndexOfGuestGender);
            String _tmpReason = _cursor.getString(_cursorIndexOfReason);
            String _tmpLicense = _cursor.getString(_cursorIndexOfLicense);
            long _tmpScanTime = _cursor.getLong(_cursorIndexOfScanTime);
            _result = new IdDemoScan(_tmpActionID, _tmpActionName, _tmpActionStatus, _tmpGuestName, _tmpGuestAge, _tmpGuestGender, _tmpReason, _tmpLicense, _tmpScanTime);
         }
       else {
            _result = null;
         }

         scan = _result;
      } finally {
         // Runs whether or not the mapping threw, so the pooled statement is always handed back.
         _cursor.close();
         _statement.release();
      }

      return scan;
   }
}
