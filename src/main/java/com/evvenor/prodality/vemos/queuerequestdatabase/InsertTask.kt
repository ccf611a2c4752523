/*
 * Runs one insert or delete on the local demo scan and ban tables off the main thread, choosing
 * the DAO by table name and request type, then reports back to the listener on the main thread.
 */
package com.evvenor.prodality.vemos.queuerequestdatabase

import android.os.AsyncTask
import android.util.Log

// requestType: 2 = insert, 3 = delete
class InsertTask(private var data: Any,
                 private var database: QueueRequestDatabase, private var requestType: Int, private var table: String, private var listener: StatusListener) : AsyncTask<String, Void, String>() {

    /**
     * Only scan inserts, ban inserts and ban deletes do anything; any other pairing of table and
     * type does nothing.
     */
    override fun doInBackground(vararg params: String): String {
        if (table == "iddemoscans") {
            if (requestType == 2) { //Insert
                val id = database.idDemoScanDao.insert(data as IdDemoScan)
                Log.e("Demo scan inserted id", "" + id)
            }

        } else if (table == "iddemobans") {
            if (requestType == 2) { //Insert
                val id = database.idDemoBanDao.insert(data as IDDemoBan)
                Log.e("Demo Ban inserted id", "" + id)
            } else if (requestType == 3) { //Delete
                val ban = data as IDDemoBan
                database.idDemoBanDao.deleteByLicenseAndName(ban.license, ban.guestName)
            }

        }

        return ""
    }

    override fun onPostExecute(result: String) {
        super.onPostExecute(result)
        // The status is true even when no branch ran.
        listener.onStatus(true, requestType)
    }
}
