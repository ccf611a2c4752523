/*
 * Runs one read against the demo scan or ban tables on AsyncTask's worker thread and hands the
 * rows back through a ResultListener. The constructor fixes the table name, the request type, a
 * guest record that supplies the lookup keys, and the listener. doInBackground picks a branch from
 * the table and request type, queries the matching DAO and turns each row into a History, BanItem
 * or ActionRecord object. onPostExecute then reports the list to the listener on the main thread.
 */
package com.evvenor.prodality.vemos.queuerequestdatabase;

import android.os.AsyncTask;

import app.database.ActionRecord;
import app.settings.AppSettings;
import com.evvenor.prodality.vemos.ui.banlist.BanItem;
import com.evvenor.prodality.vemos.ui.dayhistory.History;

import java.util.ArrayList;
import java.util.List;

public final class DemoQueryTask extends AsyncTask<String, Void, ArrayList<Object>> {
    /**
     * Source of the lookup keys: license, guest name, action status or scan time, depending on the
     * branch taken.
     */
    private ActionRecord guest;
    private QueueRequestDatabase database;
    /**
     * Together these select the branch in doInBackground; a pair that matches no branch produces
     * an empty list.
     */
    private String requestType, table;
    private ResultListener listener;

    /**
     * checkNotNullParameter throws on any null argument, so every field is set once the
     * constructor returns.
     */
    public DemoQueryTask(ActionRecord guest, QueueRequestDatabase database, String requestType, String table, ResultListener listener) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(guest, "guest");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(database, "database");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(requestType, "requestType");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(table, "table");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(listener, "listener");
        this.guest = guest;
        this.database = database;
        this.requestType = requestType;
        this.table = table;
        this.listener = listener;
    }

    @Override
    protected ArrayList<Object> doInBackground(String... params) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(params, "params");
        ArrayList<Object> result = new ArrayList<Object>();
        if (kotlin.jvm.internal.Intrinsics.areEqual(this.table, "iddemoscans")) {
            if (kotlin.jvm.internal.Intrinsics.areEqual(this.requestType,"all_demo_history")) {
                result.clear();
                // The guest's scanTime serves as the inclusive lower bound on scan_time.
                List<IdDemoScan> scanHistory = database.getIDDemoScanDao().getScansSince(this.guest.getScanTime());
                for (IdDemoScan scan: scanHistory) {
                    // Scan times here use the "time" pattern, while the ban list below uses
                    // "datetime".
                    String dateTime = AppSettings.DateFormatter.formatTimestamp(scan.getScanTime(),"time");
                    // Each scan becomes a History row labelled "Scan" with its id passed as text
                    // in the last argument; the list keeps the DAO's newest-first order.
                    result.add(new History(dateTime,scan.getGuestName(),scan.getActionStatus(),scan.getGuestAge(), scan.getGuestGender(), scan.getReason(),"Scan",scan.getLicense(),0,"","","","",0,0L,String.valueOf(scan.getActionID())));
                }
            }
            else if (kotlin.jvm.internal.Intrinsics.areEqual(this.requestType,"get_deny_guest")) {
                result.clear();
                // Matched on the guest's license, guest name and action status.
                IdDemoScan scan = database.getIDDemoScanDao().getLatestScanByLicenseNameAndStatus(this.guest.getLicense(),this.guest.getGuestName(), this.guest.getActionStatus());
                // A missing match leaves the list empty, which onPostExecute reports as failure.
                if (scan != null) {
                    // This local record hides the guest field; the field has already supplied the
                    // keys for the query above.
                    ActionRecord guest = new ActionRecord();
                    guest.setLicense(scan.getLicense());
                    guest.setDescription(scan.getReason());
                    // The returned record carries the scan id as text in entryId.
                    guest.setScanTime(scan.getScanTime());
                    guest.setEntryId(String.valueOf(scan.getActionID()));
                    guest.setActionStatus(scan.getActionStatus());
                    result.add(guest);
                }
            }
            else if (kotlin.jvm.internal.Intrinsics.areEqual(this.requestType,"get_last_scan_time")) {
                result.clear();
                // Unlike the deny lookup, status is not part of the match, so the newest scan for
                // this license and name counts whatever its status.
                IdDemoScan scan = database.getIDDemoScanDao().getLatestScanByLicenseAndName(this.guest.getLicense(),this.guest.getGuestName());
                if (scan != null) {
                    // Only the scan time is copied; the record's other fields keep whatever
                    // ActionRecord's no-argument constructor gives them.
                    ActionRecord guest = new ActionRecord();
                    guest.setScanTime(scan.getScanTime());
                    result.add(guest);
                }
            }
        }
        else if (kotlin.jvm.internal.Intrinsics.areEqual(this.table, "iddemobans")) {
            if (kotlin.jvm.internal.Intrinsics.areEqual(this.requestType, "get_ban_guest")) {
                result.clear();
                // Null when no ban matches both license and name, which leaves the result empty.
                IDDemoBan ban = database.getIDDemoBanDao().findLatestByLicenseAndName(this.guest.getLicense(),this.guest.getGuestName());
                if (ban != null) {
                    ActionRecord guest = new ActionRecord();
                    guest.setLicense(ban.getLicense());
                    guest.setDescription(ban.getReason());
                    // Same field mapping as the scan lookup, plus gender, age and guest
                    // name.
                    guest.setScanTime(ban.getScanTime());
                    guest.setEntryId(String.valueOf(ban.getActionId()));
                    guest.setActionStatus(ban.getActionStatus());
                    guest.setGender(ban.getGuestGender());
                    guest.setAge(ban.getGuestAge());
                    guest.setGuestName(ban.getGuestName());
                    result.add(guest);
                }
            }
            else if (kotlin.jvm.internal.Intrinsics.areEqual(this.requestType, "all_demo_ban_list")) {
                result.clear();
                // Every ban row is converted, with no filter on the guest.
                List<IDDemoBan> bans = database.getIDDemoBanDao().getAllBans();
                for (IDDemoBan ban : bans) {
                    String dateTime = AppSettings.DateFormatter.formatTimestamp(ban.getScanTime(),"datetime");
                    // The ban's scan time is shown as a "datetime" string, and its action id goes
                    // in as text in the last argument.
                    result.add(new BanItem("demo","","",0L,"","","",ban.getLicense(),ban.getReason(),"",dateTime,"", ban.getGuestName(),String.valueOf(ban.getActionId())));
                }
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(ArrayList<Object> result) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(result, "result");
        super.onPostExecute(result);
        if (!result.isEmpty()) {
            this.listener.onResult(true, this.requestType, result);
        }
        else {
            this.listener.onResult(false, this.requestType, result);
        }
    }

}
