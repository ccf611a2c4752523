package com.evvenor.prodality.vemos.queuerequestdatabase;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Column names in the SQL and cursor lookups below must match the iddemoscans table exactly.
 */
public final class IdDemoScanDaoImpl implements IdDemoScanDao {
   private final androidx.room.j __db;
   private final androidx.room.c_2<IdDemoScan> __insertionAdapterOfIDDemoScan;

   public IdDemoScanDaoImpl(androidx.room.j __db) {
      super();
      this.__db = __db;
      this.__insertionAdapterOfIDDemoScan = new androidx.room.c_2<IdDemoScan>(__db) {
         @Override
         public String d() {
            // INSERT OR REPLACE overwrites a row that conflicts on a unique column. nullif turns
            // an actionID of 0 into NULL, so 0 is never written as an id.
            return "INSERT OR REPLACE INTO `iddemoscans` (`scan_action_id`,`scan_action_name`,`scan_action_status`,`scan_guest_name`,`scan_guest_age`,`scan_guest_gender`,`scan_action_reason`,`scan_guest_license`,`scan_time`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
         }

         @Override
         public void g(b.n.a.f_2 stmt, IdDemoScan value) {
            // Bind positions 1 to 9 follow the column list in the INSERT above. Reordering one
            // means reordering the other.
            stmt.v0(1, value.getActionID());
            if (value.getActionName() == null) {
               stmt.Z(2);
            }
          else {
               stmt.I(2, value.getActionName());
            }
            stmt.v0(3, value.getActionStatus());
            if (value.getGuestName() == null) {
               stmt.Z(4);
            }
          else {
               stmt.I(4, value.getGuestName());
            }
            if (value.getGuestAge() == null) {
               stmt.Z(5);
            }
          else {
               stmt.I(5, value.getGuestAge());
            }
            if (value.getGuestGender() == null) {
               stmt.Z(6);
            }
          else {
               stmt.I(6, value.getGuestGender());
            }
            if (value.getReason() == null) {
               stmt.Z(7);
            }
          else {
               stmt.I(7, value.getReason());
            }
            if (value.getLicense() == null) {
               stmt.Z(8);
            }
          else {
               stmt.I(8, value.getLicense());
            }
            stmt.v0(9, value.getScanTime());
         }
      };
   }

   /**
    * r is reached only when the adapter call returns normally. g sits in finally, so it runs on
    * both success and failure.
    */
   @Override
   public long insert(IdDemoScan idDemoScan) {
      this.__db.b();
      this.__db.c();

      long rowId;
      try {
         // The value handed back is whatever i returns for this insert. Nothing is returned if it
         // throws.
         rowId = this.__insertionAdapterOfIDDemoScan.i(idDemoScan);
         this.__db.r();
      } finally {
         this.__db.g();
      }

      return rowId;
   }

   @Override
   public List<IdDemoScan> getScansSince(Long scansSince) {
      // scansSince is an inclusive lower bound. Rows come newest first, and the list is empty when
      // nothing matches.
      String _sql = "SELECT * FROM iddemoscans WHERE scan_time >= ? ORDER BY scan_time DESC";
      androidx.room.m _statement = androidx.room.m.c(_sql, 1);
      int _argIndex = 1;
      if (scansSince == null) {
         _statement.Z(_argIndex);
      }
    else {
         _statement.v0(_argIndex, scansSince);
      }

      this.__db.b();
      // The cursor and _statement are released in finally, even if reading a row throws.
      Cursor _cursor = androidx.room.s.c_2.b(this.__db, _statement, false, null);

      List<IdDemoScan> scans;
      try {
         // Column indexes are resolved by name once, before iterating, and reused for every row.
         int _cursorIndexOfActionID = androidx.room.s.b_2.b(_cursor, "scan_action_id");
         int _cursorIndexOfActionName = androidx.room.s.b_2.b(_cursor, "scan_action_name");
         int _cursorIndexOfActionStatus = androidx.room.s.b_2.b(_cursor, "scan_action_status");
         int _cursorIndexOfGuestName = androidx.room.s.b_2.b(_cursor, "scan_guest_name");
         int _cursorIndexOfGuestAge = androidx.room.s.b_2.b(_cursor, "scan_guest_age");
         int _cursorIndexOfGuestGender = androidx.room.s.b_2.b(_cursor, "scan_guest_gender");
         int _cursorIndexOfReason = androidx.room.s.b_2.b(_cursor, "scan_action_reason");
         int _cursorIndexOfLicense = androidx.room.s.b_2.b(_cursor, "scan_guest_license");
         int _cursorIndexOfScanTime = androidx.room.s.b_2.b(_cursor, "scan_time");
         // Sized to the row count so the list does not grow while rows are added.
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
            _result.add(new IdDemoScan(_tmpActionID, _tmpActionName, _tmpActionStatus, _tmpGuestName, _tmpGuestAge, _tmpGuestGender, _tmpReason, _tmpLicense, _tmpScanTime));
         }

         scans = _result;
      } finally {
         _cursor.close();
         _statement.f();
      }

      return scans;
   }

   @Override
   public IdDemoScan getLatestScanByLicenseAndName(String license, String name) {
      // Both license and name must match exactly. Among rows with equal scan_time, SQL does not
      // fix which one LIMIT 1 keeps.
      String _sql = "SELECT * FROM iddemoscans WHERE scan_guest_license = ? AND scan_guest_name= ? ORDER BY scan_time DESC LIMIT 1";
      androidx.room.m _statement = androidx.room.m.c(_sql, 2);
      int _argIndex = 1;
      if (license == null) {
         _statement.Z(_argIndex);
      }
    else {
         _statement.I(_argIndex, license);
      }

      _argIndex = 2;
      if (name == null) {
         _statement.Z(_argIndex);
      }
    else {
         _statement.I(_argIndex, name);
      }

      this.__db.b();
      androidx.room.j db = this.__db;
      Cursor _cursor = androidx.room.s.c_2.b(db, _statement, false, null);

      IdDemoScan scan;
      try {
         int _cursorIndexOfActionID = androidx.room.s.b_2.b(_cursor, "scan_action_id");
         int _cursorIndexOfActionName = androidx.room.s.b_2.b(_cursor, "scan_action_name");
         int _cursorIndexOfActionStatus = androidx.room.s.b_2.b(_cursor, "scan_action_status");
         int _cursorIndexOfGuestName = androidx.room.s.b_2.b(_cursor, "scan_guest_name");
         int _cursorIndexOfGuestAge = androidx.room.s.b_2.b(_cursor, "scan_guest_age");
         int _cursorIndexOfGuestGender = androidx.room.s.b_2.b(_cursor, "scan_guest_gender");
         int _cursorIndexOfReason = androidx.room.s.b_2.b(_cursor, "scan_action_reason");
         int _cursorIndexOfLicense = androidx.room.s.b_2.b(_cursor, "scan_guest_license");
         int _cursorIndexOfScanTime = androidx.room.s.b_2.b(_cursor, "scan_time");
         IdDemoScan _result;
         // No row means the method returns null, never an empty record.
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
         _statement.f();
      }

      return scan;
   }

   @Override
   public IdDemoScan getLatestScanByLicenseNameAndStatus(String license, String name, int status) {
      // Same as the license-and-name lookup, but the newest row must also carry the given status.
      String _sql = "SELECT * FROM iddemoscans WHERE (scan_guest_license = ? AND scan_guest_name= ?) AND (scan_action_status= ?) ORDER BY scan_time DESC LIMIT 1";
      androidx.room.m _statement = androidx.room.m.c(_sql, 3);
      int _argIndex = 1;
      if (license == null) {
         _statement.Z(_argIndex);
      }
    else {
         _statement.I(_argIndex, license);
      }

      _argIndex = 2;
      if (name == null) {
         _statement.Z(_argIndex);
      }
    else {
         _statement.I(_argIndex, name);
      }

      _argIndex = 3;
      // status is an int, so unlike the string arguments it has no null path.
      _statement.v0(_argIndex, status);
      this.__db.b();
      androidx.room.j db = this.__db;
      Cursor _cursor = androidx.room.s.c_2.b(db, _statement, false, null);

      IdDemoScan scan;
      try {
         int _cursorIndexOfActionID = androidx.room.s.b_2.b(_cursor, "scan_action_id");
         int _cursorIndexOfActionName = androidx.room.s.b_2.b(_cursor, "scan_action_name");
         int _cursorIndexOfActionStatus = androidx.room.s.b_2.b(_cursor, "scan_action_status");
         int _cursorIndexOfGuestName = androidx.room.s.b_2.b(_cursor, "scan_guest_name");
         int _cursorIndexOfGuestAge = androidx.room.s.b_2.b(_cursor, "scan_guest_age");
         int _cursorIndexOfGuestGender = androidx.room.s.b_2.b(_cursor, "scan_guest_gender");
         int _cursorIndexOfReason = androidx.room.s.b_2.b(_cursor, "scan_action_reason");
         int _cursorIndexOfLicense = androidx.room.s.b_2.b(_cursor, "scan_guest_license");
         int _cursorIndexOfScanTime = androidx.room.s.b_2.b(_cursor, "scan_time");
         IdDemoScan _result;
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
         _statement.f();
      }

      return scan;
   }
}
