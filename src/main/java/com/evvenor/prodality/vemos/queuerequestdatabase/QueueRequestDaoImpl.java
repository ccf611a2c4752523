/*
 * Implements QueueRequestDao with Room over the actions table. The constructor builds two reusable
 * statements: an insert that maps QueueRequest fields to six columns, and a delete keyed on
 * action_id. insert and delete each run their statement inside a transaction that commits only if
 * the statement returns. getAll runs a query capped at one row, maps each cursor row back into a
 * QueueRequest, and then closes the cursor and releases the statement.
 */
package com.evvenor.prodality.vemos.queuerequestdatabase;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class QueueRequestDaoImpl implements QueueRequestDao {
    private final androidx.room.RoomDatabase __db;
    private final androidx.room.EntityInsertionAdapter<QueueRequest> __insertionAdapterOfQueueRequest;
    private final androidx.room.EntityDeletionOrUpdateAdapter<QueueRequest> __deletionAdapterOfQueueRequest;

    public QueueRequestDaoImpl(androidx.room.RoomDatabase __db) {
        super();
        this.__db = __db;
        this.__insertionAdapterOfQueueRequest = new androidx.room.EntityInsertionAdapter<QueueRequest>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) stores an actionID of 0 as NULL. OR REPLACE replaces a row that
                // conflicts on a unique constraint instead of failing.
                return "INSERT OR REPLACE INTO `actions` (`action_id`,`action_name`,`action_url`,`action_data`,`action_venue`,`action_user`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, QueueRequest value) {
                stmt.bindLong(1, value.getActionID());
                if (value.getActionName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getActionName());
                }
                if (value.getActionUrl() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getActionUrl());
                }
                if (value.getActionData() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getActionData());
                }
                if (value.getActionVenue() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getActionVenue());
                }
                if (value.getActionUser() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getActionUser());
                }
            }
        };
        this.__deletionAdapterOfQueueRequest = new androidx.room.EntityDeletionOrUpdateAdapter<QueueRequest>(__db) {
            @Override
            public String createQuery() {
                // Only the id is bound, so the delete removes rows whose action_id equals it
                // regardless of the other fields; a request with no matching row deletes nothing.
                return "DELETE FROM `actions` WHERE `action_id` = ?";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, QueueRequest value) {
                stmt.bindLong(1, value.getActionID());
            }
        };
    }

    /**
     * beginTransaction, setTransactionSuccessful and endTransaction wrap the adapter call.
     * setTransactionSuccessful runs only if the call returned, and endTransaction always runs.
     */
    @Override
    public void insert(QueueRequest request) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();

        try {
            this.__insertionAdapterOfQueueRequest.insert(request);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }

    @Override
    public void delete(QueueRequest request) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();

        try {
            this.__deletionAdapterOfQueueRequest.handle(request);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }

    @Override
    public List<QueueRequest> getAll() {
        // LIMIT 1 with no ORDER BY means the returned list holds zero or one request, whichever
        // row SQLite yields first.
        String _sql = "SELECT * FROM actions LIMIT 1";
        androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = androidx.room.util.DBUtil.query(this.__db, _statement, false, null);

        List<QueueRequest> requests;
        try {
            // Columns are found by name, so the column order of SELECT * doesn't matter; a missing
            // column throws before the loop starts.
            int _cursorIndexOfActionID = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "action_id");
            int _cursorIndexOfActionName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "action_name");
            int _cursorIndexOfActionUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "action_url");
            int _cursorIndexOfActionData = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "action_data");
            int _cursorIndexOfActionVenue = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "action_venue");
            int _cursorIndexOfActionUser = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "action_user");
            List<QueueRequest> _result = new ArrayList<>(_cursor.getCount());

            while (_cursor.moveToNext()) {
                long _tmpActionID = _cursor.getLong(_cursorIndexOfActionID);
                // A NULL text value reaches the QueueRequest constructor as null and makes it
                // throw.
                String _tmpActionName = _cursor.getString(_cursorIndexOfActionName);
                String _tmpActionUrl = _cursor.getString(_cursorIndexOfActionUrl);
                String _tmpActionData = _cursor.getString(_cursorIndexOfActionData);
                String _tmpActionVenue = _cursor.getString(_cursorIndexOfActionVenue);
                String _tmpActionUser = _cursor.getString(_cursorIndexOfActionUser);

                _result.add(
                        new QueueRequest(
                                _tmpActionID,
                                _tmpActionName,
                                _tmpActionUrl,
                                _tmpActionData,
                                _tmpActionVenue,
                                _tmpActionUser));
            }

            requests = _result;
        } finally {
            // Runs whether or not the mapping threw, returning the statement to Room's pool.
            _cursor.close();
            _statement.release();
        }

        return requests;
    }
}
