/*
 * Performs a single insert or delete of one QueueRequest on AsyncTask's worker thread through the
 * database's action DAO. The constructor fixes the request, the database and an integer action
 * code. doInBackground reads that code, makes at most one DAO call and returns null in every case.
 */
package com.evvenor.prodality.vemos.queuerequestdatabase;

import android.os.AsyncTask;

public final class QueueRequestWriteTask extends AsyncTask<String, Void, String> {
    private QueueRequest queueRequest;
    private QueueRequestDatabase database;
    private int action;

    public QueueRequestWriteTask(QueueRequest _queueRequest, QueueRequestDatabase _database, int action) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(_queueRequest, "_queueRequest");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(_database, "_database");
        this.queueRequest = _queueRequest;
        this.database = _database;
        this.action = action;
    }

    // action 1 inserts the request, action 0 deletes it
    @Override
    protected String doInBackground(String... params) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(params, "params");
        // Any code other than 1 or 0 falls through with no database call.
        int action = this.action;
        if (action == 1)
            this.database.getActionDao().insert(this.queueRequest);
        else if (action == 0)
            this.database.getActionDao().delete(this.queueRequest);
        return null;
    }

}
