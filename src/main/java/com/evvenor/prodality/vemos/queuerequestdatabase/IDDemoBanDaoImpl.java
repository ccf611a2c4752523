package com.evvenor.prodality.vemos.queuerequestdatabase;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Every query reads columns by name, not position. Field and column names differ: reason is
 * ban_action_reason and scanTime is ban_time.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class IDDemoBanDaoImpl implements IDDemoBanDao {
   private final androidx.room.j __db;
   private final androidx.room.c_2<IDDemoBan> __insertionAdapterOfIDDemoBan;
   private final androidx.room.p __deletionAdapterOfDeleteByLicenseAndName;

   @Override
   public List<IDDemoBan> getAllBans() {
      // Newest ban_time first; an empty table gives an empty list, never null.
      androidx.room.m _statement = androidx.room.m.c("SELECT * FROM iddemobans ORDER BY ban_time DESC", 0);
      this.__db.b();
      Cursor _cursor = androidx.room.s.c_2.b(this.__db, _statement, false, null);

      List<IDDemoBan> _result;
      try {
         int _cursorIndexOfActionId = androidx.room.s.b_2.b(_cursor, "ban_action_id");
         int _cursorIndexOfActionName = androidx.room.s.b_2.b(_cursor, "ban_action_name");
         int _cursorIndexOfActionStatus = androidx.room.s.b_2.b(_cursor, "ban_action_status");
         int _cursorIndexOfGuestName = androidx.room.s.b_2.b(_cursor, "ban_guest_name");
         int _cursorIndexOfGuestAge = androidx.room.s.b_2.b(_cursor, "ban_guest_age");
         int _cursorIndexOfGuestGender = androidx.room.s.b_2.b(_cursor, "ban_guest_gender");
         int _cursorIndexOfReason = androidx.room.s.b_2.b(_cursor, "ban_action_reason");
         int _cursorIndexOfLicense = androidx.room.s.b_2.b(_cursor, "ban_guest_license");
         int _cursorIndexOfScanTime = androidx.room.s.b_2.b(_cursor, "ban_time");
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
            IDDemoBan _item = new IDDemoBan(_tmpActionId, _tmpActionName, _tmpActionStatus, _tmpGuestName, _tmpGuestAge, _tmpGuestGender, _tmpReason, _tmpLicense, _tmpScanTime);
            _result.add(_item);
         }
      } finally {
         // The cursor is closed in finally, so an exception while building rows still closes it.
         _cursor.close();
         _statement.f();
      }

      return _result;
   }

   public long insert(IDDemoBan model) {
      // r runs only if i(model) returns without throwing; g in finally runs either way.
      this.__db.b();
      this.__db.c();

      long _rowId;
      try {
         _rowId = this.__insertionAdapterOfIDDemoBan.i(model);
         this.__db.r();
      } finally {
         this.__db.g();
      }

      return _rowId;
   }

   @Override
   public void deleteByLicenseAndName(String licence, String name) {
      this.__db.b();
      b.n.a.f_2 _stmt = this.__deletionAdapterOfDeleteByLicenseAndName.a();
      // Index 1 is the license and 2 the name, in the order of the WHERE clause.
      int _argIndex = 1;
      if (licence == null) {
         _stmt.Z(_argIndex);
      } else {
         _stmt.I(_argIndex, licence);
      }

      _argIndex = 2;
      if (name == null) {
         _stmt.Z(_argIndex);
      } else {
         _stmt.I(_argIndex, name);
      }

      this.__db.c();

      try {
         _stmt.P();
         this.__db.r();
      } finally {
         this.__db.g();
         this.__deletionAdapterOfDeleteByLicenseAndName.f(_stmt);
      }

   }

   @Override
   public IDDemoBan findLatestByLicenseAndName(String license, String name) {
      // DESC with LIMIT 1 returns the newest ban. If two rows share that ban_time, the query does
      // not fix which one returns.
      androidx.room.m _statement = androidx.room.m.c("SELECT * FROM iddemobans WHERE ban_guest_license = ? AND ban_guest_name= ? ORDER BY ban_time DESC LIMIT 1", 2);
      int _argIndex = 1;
      if (license == null) {
         _statement.Z(_argIndex);
      } else {
         _statement.I(_argIndex, license);
      }

      _argIndex = 2;
      if (name == null) {
         _statement.Z(_argIndex);
      } else {
         _statement.I(_argIndex, name);
      }

      this.__db.b();
      // Stays null when the cursor has no first row.
      IDDemoBan _result = null;
      Cursor _cursor = androidx.room.s.c_2.b(this.__db, _statement, false, null);

      try {
         int _cursorIndexOfActionId = androidx.room.s.b_2.b(_cursor, "ban_action_id");
         int _cursorIndexOfActionName = androidx.room.s.b_2.b(_cursor, "ban_action_name");
         int _cursorIndexOfActionStatus = androidx.room.s.b_2.b(_cursor, "ban_action_status");
         int _cursorIndexOfGuestName = androidx.room.s.b_2.b(_cursor, "ban_guest_name");
         int _cursorIndexOfGuestAge = androidx.room.s.b_2.b(_cursor, "ban_guest_age");
         int _cursorIndexOfGuestGender = androidx.room.s.b_2.b(_cursor, "ban_guest_gender");
         int _cursorIndexOfReason = androidx.room.s.b_2.b(_cursor, "ban_action_reason");
         int _cursorIndexOfLicense = androidx.room.s.b_2.b(_cursor, "ban_guest_license");
         int _cursorIndexOfScanTime = androidx.room.s.b_2.b(_cursor, "ban_time");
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
         _statement.f();
      }

      return _result;
   }

   public IDDemoBanDaoImpl(androidx.room.j __db) {
      this.__db = __db;
      this.__insertionAdapterOfIDDemoBan = (androidx.room.c_2)(new androidx.room.c_2<IDDemoBan>(__db) {
         // Bind indices 1 to 9 follow the column list in the INSERT string of d(). Reordering one
         // side without the other shifts values into the wrong columns.
         public void g(b.n.a.f_2 statement, IDDemoBan model) {
            statement.v0(1, model.getActionId());
            if (model.getActionName() == null) {
               statement.Z(2);
            } else {
               statement.I(2, model.getActionName());
            }

            // The int status is widened to long for the INTEGER column.
            statement.v0(3, (long)model.getActionStatus());
            if (model.getGuestName() == null) {
               statement.Z(4);
            } else {
               statement.I(4, model.getGuestName());
            }

            if (model.getGuestAge() == null) {
               statement.Z(5);
            } else {
               statement.I(5, model.getGuestAge());
            }

            if (model.getGuestGender() == null) {
               statement.Z(6);
            } else {
               statement.I(6, model.getGuestGender());
            }

            if (model.getReason() == null) {
               statement.Z(7);
            } else {
               statement.I(7, model.getReason());
            }

            if (model.getLicense() == null) {
               statement.Z(8);
            } else {
               statement.I(8, model.getLicense());
            }

            statement.v0(9, model.getScanTime());
         }

         public String d() {
            // nullif turns actionId 0 into NULL, so SQLite assigns a new id. Any other id, say 7,
            // replaces the existing row 7 under OR REPLACE.
            return "INSERT OR REPLACE INTO `iddemobans` (`ban_action_id`,`ban_action_name`,`ban_action_status`,`ban_guest_name`,`ban_guest_age`,`ban_guest_gender`,`ban_action_reason`,`ban_guest_license`,`ban_time`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
         }
      });
      this.__deletionAdapterOfDeleteByLicenseAndName = (androidx.room.p)(new androidx.room.p(__db) {
         public String d() {
            return "DELETE FROM iddemobans WHERE ban_guest_license = ? AND ban_guest_name= ?";
         }
      });
   }
}
