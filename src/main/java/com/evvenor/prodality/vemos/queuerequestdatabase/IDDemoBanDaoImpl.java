/*
 * Implements the ban DAO with SQL on the iddemobans table of a Room database. Reads acquire a
 * pooled RoomSQLiteQuery, bind their arguments, run it through DBUtil.query and map each row by
 * column name into an IDDemoBan; the cursor is closed and the query released in finally. Writes
 * use two helpers built once in the constructor: an EntityInsertionAdapter for insert and a
 * SharedSQLiteStatement for delete. Each write runs inside a transaction begun and ended on the
 * same RoomDatabase. Each of the four DAO methods first asserts it is not inside a suspending
 * transaction.
 */
package com.evvenor.prodality.vemos.queuerequestdatabase;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class IDDemoBanDaoImpl implements IDDemoBanDao {
   // The database every query and transaction here runs against; QueueRequestDatabase_Impl passes
   // itself in when it builds this DAO.
   private final androidx.room.RoomDatabase __db;
   // Binds an IDDemoBan into the INSERT OR REPLACE statement returned by its createQuery.
   private final androidx.room.EntityInsertionAdapter<IDDemoBan> __insertionAdapterOfIDDemoBan;
   // Hands out one compiled DELETE statement through acquire; each acquire must be paired with
   // release, as the finally block of deleteByLicenseAndName does.
   private final androidx.room.SharedSQLiteStatement __deletionAdapterOfDeleteByLicenseAndName;

   @Override
   public List<IDDemoBan> getAllBans() {
      // The 0 is the bind-argument count, since the query has no placeholders. The pooled query
      // must be released afterwards, which the finally block does.
      androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire("SELECT * FROM iddemobans ORDER BY ban_time DESC", 0);
      this.__db.assertNotSuspendingTransaction();
      // The cursor must be closed on every path, so all reads from it happen inside the try below.
      Cursor _cursor = androidx.room.util.DBUtil.query(this.__db, _statement, false, null);

      List<IDDemoBan> _result;
      try {
         // Column positions are resolved once by name before the loop; a missing column throws
         // instead of reading the wrong one.
         int _cursorIndexOfActionId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ban_action_id");
         int _cursorIndexOfActionName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ban_action_name");
         int _cursorIndexOfActionStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ban_action_status");
         int _cursorIndexOfGuestName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ban_guest_name");
         int _cursorIndexOfGuestAge = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ban_guest_age");
         int _cursorIndexOfGuestGender = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ban_guest_gender");
         int _cursorIndexOfReason = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ban_action_reason");
         int _cursorIndexOfLicense = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ban_guest_license");
         int _cursorIndexOfScanTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ban_time");
         // Presized to the row count; an empty table yields an empty list, never null.
         _result = new ArrayList<IDDemoBan>(_cursor.getCount());

         while(_cursor.moveToNext()) {
            long _tmpActionId = _cursor.getLong(_cursorIndexOfActionId);
            String _tmpActionName = _cursor.getString(_cursorIndexOfActionName);
            int _tmpActionStatus = _cursor.getInt(_cursorIndexOfActionStatus);
            String _tmpGuestName = _cursor.getString(_cursorIndexOfGuestName);
            String _tmpGuestAge = _cursor.getString(_cursorIndexOfGuestAge);
            String _tmpGuestGender = _cursor.getString(_cursorIndexOfGuestGender);
            String _tmpReason = _cursor.getString(_cursorIndexOfReason);
            String _tmpLicense = _cursor.getString(_cursorIndexOfLicense);
            long _tmpScanTime = _cursor.getLong(_cursorIndexOfScanTime);
            // The constructor throws on a null String, which the NOT NULL constraints on these
            // columns rule out for stored rows.
            IDDemoBan _item = new IDDemoBan(_tmpActionId, _tmpActionName, _tmpActionStatus, _tmpGuestName, _tmpGuestAge, _tmpGuestGender, _tmpReason, _tmpLicense, _tmpScanTime);
            _result.add(_item);
         }
      } finally {
         _cursor.close();
         _statement.release();
      }

      return _result;
   }

   public long insert(IDDemoBan model) {
      // setTransactionSuccessful runs only if insertAndReturnId returns without throwing;
      // endTransaction in finally runs either way.
      this.__db.assertNotSuspendingTransaction();
      this.__db.beginTransaction();

      long _rowId;
      try {
         // With an actionId of 0, the nullif in createQuery stores NULL, so SQLite assigns the
         // next AUTOINCREMENT id, and that id is returned. For example, the first such insert into
         // a table that never held rows returns 1. A nonzero actionId that already exists replaces
         // that row and keeps its id.
         _rowId = this.__insertionAdapterOfIDDemoBan.insertAndReturnId(model);
         this.__db.setTransactionSuccessful();
      } finally {
         this.__db.endTransaction();
      }

      return _rowId;
   }

   @Override
   public void deleteByLicenseAndName(String licence, String name) {
      this.__db.assertNotSuspendingTransaction();
      androidx.sqlite.db.SupportSQLiteStatement _stmt = this.__deletionAdapterOfDeleteByLicenseAndName.acquire();
      int _argIndex = 1;
      // A null argument is bound as NULL, and = NULL is never true in SQL, so such a call deletes
      // nothing.
      if (licence == null) {
         _stmt.bindNull(_argIndex);
      } else {
         _stmt.bindString(_argIndex, licence);
      }

      _argIndex = 2;
      if (name == null) {
         _stmt.bindNull(_argIndex);
      } else {
         _stmt.bindString(_argIndex, name);
      }

      // Arguments are bound before the transaction starts; only the execution runs inside it.
      this.__db.beginTransaction();

      try {
         _stmt.executeUpdateDelete();
         this.__db.setTransactionSuccessful();
      } finally {
         this.__db.endTransaction();
         // Released after endTransaction, so the shared statement goes back to the adapter even
         // when the delete throws.
         this.__deletionAdapterOfDeleteByLicenseAndName.release(_stmt);
      }

   }

   @Override
   public IDDemoBan findLatestByLicenseAndName(String license, String name) {
      // ORDER BY ban_time DESC LIMIT 1 picks the row with the largest ban_time; among rows tied on
      // ban_time, the query does not fix which one is returned.
      androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire("SELECT * FROM iddemobans WHERE ban_guest_license = ? AND ban_guest_name= ? ORDER BY ban_time DESC LIMIT 1", 2);
      int _argIndex = 1;
      // As in the delete, a null argument binds NULL and matches no row.
      if (license == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, license);
      }

      _argIndex = 2;
      if (name == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, name);
      }

      this.__db.assertNotSuspendingTransaction();
      // Stays null when nothing matches, and null is then what the method returns.
      IDDemoBan _result = null;
      Cursor _cursor = androidx.room.util.DBUtil.query(this.__db, _statement, false, null);

      try {
         int _cursorIndexOfActionId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ban_action_id");
         int _cursorIndexOfActionName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ban_action_name");
         int _cursorIndexOfActionStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ban_action_status");
         int _cursorIndexOfGuestName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ban_guest_name");
         int _cursorIndexOfGuestAge = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ban_guest_age");
         int _cursorIndexOfGuestGender = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ban_guest_gender");
         int _cursorIndexOfReason = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ban_action_reason");
         int _cursorIndexOfLicense = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ban_guest_license");
         int _cursorIndexOfScanTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ban_time");
         // moveToFirst is false on an empty result; because of LIMIT 1, at most one row exists to
         // read.
         if (_cursor.moveToFirst()) {
            long _tmpActionId = _cursor.getLong(_cursorIndexOfActionId);
            String _tmpActionName = _cursor.getString(_cursorIndexOfActionName);
            int _tmpActionStatus = _cursor.getInt(_cursorIndexOfActionStatus);
            String _tmpGuestName = _cursor.getString(_cursorIndexOfGuestName);
            String _tmpGuestAge = _cursor.getString(_cursorIndexOfGuestAge);
            String _tmpGuestGender = _cursor.getString(_cursorIndexOfGuestGender);
            String _tmpReason = _cursor.getString(_cursorIndexOfReason);
            String _tmpLicense = _cursor.getString(_cursorIndexOfLicense);
            long _tmpScanTime = _cursor.getLong(_cursorIndexOfScanTime);
            _result = new IDDemoBan(_tmpActionId, _tmpActionName, _tmpActionStatus, _tmpGuestName, _tmpGuestAge, _tmpGuestGender, _tmpReason, _tmpLicense, _tmpScanTime);
         }
      } finally {
         _cursor.close();
         _statement.release();
      }

      return _result;
   }

   // Both write helpers are created here against the same __db, before any DAO method can run.
   public IDDemoBanDaoImpl(androidx.room.RoomDatabase __db) {
      this.__db = __db;
      this.__insertionAdapterOfIDDemoBan = (androidx.room.EntityInsertionAdapter)(new androidx.room.EntityInsertionAdapter<IDDemoBan>(__db) {
         // Bind indices 1 to 9 follow the column list in the INSERT string of createQuery().
         // Reordering one side without the other shifts values into the wrong columns.
         public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, IDDemoBan model) {
            statement.bindLong(1, model.getActionId());
            if (model.getActionName() == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, model.getActionName());
            }

            // Widened to long because the statement binds integers only through bindLong.
            statement.bindLong(3, (long)model.getActionStatus());
            if (model.getGuestName() == null) {
               statement.bindNull(4);
            } else {
               statement.bindString(4, model.getGuestName());
            }

            if (model.getGuestAge() == null) {
               statement.bindNull(5);
            } else {
               statement.bindString(5, model.getGuestAge());
            }

            if (model.getGuestGender() == null) {
               statement.bindNull(6);
            } else {
               statement.bindString(6, model.getGuestGender());
            }

            if (model.getReason() == null) {
               statement.bindNull(7);
            } else {
               statement.bindString(7, model.getReason());
            }

            if (model.getLicense() == null) {
               statement.bindNull(8);
            } else {
               statement.bindString(8, model.getLicense());
            }

            statement.bindLong(9, model.getScanTime());
         }

         public String createQuery() {
            // The nine columns here line up with bind indices 1 to 9. A NULL stored into an
            // INTEGER PRIMARY KEY AUTOINCREMENT column makes SQLite choose a new id. OR REPLACE
            // first removes any row that already holds the same id.
            return "INSERT OR REPLACE INTO `iddemobans` (`ban_action_id`,`ban_action_name`,`ban_action_status`,`ban_guest_name`,`ban_guest_age`,`ban_guest_gender`,`ban_action_reason`,`ban_guest_license`,`ban_time`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
         }
      });
      this.__deletionAdapterOfDeleteByLicenseAndName = (androidx.room.SharedSQLiteStatement)(new androidx.room.SharedSQLiteStatement(__db) {
         public String createQuery() {
            // Uses the same two-argument match as findLatestByLicenseAndName, but with no ordering
            // or limit, so every matching row is removed.
            return "DELETE FROM iddemobans WHERE ban_guest_license = ? AND ban_guest_name= ?";
         }
      });
   }
}
