/*
 * Background job that sends queued requests. doInBackground reads all rows through the action DAO
 * and hands the first one to an APILocalRequest. onPostExecute then passes the boolean result to
 * onSyncResult. Only a true result updates HomeActivity's sync status; a false result is only
 * logged.
 */
package com.evvenor.prodality.vemos.queuerequestdatabase;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.evvenor.prodality.vemos.ui.home.HomeActivity;

import java.util.List;

public final class RequestSyncTask extends AsyncTask<Void, Void, Boolean> {
    private QueueRequestDatabase database;

    /**
     * Runs on AsyncTask's worker thread, which keeps the database read off the main thread.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(params, "params");
        QueueRequestDao actionDao = database.getActionDao();

        boolean status = true;
        List<QueueRequest> actions = actionDao.getAll();

        // Only the oldest queued request is sent per run
        if(!actions.isEmpty()) {
            APILocalRequest request = new APILocalRequest(context, actions.get(0), false);
            // The result is false once a request is handed to execute, whatever its outcome;
            // it is true only for an empty queue.
            status = false;
             request.execute();
        }
        return status;
    }

    /**
     * Called on the main thread from onPostExecute; a false status leaves HomeActivity's sync
     * status unchanged.
     */
    protected void onSyncResult(boolean status) {

        if(status){
            HomeActivity.Companion.setSyncStatus(status);
            Log.e("Request sync completed", "status "+status);
        }else {
            Log.e("Request sync not done", "sync status "+HomeActivity.Companion.getSyncStatus() + "   : postexecute value  --  "+status);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onSyncResult(result);
    }

    private final Context context;

    /**
     * Both arguments are required; a null for either throws before any field is set.
     */
    public RequestSyncTask(QueueRequestDatabase _database, Context _context) {
        super();
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(_database, "_database");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(_context, "_context");
        this.database = _database;
        this.context = _context;
    }
}
