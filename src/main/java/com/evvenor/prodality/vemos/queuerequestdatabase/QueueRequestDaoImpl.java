package com.evvenor.prodality.vemos.queuerequestdatabase;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class QueueRequestDaoImpl implements QueueRequestDao {
    private final androidx.room.j __db;
    private final androidx.room.c_2<QueueRequest> __insertionAdapterOfQueueRequest;
    private final androidx.room.b_2<QueueRequest> __deletionAdapterOfQueueRequest;

    public QueueRequestDaoImpl(androidx.room.j __db) {
        super();
        this.__db = __db;
        this.__insertionAdapterOfQueueRequest = new androidx.room.c_2<QueueRequest>(__db) {
            @Override
            public String d() {
                // An actionID of 0 is written as NULL, and any conflicting row is replaced.
                return "INSERT OR REPLACE INTO `actions` (`action_id`,`action_name`,`action_url`,`action_data`,`action_venue`,`action_user`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            public void g(b.n.a.f_2 stmt, QueueRequest value) {
                // Bind positions 1 to 6 follow the column list in the INSERT above.
                stmt.v0(1, value.getActionID());
                if (value.getActionName() == null) {
                    stmt.Z(2);
                } else {
                    stmt.I(2, value.getActionName());
                }
                if (value.getActionUrl() == null) {
                    stmt.Z(3);
                } else {
                    stmt.I(3, value.getActionUrl());
                }
                if (value.getActionData() == null) {
                    stmt.Z(4);
                } else {
                    stmt.I(4, value.getActionData());
                }
                if (value.getActionVenue() == null) {
                    stmt.Z(5);
                } else {
                    stmt.I(5, value.getActionVenue());
                }
                if (value.getActionUser() == null) {
                    stmt.Z(6);
                } else {
                    stmt.I(6, value.getActionUser());
                }
            }
        };
        this.__deletionAdapterOfQueueRequest = new androidx.room.b_2<QueueRequest>(__db) {
            @Override
            public String d() {
                // Only action_id is matched. The other fields of the passed request are ignored.
                return "DELETE FROM `actions` WHERE `action_id` = ?";
            }

            @Override
            public void g(b.n.a.f_2 stmt, QueueRequest value) {
                stmt.v0(1, value.getActionID());
            }
        };
    }

    /**
     * c, r and g wrap the adapter call. r runs only if the call returned, and g always runs.
     */
    @Override
    public void insert(QueueRequest request) {
        this.__db.b();
        this.__db.c();

        try {
            this.__insertionAdapterOfQueueRequest.h(request);
            this.__db.r();
        } finally {
            this.__db.g();
        }

    }

    /**
     * Same wrapping as insert.
     */
    @Override
    public void delete(QueueRequest request) {
        this.__db.b();
        this.__db.c();

        try {
            this.__deletionAdapterOfQueueRequest.h(request);
            this.__db.r();
        } finally {
            this.__db.g();
        }

    }

    @Override
    public List<QueueRequest> getAll() {
        // LIMIT 1 caps the result at one row. With no ORDER BY, which row comes back is up to the
        // database.
        String _sql = "SELECT * FROM actions LIMIT 1";
        // The query has no bind arguments, hence the count of 0.
        androidx.room.m _statement = androidx.room.m.c(_sql, 0);
        this.__db.b();
        Cursor _cursor = androidx.room.s.c_2.b(this.__db, _statement, false, null);

        List<QueueRequest> requests;
        try {
            int _cursorIndexOfActionID = androidx.room.s.b_2.b(_cursor, "action_id");
            int _cursorIndexOfActionName = androidx.room.s.b_2.b(_cursor, "action_name");
            int _cursorIndexOfActionUrl = androidx.room.s.b_2.b(_cursor, "action_url");
            int _cursorIndexOfActionData = androidx.room.s.b_2.b(_cursor, "action_data");
            int _cursorIndexOfActionVenue = androidx.room.s.b_2.b(_cursor, "action_venue");
            int _cursorIndexOfActionUser = androidx.room.s.b_2.b(_cursor, "action_user");
            List<QueueRequest> _result = new ArrayList<>(_cursor.getCount());

            while (_cursor.moveToNext()) {
                long _tmpActionID = _cursor.getLong(_cursorIndexOfActionID);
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
            // Cursor and statement are released even if building a request throws.
            _cursor.close();
            _statement.f();
        }

        return requests;
    }
}
