/*
 * Fetches data for the ID-scan screens and hands it to the attached GuestView. It loads one
 * guest's gender and age from Firestore, a live feed of the venue's scans since a given time of
 * day, demo history through a DemoQueryTask, and fixed lists of reasons. Firestore callbacks and
 * onResult arrive asynchronously, and most of them reach the view through getView()!!, so a view
 * has to stay attached until they fire. loadDayHistory keeps its snapshot listener open and stores
 * the registration, which callers fetch with getListenerRegistration to stop updates.
 */
package com.evvenor.prodality.vemos.ui.dayhistory

import android.util.Log
import android.view.View
import app.base.BasePresenter
import app.base.MvpPresenter
import app.database.ActionRecord
import app.settings.AppSettings
import app.util.FirestoreClient
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.evvenor.prodality.vemos.library.VemosIDScan
import com.evvenor.prodality.vemos.queuerequestdatabase.DemoQueryTask
import com.evvenor.prodality.vemos.queuerequestdatabase.ResultListener

class IdScanPresenter() :
    BasePresenter<GuestView>(),
    MvpPresenter<GuestView>, ResultListener {

    /**
     * Set by each loadDayHistory call, replacing the registration stored before.
     */
    private var listenerRegistration: ListenerRegistration? = null

    /**
     * Shows a loading indicator on view. Both the success path and GuestLoadErrorListener hide it,
     * so it is cleared whether the document exists, is missing or fails to load.
     */
    fun loadGuestInfo(venueID: String, id: String, view: View){
        AppSettings.DateFormatter.showLoading(view)
        FirestoreClient.venueCollection()
            .document(venueID)
            .collection("guests")
            .document(id)
            .get()
            .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
                override fun onSuccess(documentSnapshot: DocumentSnapshot?) {
                    if (documentSnapshot != null && documentSnapshot.exists()) {
                        val guest = ActionRecord()
                        val data = documentSnapshot.data as Map<String, Any>
                        var gender = data["gender"]
                        if (gender != null) {
                            // Single-letter codes become words, e.g. "m" gives "Gender: Male"; any
                            // other value is shown as stored.
                            if (gender.toString().equals("m", ignoreCase = true)) gender = "Male" else if (gender.toString()
                                    .equals(
                                        "f",
                                        ignoreCase = true
                                    )
                            ) gender = "Female"
                            // The gender and age fields of ActionRecord carry display lines for
                            // the guest.
                            guest.gender = "Gender: $gender"
                        }
                        var age = data["birthday"]
                        if (age != null) {
                            // Going through Double accepts a stored whole or floating-point
                            // number, e.g. 1.0E12 becomes 1000000000000.
                            val birthday = age.toString().toDouble().toLong()
                            age = AppSettings.DateFormatter.calculateAge(System.currentTimeMillis(), birthday)
                            guest.age = "Age: $age"
                        }
                        AppSettings.DateFormatter.hideLoading(view)
                        // A guest is shown even when neither field is present, with both display
                        // lines left unset.
                        getView()?.showGuest(guest)
                    } else {
                        AppSettings.DateFormatter.hideLoading(view)
                        // For a missing document the view is not called; only the indicator is
                        // hidden and the absence logged.
                        Log.e("IDScan_Fire_store ", "No guest data")
                    }
                }
            }).addOnFailureListener(GuestLoadErrorListener(view))
    }

    fun loadBanList(){
        val actionRecord = ActionRecord()
        val task = DemoQueryTask(
            actionRecord,
            VemosIDScan.getQueueDatabase()!!,
            "all_demo_ban_list",
            "iddemobans",
            this)
        task.execute()
    }

    override fun onResult(success: Boolean, requestType: String, data: java.util.ArrayList<Any>) {
        // Only successful results of the "all_demo_history" request, which loadScanHistory starts,
        // are passed to the view. Other request types are not acted on.
        if(success && requestType == "all_demo_history"){
            getView()!!.showDayHistory(data as java.util.ArrayList<History>)
        }
    }

    fun loadScanHistory(hour: Int, minute: Int){
        val actionRecord = ActionRecord()
        // The time window is carried to the query through scanTime.
        actionRecord.scanTime = AppSettings.DateFormatter.getStartTimestamp(hour, minute)
        val task = DemoQueryTask(
            actionRecord,
            VemosIDScan.getQueueDatabase()!!,
            "all_demo_history",
            "iddemoscans",
            this
        )
        task.execute()
    }

    fun loadDayHistory(venueID: String, hour: Int, minute: Int) {
        // Matches every scan with a timestamp at or after the start of the given hour and minute,
        // newest first. The listener fires again on each change until its registration is removed.
        listenerRegistration = FirestoreClient.venueCollection()
            .document(venueID)
            .collection("idscanHistory")
            .whereGreaterThanOrEqualTo("timestamp", AppSettings.DateFormatter.getStartTimestamp(hour, minute))
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(value: QuerySnapshot?, error: FirebaseFirestoreException?) {
                    // An error is only logged and the code below still runs. When the snapshot is
                    // null, an empty list is sent to the view.
                    if (error != null) {
                        Log.e("IDScan_Fire_store ", "Error while getting day history", error)
                    }
                    val history = java.util.ArrayList<History>()
                    if (value == null || value.isEmpty) {
                    } else {
                        for (s in value) {
                            val item = s.data
                            // value is reused for each field read in turn, and absent fields fall
                            // back to "" or -1.
                            var value = item["guest"]
                            val guest = value?.toString() ?: ""
                            var name = ""
                            value = item["guestName"]
                            if (value != null) {
                                name = value.toString()
                            }
                            value = item["license"]
                            val license = value?.toString() ?: ""
                            var status = -1
                            value = item["status"]
                            if (value != null) {
                                // Unknown or non-string statuses stay -1, e.g. "admit" gives 2 and
                                // "vip" gives -1.
                                status = if (value == "ban") 1 else if (value == "admit") 2 else if (value == "deny") 3 else if (value == "unban") 4 else if (value == "out") 5 else -1
                            }
                            var time = ""
                            value = item["timestamp"]
                            if (value != null) {
                                // The timestamp goes through Double so both integer and
                                // floating-point stored values parse.
                                time = AppSettings.DateFormatter.formatTimestamp(
                                    value.toString().toDouble().toLong(),
                                    "time"
                                )
                            }
                            value = item["reason"]
                            val reason = value?.toString() ?: ""
                            var checkInType = ""
                            var manual = false
                            value = item["manual"]
                            if (value != null) {
                                // manual also decides below whether the entry is listed, and
                                // checkInType stays "" when the field is absent.
                                manual = value as Boolean
                                checkInType = if (manual) "Manual" else "Scan"
                            }
                            value = item["gender"]
                            val gender = value?.toString() ?: ""
                            value = item["count"]
                            if (value != null) {
                                // A manual entry counting more than one guest has its name
                                // replaced, e.g. count 3 gives "3 Manual guy in".
                                val count = value as Long?
                                if (count!! > 1) {
                                    if (checkInType.equals("Manual", ignoreCase = true)) {
                                        name = "$count Manual guy in"
                                    }
                                }
                            }
                            // Check-outs and manual admissions are not listed
                            if (status != 5 && (!manual || status != 2)) {
                                // Fields that the snapshot does not hold are passed as empty
                                // strings or zero.
                                val h = History(
                                    time,
                                    name,
                                    status,
                                    "",
                                    gender,
                                    reason,
                                    checkInType,
                                    license,
                                    0,
                                    "",
                                    "",
                                    "",
                                    "",
                                    0,
                                    0,
                                    guest
                                )
                                history.add(h)
                            }
                        }
                    }
                    // Sent after every snapshot, so the view receives the complete current list
                    // each time rather than only the changes.
                    getView()!!.showDayHistory(history)
                }
            })
    }

    fun getListenerRegistration(): ListenerRegistration? {
        return listenerRegistration
    }

    /**
     * reasonType "banreasons" picks the first list and any other value picks the second. Nothing
     * is fetched, so the view gets the result at once.
     */
    fun loadReasons(reasonType: String) {
        val banReasons = ArrayList<BanReason>()
        val defaultArray = if (reasonType == "banreasons") arrayOf(
            "Theft",
            "Sexual Harassment",
            "Assault",
            "Drug, Illegal Activities",
            "Weapon",
            "Trespassing",
            "Disrespect Towards Staff",
            "Property Damage",
            "Repeated Incidents"
        ) else arrayOf(
            "Too Intoxicated",
            "Under Age",
            "Dress Code Violation",
            "Expired ID",
            "Invalid ID",
            "Staff Incident",
            "Banned Guest",
            "Duplicate Scan",
            "Fake ID"
        )
        for (s in defaultArray) {
            banReasons.add(BanReason(s))
        }
        getView()!!.showBanReasons(banReasons)
    }

    /**
     * Hides the loading indicator shown by loadGuestInfo and logs the exception. The view is not
     * told of the failure.
     */
    private class GuestLoadErrorListener(val view: View) : OnFailureListener {
        override fun onFailure(exception: Exception) {
            AppSettings.DateFormatter.hideLoading(view)
            Log.e("IDScan_Fire_store ", "Error getting guest data: ", exception)
        }
    }

}
