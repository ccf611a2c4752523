/*
 * Runs the home screen for ID scanning. On create it inflates the layout, registers a connectivity
 * receiver and shows the ID scan fragment. Outside demo mode it then runs a chain of Firestore
 * reads: venue standing, then the id-scan upgrade, then hours, location state and the ban list. In
 * demo mode it shows a banner and listens for local broadcasts of the remaining scan count. Two
 * snapshot listeners replace the companion's ban list and day history with fresh lists, and three
 * toggle icons swap the fragment container between ID scan, day history, ban list and guest count.
 * Queued offline requests are synced on the first reconnect while the companion's first-run flag
 * is set, and onDestroy undoes the listeners and receivers.
 */
package com.evvenor.prodality.vemos.ui.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.resource.ResourceIds
import app.base.BaseActivity
import app.settings.AppSettings
import app.util.FirestoreClient
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.evvenor.prodality.vemos.R
import com.evvenor.prodality.vemos.library.ConnectivityReceiver
import com.evvenor.prodality.vemos.library.VemosIDScan
import com.evvenor.prodality.vemos.queuerequestdatabase.QueueRequest
import com.evvenor.prodality.vemos.queuerequestdatabase.APILocalRequest
import com.evvenor.prodality.vemos.queuerequestdatabase.QueueRequestDatabase
import com.evvenor.prodality.vemos.queuerequestdatabase.QueueRequestWriteTask
import com.evvenor.prodality.vemos.queuerequestdatabase.RequestSyncTask
import com.evvenor.prodality.vemos.ui.account.CreateAccountActivity
import com.evvenor.prodality.vemos.ui.banlist.BanItem
import com.evvenor.prodality.vemos.ui.banlist.BanListFragment
import com.evvenor.prodality.vemos.ui.dayhistory.History
import com.evvenor.prodality.vemos.ui.idscan.IdScanFragment
import com.evvenor.prodality.vemos.ui.guestcount.GuestCountFragment
import com.evvenor.prodality.vemos.ui.login.LoginActivity
import com.evvenor.prodality.vemos.ui.menu.ChangeVenueActivity
import com.evvenor.prodality.vemos.ui.dayhistory.DayHistoryFragment

/**
 * Acts as the listener both for completed queued requests and for connectivity changes, so it is
 * passed to RequestSyncTask and set on ConnectivityReceiver.
 */
class HomeActivity : BaseActivity(), APILocalRequest.LocalRequestListener, ConnectivityReceiver.ConnectivityListener {

    /**
     * Points at the IdScanFragment most recently put in the container. It is replaced each time a
     * panel closes back to ID scan, and it keeps pointing at that fragment while another panel is
     * showing.
     */
    private var idScanFragment: IdScanFragment? = null
    /**
     * Stays null unless the Firestore chain reaches queryDayHistory, which is why onDestroy
     * removes it with a safe call.
     */
    private var dayHistoryRegistration: ListenerRegistration? = null
    /**
     * Stays null unless the chain reaches queryBanList, for example when the venue standing is
     * missing or not active.
     */
    private var banListRegistration: ListenerRegistration? = null
    /**
     * Each of these three flags is true while its panel is closed. Tapping an icon whose flag is
     * true opens that panel and sets the other two back to true. Tapping it while its flag is
     * false returns to ID scan.
     */
    private var banListVisible = true
    private var dayHistoryVisible = true
    private var inOutVisible = true
    /**
     * Read once when the activity is constructed. A change to the setting takes effect only for a
     * new instance.
     */
    private val isDemoMode = AppSettings.isDemoMode()

    /**
     * Both lateinit fields are assigned in initScreen before any other method here reads them.
     */
    private lateinit var vemosIDScan: VemosIDScan
    private lateinit var queueRequestDatabase: QueueRequestDatabase
    /**
     * Stays null below API 21, where no receiver is registered.
     */
    private var connectivityReceiver: ConnectivityReceiver? = null

    /**
     * Registered only in demo mode, through LocalBroadcastManager, so only in-app broadcasts with
     * this action reach it.
     */
    private val demoCountReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "demo_scan_count_changed" -> {
                    // The count is read again from AppSettings rather than from the intent, so the
                    // broadcast only signals that the count changed.
                    val remaining = AppSettings.getDemoScanCount()
                    val demoStatus = findViewById<TextView>(ResourceIds.idDemoScanCount)
                    demoStatus.text = "${remaining} Demo scans remaining -"
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initScreen()
    }

    override fun onDestroy() {
        // Calling super first does not matter here, because the remaining steps only detach
        // listeners and receivers.
        super.onDestroy()
        // The day history and ban list snapshot listeners stay active until removed, so they are
        // detached here along with the receivers.
        dayHistoryRegistration?.remove()
        banListRegistration?.remove()
        unregisterConnectivityReceiver()
        // The demo receiver was registered only in demo mode, so it is unregistered under the same
        // condition.
        if (isDemoMode) {
            unregisterDemoReceiver()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result to the last IdScanFragment created, even when the day history, ban
        // list or guest count panel is showing.
        idScanFragment!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * RequestSyncTask receives this activity in loadQueueRequests, so each sent request comes back
     * here. It is deleted, and a new sync pass starts over the queue.
     */
    override fun onRequestComplete(request: QueueRequest) {
        // Remove the sent request from the local queue
        removeQueuedRequest(request)
        // Sync the queued requests
        loadQueueRequests()
    }

    /**
     * Shows the offline banner while disconnected. Only the first connected event while the
     * companion flag is true starts a queue sync, and the flag is cleared before that.
     */
    override fun onConnectivityChanged(connected: Boolean) {
        if (connected) {
            AppSettings.hideView(findViewById<RelativeLayout>(ResourceIds.bannerLayout))
            // The flag lives in the companion, so it outlives this instance. A recreated
            // HomeActivity does not sync again on reconnect unless updateFirstRun(true) is called
            // elsewhere.
            if (isFirstRun()) {
                updateFirstRun(false)
                loadQueueRequests()
            }
        }
        else AppSettings.showView(findViewById<RelativeLayout>(ResourceIds.bannerLayout))
    }

    /**
     * State here is held once per process and shared by all instances. The public getters and
     * updaters let other classes read or replace it.
     */
    companion object {
        var syncStatus = false
        /**
         * Stays null until the first day history snapshot arrives, then is replaced by a new list
         * on each snapshot.
         */
        private var dayHistory: ArrayList<History>? = null
        /**
         * Stays null until the first ban list snapshot arrives. Because storeBanList is private,
         * only code in this class can replace it.
         */
        private var banList: ArrayList<BanItem>? = null
        private var isFirstRun = true

        fun getDayHistory(): ArrayList<History>? {
            return dayHistory
        }

        fun getBanList(): ArrayList<BanItem>? {
            return banList
        }

        /**
         * Public, so code outside this class can also replace the day history that
         * DayHistoryCallback writes.
         */
        fun updateDayHistory(updatedDayHistory: ArrayList<History>){
            dayHistory = updatedDayHistory
        }

        fun isFirstRun(): Boolean {
            return isFirstRun
        }

        private fun storeBanList(updatedBanList: ArrayList<BanItem>){
            banList = updatedBanList
        }

        fun updateFirstRun(status: Boolean){
            isFirstRun = status
        }
    }

    private fun initScreen() {
        // This must run first, because every findViewById below and in setClickListeners depends
        // on the inflated layout.
        setContentView(R.layout.activity_home)

        registerConnectivityReceiver()
        setClickListeners()

        // The fragment is created before showIdScanFragment, which dereferences it with !!.
        idScanFragment = IdScanFragment()
        vemosIDScan = VemosIDScan.getInstance()
        // Requires VemosIDScan to already hold a queue database. A null return throws
        // NullPointerException here.
        queueRequestDatabase = VemosIDScan.getQueueDatabase()!!

        // display the id scan fragment
        showIdScanFragment()

        // check venue standing
        if (!isDemoMode) {
            // Shows the string preference stored under that key as the venue name, before the
            // venue checks finish.
            findViewById<TextView>(ResourceIds.venueName).text = vemosIDScan.getStringPref("is0")
            // Starts the Firestore chain. Every further venue query, and both snapshot listeners,
            // depend on it passing.
            checkVenueStanding()
        } else {
            // Demo mode never loads venue hours, so a fixed end of night is used: "0600am" gives
            // endOfNightHour 6 and endOfNightMinute 0.
            parseEndOfNight("0600am")
            // Inside with, the AppSettings helpers are called directly while findViewById still
            // resolves against the activity. Hiding the menu icon leaves the side menu unreachable
            // in demo mode.
            with(AppSettings) {
                applyLinkStyle(findViewById<TextView>(ResourceIds.idDemoScanSignUp), R.color.color_black)
                applyLinkStyle(findViewById<TextView>(ResourceIds.idDemoScanLogin), R.color.color_black)
                showView(findViewById<ConstraintLayout>(ResourceIds.idDemoBannerView))
                hideView(findViewById<ImageView>(ResourceIds.menuIcon))
                showDemoScanCount(findViewById<TextView>(ResourceIds.idDemoScanCount))
                findViewById<TextView>(ResourceIds.idDemoScanSignUp).setOnClickListener(clickListener)
                findViewById<TextView>(ResourceIds.idDemoScanLogin).setOnClickListener(clickListener)
                registerDemoReceiver()
            }
        }
    }

    /**
     * Registers broadcast receiver for connectivity change
     */
    private fun registerConnectivityReceiver() {
        // The listener is set on ConnectivityReceiver itself, not on the instance registered
        // below, so it is set on every API level.
        ConnectivityReceiver.setListener(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            connectivityReceiver = ConnectivityReceiver()
            // Registration uses CONNECTIVITY_ACTION and happens only on API 21 and above.
            // unregisterConnectivityReceiver checks the same condition.
            registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
    }

    /**
     * Registers broadcast receiver for demo scan count changes
     */
    private fun registerDemoReceiver() {
        // This action string must match the one that demoCountReceiver checks in its when branch.
        LocalBroadcastManager.getInstance(this).registerReceiver(demoCountReceiver, IntentFilter("demo_scan_count_changed"))
    }

    /**
     * Sets click listeners
     */
    private fun setClickListeners() {
        // All of these views share clickListener, which dispatches on R.id values. A view here
        // whose id has no matching branch ignores clicks.
        findViewById<ImageView>(ResourceIds.menuIcon).setOnClickListener(clickListener)
        findViewById<ImageView>(ResourceIds.menuInnerLogo).setOnClickListener(clickListener)
        findViewById<ImageView>(ResourceIds.listIcon).setOnClickListener(clickListener)
        findViewById<AppCompatTextView>(ResourceIds.logout).setOnClickListener(clickListener)
        findViewById<AppCompatTextView>(ResourceIds.changeVenue).setOnClickListener(clickListener)
        findViewById<AppCompatTextView>(ResourceIds.idScan).setOnClickListener(clickListener)
        findViewById<AppCompatTextView>(ResourceIds.settings).setOnClickListener(clickListener)
        findViewById<ImageView>(ResourceIds.timerIcon).setOnClickListener(clickListener)
        findViewById<ImageView>(ResourceIds.banIcon).setOnClickListener(clickListener)
        // Taps on the parent layout close the side menu if it is open, per the home_parent_layout
        // branch.
        findViewById<RelativeLayout>(ResourceIds.homeParentLayout).setOnClickListener(clickListener)
    }

    /**
     * Launches the id scan fragment
     */
    private fun showIdScanFragment() {
        AppSettings.replaceFragment(this, findViewById<FrameLayout>(ResourceIds.fragmentContainer).id, idScanFragment!!, false, 1004)
    }

    /**
     * Checks if the venue is active
     */
    private fun checkVenueStanding() {
        // Worked cases: a standing of "active" or "trialing" goes on to checkIdScanUpgrade. Any
        // other non-null standing, a missing document or a failed read shows the no-access dialog.
        // A document with no standing field does nothing further.
        FirestoreClient.venueCollection().document(vemosIDScan.venueId).get().addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
            override fun onSuccess(result: DocumentSnapshot?) {
                if (result != null && result.exists()) {
                    val data = result.data as Map<String, Any>
                    if (data["standing"] != null) {
                        if (data["standing"] == "active" || data["standing"] == "trialing") {
                            checkIdScanUpgrade()
                        } else run { showNoAccess(getString(R.string.venue_not_active)) }
                    }
                } else {
                    showNoAccess(getString(R.string.venue_not_active))
                    Log.d("IDScan_Fire_store ", "venue has no active status")
                }
            }
        }).addOnFailureListener(object : OnFailureListener {
            override fun onFailure(e: Exception) {
                showNoAccess(getString(R.string.venue_not_active))
                Log.e("IDScan_Fire_store ", "venue has no active status " + e.localizedMessage)
            }
        })
    }

    /**
     * Checks if the venue has id scan
     */
    private fun checkIdScanUpgrade() {
        // Reads the upgrades/id-scan document. A status of "active" starts the four follow-up
        // steps. Any other status, a missing document or a failure shows the no_idscan dialog. A
        // missing status field does nothing further.
        FirestoreClient.venueCollection().document(vemosIDScan.venueId).collection("upgrades").document("id-scan").get()
            .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
                override fun onSuccess(result: DocumentSnapshot?) {
                    if (result != null && result.exists()) {
                        val data = result.data as Map<String, Any>
                        if (data["status"] != null) {
                            if (data["status"] == "active") {
                                // The four steps start together and do not wait on each other.
                                // Only loadVenueHours leads to the day history listener.
                                hideChangeVenueIfSingle()
                                loadVenueHours()
                                queryVenueState()
                                queryBanList()
                            } else {
                                showNoAccess(getString(R.string.no_idscan))
                            }
                        }
                    } else {
                        showNoAccess(getString(R.string.no_idscan))
                        Log.e("IDScan_Fire_store ", "venue has no scan package")
                    }
                }
            }).addOnFailureListener(object : OnFailureListener {
            override fun onFailure(e: Exception) {
                showNoAccess(getString(R.string.no_idscan))
                Log.e("IDScan_Fire_store ", "venue has no scan package " + e.localizedMessage)
            }
        })
    }

    /**
     * Hides change venue if a single venue is available
     */
    private fun hideChangeVenueIfSingle() {
        // Holds only when exactly one venue is stored. The change venue entry and its divider line
        // are then collapsed, so no switch is offered.
        if (vemosIDScan.database.loadVenues().isNotEmpty() && vemosIDScan.database.loadVenues().size == 1) {
            AppSettings.collapseView(findViewById<AppCompatTextView>(ResourceIds.changeVenue))
            AppSettings.collapseView(findViewById<View>(ResourceIds.cvLineView))
        }
    }

    /**
     * Loads the venue's end of night and initiates the day history data query
     */
    private fun loadVenueHours() {
        // Reads settings/hours. A missing document only logs, so no day history listener is
        // attached.
        FirestoreClient.venueCollection().document(vemosIDScan.venueId).collection("settings").document("hours").get()
            .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
                override fun onSuccess(result: DocumentSnapshot?) {
                    if (result != null && result.exists()) {
                        val data = result.data as Map<String, Any>
                        // parseEndOfNight must run before queryDayHistory, which reads
                        // endOfNightHour and endOfNightMinute as its hour and minute.
                        if (data["endOfNight"] != null) {
                            // A non-string endOfNight value throws ClassCastException here. The
                            // raw string is also passed to vemosIDScan before it is parsed.
                            val time = data["endOfNight"] as String
                            vemosIDScan.onTimeUpdate(time)
                            parseEndOfNight(time)
                        }
                        // Runs even without an endOfNight field, using whatever endOfNightHour and
                        // endOfNightMinute already hold.
                        queryDayHistory(vemosIDScan.venueId, vemosIDScan.endOfNightHour, vemosIDScan.endOfNightMinute)
                    } else Log.e("IDScan_Fire_store ", "venue has no time")
                }
            }).addOnFailureListener(NoTimeFailureListener)
    }

    /**
     * Stores end of night data
     * @param time end of night as String. the format is 0123pm
     */
    private fun parseEndOfNight(time: String) {
        // Expects "hhmm" followed by a suffix, e.g. "0123pm" gives hour 1, min 23,
        // endOfNightHour 13 and endOfNightMinute 23. Shorter strings leave both values unchanged;
        // non-digits in the first four characters throw NumberFormatException.
        if (time.length >= 6) {
            val hour = time.substring(0, 2).toInt()
            val min = time.substring(2, 4).toInt()
            val abb = time.substring(4)

            // update the end of night
            vemosIDScan.endOfNightHour = if (abb.equals("pm", true)) hour % 12 + 12 else hour % 12
            vemosIDScan.endOfNightMinute = min
        }
    }

    /**
     * A singleton with no activity reference, so the read can complete after the activity is gone.
     * A failed hours read is only logged, at debug level.
     */
    private object NoTimeFailureListener: OnFailureListener{
        override fun onFailure(e: Exception) {
            Log.d("IDScan_Fire_store ", "venue has no time " + e.localizedMessage)
        }
    }

    /**
     * Initiates venue state query
     */
    private fun queryVenueState() {
        // Reads settings/general. When both the location map and its state are present, the state
        // is copied onto vemosIDScan as a string. Otherwise the previous state is kept.
        FirestoreClient.venueCollection().document(vemosIDScan.venueId).collection("settings").document("general").get()
            .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
                override fun onSuccess(result: DocumentSnapshot?) {
                    if (result != null && result.exists()) {
                        val data = result.data as Map<String, Any>
                        if (data["location"] != null) {
                            // A location value that is not a map throws ClassCastException.
                            val location = data["location"] as Map<*, *>
                            if (location["state"] != null) vemosIDScan.state = location["state"].toString()
                        }
                    } else Log.e("IDScan_Fire_store ", "venue has no location")
                }
            }).addOnFailureListener(NoLocationFailureListener)
    }

    private object NoLocationFailureListener:OnFailureListener{
        override fun onFailure(e: Exception) {
            Log.e("IDScan_Fire_store ", "venue has no location " + e.localizedMessage)
        }
    }


    /**
     * Initiates ban list query
     */
    private fun queryBanList() {
        val fireStore = FirestoreClient.banCollection()

        // The query keeps ban entries whose venue equals this venue id, newest first, capped at
        // 1000. The registration is kept so onDestroy can detach it.
        banListRegistration = fireStore.whereEqualTo("venue", vemosIDScan.venueId)
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(1000)
                .addSnapshotListener(BanListCallback)
    }

    /**
     * Rebuilds the whole ban list from each snapshot. A null or empty snapshot stores an empty
     * list, which replaces the previous one.
     */
    private object BanListCallback:EventListener<QuerySnapshot>{
        override fun onEvent(value: QuerySnapshot?, error: FirebaseFirestoreException?) {
            // An error is logged and the stored ban list is kept.
            error?.let { Log.e("IDScan_Fire_store ", "Error while getting ban list ${it.localizedMessage}"); return }

            val updateBanList = arrayListOf<BanItem>()
            if (value != null && !value.isEmpty) {
                value.forEach { doc ->
                    val data = doc.data
                    val name = if (data["guestName"] != null) data["guestName"].toString() else ""
                    // Each missing field falls back to "" or 0L. birthDay must be stored as a
                    // Long, or the cast throws ClassCastException.
                    updateBanList.add(BanItem(
                        whichVenue = if (data["venue"] != null) data["venue"].toString() else "",
                        addOne = if (data["addressLineOne"] != null) data["addressLineOne"].toString() else "",
                        addTwo = if (data["addressLineTwo"] != null) data["addressLineTwo"].toString() else "",
                        birthday = if (data["birthDay"] != null) data["birthDay"] as Long else 0L,
                        city = if (data["city"] != null) data["city"].toString() else "",
                        firstName = if (data["firstName"] != null) data["firstName"].toString() else "",
                        lastName = if (data["lastName"] != null) data["lastName"].toString() else "",
                        license = if (data["license"] != null) data["license"].toString() else "",
                        reason = if (data["reason"] != null) data["reason"].toString() else "",
                        state = if (data["state"] != null) data["state"].toString() else "",
                        timestamp = if (data["timestamp"] != null) AppSettings.formatTimestamp(data["timestamp"].toString().toDouble().toLong(), "datetime") else "",
                        county = if (data["county"] != null) data["county"].toString() else "",
                        guestName = if (name.isNotEmpty()) name else "",
                        entryId = doc.id))
                }
            }
            // The list is stored even when it is empty.
            storeBanList(updateBanList)
        }
    }

    /**
     * Initiates day history data query
     */
    private fun queryDayHistory(venueId: String, hour: Int, minute: Int) {
        // Lists history entries whose timestamp is at or after the start time that AppSettings
        // computes from the end-of-night hour and minute, newest first, with no limit.
        dayHistoryRegistration = FirestoreClient.venueCollection().document(venueId)
                .collection("idscanHistory")
                .whereGreaterThanOrEqualTo("timestamp", AppSettings.getStartTimestamp(hour, minute))
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .addSnapshotListener(DayHistoryCallback)
    }

    /**
     * Like BanListCallback, this holds no activity reference and replaces the companion day
     * history on every snapshot; an error keeps the stored one.
     */
    private object DayHistoryCallback:EventListener<QuerySnapshot>{
        override fun onEvent(value: QuerySnapshot?, error: FirebaseFirestoreException?) {
            error?.let { Log.e("IDScan_Fire_store ", "Error while getting day history ${it.localizedMessage}"); return }
            val newDayHistory = arrayListOf<History>()
            if (value != null && !value.isEmpty) {
                value.forEach { doc ->
                    val data = doc.data
                    val id = if (data["guest"] != null) data["guest"].toString() else ""
                    var name = if (data["guestName"] != null) data["guestName"].toString() else ""
                    val license = if (data["license"] != null) data["license"].toString() else ""
                    // Status mapping: "admit" maps to 2, "deny" to 3, "out" to 5, "ban" to 1 and
                    // "unban" to 4. A missing or unknown value maps to -1.
                    val status = if (data["status"] != null) {
                        when(data["status"]){
                            "admit" -> {
                                2
                            }
                            "deny" -> {
                                3
                            }
                            "out" -> {
                                5
                            }
                            "ban" -> {
                                1
                            }
                            "unban" -> {
                                4
                            }
                            else -> {
                                -1
                            }
                        }
                    } else -1
                    val time = if (data["timestamp"] != null) AppSettings.formatTimestamp(data["timestamp"].toString().toDouble().toLong(), "time") else ""
                    val reason = if (data["reason"] != null) data["reason"].toString() else ""
                    var isManualAdd = false
                    // guestType is "Manual" or "Scan" by the manual flag, or "" when the flag is
                    // absent. A non-Boolean value throws ClassCastException.
                    val guestType = if (data["manual"] != null) {
                        val manual = data["manual"] as Boolean
                        isManualAdd = manual
                        if (manual) {
                            "Manual"
                        } else "Scan"
                    } else ""
                    val gender = if (data["gender"] != null) data["gender"].toString() else ""

                    // For example, a manual entry with a count of 3 shows its name as "3 Manual
                    // guy in". Manual admits are dropped below, so this name appears only on
                    // manual entries with other statuses.
                    if (data["count"] != null){
                        val group = data["count"] as Long
                        if (group > 1 && guestType.equals("Manual",true)){
                            name = "${group} Manual guy in"
                        }
                    }

                    // skip guests going out and manually admitted guests
                    if (!(status == 5 || (status == 2 && isManualAdd)))
                        // A manual "deny" entry is kept, but a manual "admit" entry and any "out"
                        // entry are dropped. The remaining History fields are filled with blanks
                        // and zeros, and the guest id goes last.
                        newDayHistory.add(History(time, name, status, "", gender, reason, guestType, license,
                            0, "", "", "", "", 0, 0L, id))
                }
            }
            // Every snapshot replaces the whole companion list, including with an empty one.
            updateDayHistory(newDayHistory)
        }

    }


    private fun showNoAccess(message: String) {
        // The dialog action depends on the single-venue flag: "login" when it is set, otherwise
        // "venues".
        if (vemosIDScan.isSingleVenue) {
            AppSettings.showActionDialog(R.string.no_access, message, "login", this)
        } else AppSettings.showActionDialog(R.string.no_access, message, "venues", this)
    }

    /**
     * Loads offline queue requests
     */
    private fun loadQueueRequests() {
        // Passing this activity as the listener makes each completed request call back into
        // onRequestComplete.
        RequestSyncTask(queueRequestDatabase, this).execute()
    }

    /**
     * Unregisters the demo scan count receiver
     */
    private fun unregisterDemoReceiver(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(demoCountReceiver)
    }

    /**
     * Unregisters the connectivity receiver, which is only registered on API 21 and above
     */
    private fun unregisterConnectivityReceiver() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
        // The null check covers the case where registration was skipped or had not yet happened.
        if (connectivityReceiver != null) unregisterReceiver(connectivityReceiver)
    }

    private fun removeQueuedRequest(request: QueueRequest) {
        // Hands the sent request to QueueRequestWriteTask along with the queue database.
        QueueRequestWriteTask(request, queueRequestDatabase, 0).execute()
    }

    /**
     * Initialized while the activity is constructed, so it already exists when onCreate reaches
     * setClickListeners.
     */
    private val clickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.id_scan -> findViewById<LinearLayout>(ResourceIds.menuLayout).visibility = View.GONE
            // Worked case: tapping the list icon at the start opens day history and changes the
            // icon to close. Tapping the timer next opens guest count, sets dayHistoryVisible back
            // to true and restores the list icon.
            R.id.list_icon -> {
                if (dayHistoryVisible) {
                    findViewById<ImageView>(ResourceIds.timerIcon).setImageResource(R.drawable.icon_timer)
                    findViewById<ImageView>(ResourceIds.banIcon).setImageResource(R.drawable.icon_ban_white)
                    dayHistoryVisible = false
                    inOutVisible = true
                    banListVisible = true
                    findViewById<AppCompatTextView>(ResourceIds.titleName).text = getString(R.string.view_day_history)
                    findViewById<ImageView>(ResourceIds.listIcon).setImageResource(R.drawable.icon_close)
                    AppSettings.replaceFragment(this, findViewById<FrameLayout>(ResourceIds.fragmentContainer).id, DayHistoryFragment(), false, 1004)
                } else {
                    dayHistoryVisible = true
                    findViewById<AppCompatTextView>(ResourceIds.titleName).text = getString(R.string.view_idscan)
                    findViewById<ImageView>(ResourceIds.listIcon).setImageResource(R.drawable.icon_list_white)
                    // Closing creates a new IdScanFragment, which permission results then reach.
                    AppSettings.replaceFragment(this, findViewById<FrameLayout>(ResourceIds.fragmentContainer).id, IdScanFragment().also { idScanFragment = it }, false, 1004)
                }
            }
            R.id.ban_icon -> {
                if (banListVisible) {
                    findViewById<ImageView>(ResourceIds.listIcon).setImageResource(R.drawable.icon_list_white)
                    findViewById<ImageView>(ResourceIds.timerIcon).setImageResource(R.drawable.icon_timer)
                    banListVisible = false
                    dayHistoryVisible = true
                    inOutVisible = true
                    findViewById<AppCompatTextView>(ResourceIds.titleName).text = getString(R.string.view_banlist)
                    findViewById<ImageView>(ResourceIds.banIcon).setImageResource(R.drawable.icon_close)
                    AppSettings.replaceFragment(this, findViewById<FrameLayout>(ResourceIds.fragmentContainer).id, BanListFragment(), false, 1004)
                } else {
                    banListVisible = true
                    findViewById<AppCompatTextView>(ResourceIds.titleName).text = getString(R.string.view_idscan)
                    findViewById<ImageView>(ResourceIds.banIcon).setImageResource(R.drawable.icon_ban_white)
                    AppSettings.replaceFragment(this, findViewById<FrameLayout>(ResourceIds.fragmentContainer).id, IdScanFragment().also { idScanFragment = it }, false, 1004)
                }
            }
            // Clears demo data and starts login in a new task that clears the old one, then
            // finishes this activity.
            R.id.id_demo_scan_login -> {
                AppSettings.clearDemoData()
                val loginIntent = Intent(this, LoginActivity::class.java)
                loginIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(loginIntent)
                finish()
            }
            R.id.timer_icon -> {
                if (inOutVisible) {
                    findViewById<ImageView>(ResourceIds.listIcon).setImageResource(R.drawable.icon_list_white)
                    findViewById<ImageView>(ResourceIds.banIcon).setImageResource(R.drawable.icon_ban_white)
                    inOutVisible = false
                    dayHistoryVisible = true
                    banListVisible = true
                    findViewById<AppCompatTextView>(ResourceIds.titleName).text = getString(R.string.view_inout)
                    findViewById<ImageView>(ResourceIds.timerIcon).setImageResource(R.drawable.icon_close)
                    AppSettings.replaceFragment(this, findViewById<FrameLayout>(ResourceIds.fragmentContainer).id, GuestCountFragment(), false, 1004)
                } else {
                    inOutVisible = true
                    findViewById<AppCompatTextView>(ResourceIds.titleName).text = getString(R.string.view_idscan)
                    findViewById<ImageView>(ResourceIds.timerIcon).setImageResource(R.drawable.icon_timer)
                    AppSettings.replaceFragment(this, findViewById<FrameLayout>(ResourceIds.fragmentContainer).id, IdScanFragment().also { idScanFragment = it }, false, 1004)
                }
            }
            R.id.id_demo_scan_sign_up -> {
                val signUpIntent = Intent(this, CreateAccountActivity::class.java)
                // Unlike the login branch, this one does not clear the task or finish, so the demo
                // home screen stays behind sign-up.
                signUpIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                signUpIntent.putExtra("pre_show_signup", "from_id_scan")
                startActivity(signUpIntent)
            }
            R.id.menu_icon -> findViewById<LinearLayout>(ResourceIds.menuLayout).visibility = View.VISIBLE
            R.id.menu_inner_logo -> findViewById<LinearLayout>(ResourceIds.menuLayout).visibility = View.GONE
            R.id.home_parent_layout -> if (findViewById<LinearLayout>(ResourceIds.menuLayout).visibility == View.VISIBLE) findViewById<LinearLayout>(ResourceIds.menuLayout).visibility = View.GONE
            // Changing venue needs a network connection. Offline, AppSettings shows a no-network
            // message and the menu stays open.
            R.id.change_venue -> if (AppSettings.isNetworkAvailable(this)) {
                findViewById<LinearLayout>(ResourceIds.menuLayout).visibility = View.GONE
                val venueIntent = Intent(this, ChangeVenueActivity::class.java)
                venueIntent.putExtra("select_venue", true)
                startActivity(venueIntent)
            } else AppSettings.showNoNetwork(this)
            R.id.settings -> findViewById<LinearLayout>(ResourceIds.menuLayout).visibility = View.GONE
            R.id.logout -> {
                AppSettings.hideView(findViewById<LinearLayout>(ResourceIds.menuLayout))
                // With a network connection the session is cleared through VemosIDScan. Offline,
                // only a warning dialog is shown and the session is kept.
                if (AppSettings.isNetworkAvailable(this)) VemosIDScan.getInstance().clearSession() else AppSettings.showAlertDialog(
                    getString(R.string.warning_msg),
                    getString(R.string.offline_logout_msg), this)
            }
        }
    }
}
