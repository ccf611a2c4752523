/*
 * Runs the ID-scanning screen, which has two jobs: counting walk-in guests by hand, and scanning
 * an ID document to show a decision dialog for that guest. Manual taps build up in guyCount and
 * girlCount and show in a banner. They are sent as admit records when the banner timer fires or
 * the fragment is destroyed. A completed scan builds an ActionRecord from the document fields and
 * checks it against ban, deny and state-ban sources. Offline these are local tables whose answers
 * come back through onResult; online they are in-memory lists and Firestore. Every exit from the
 * dialog ends in saveGuest and startCamera: the admit, ban, deny and end-ban buttons, the reason
 * dialog result, and the 30-second auto-admit timeout.
 */
package com.evvenor.prodality.vemos.ui.idscan

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.evvenor.prodality.vemos.R
import app.base.BaseProgressFragment
import app.database.ActionRecord
import com.evvenor.prodality.vemos.library.VemosIDScan
import app.guest.request.GuestBanRequest
import com.evvenor.prodality.vemos.queuerequestdatabase.DemoQueryTask
import com.evvenor.prodality.vemos.queuerequestdatabase.IDDemoBan
import com.evvenor.prodality.vemos.queuerequestdatabase.IdDemoScan
import com.evvenor.prodality.vemos.queuerequestdatabase.InsertTask
import com.evvenor.prodality.vemos.queuerequestdatabase.ResultListener
import com.evvenor.prodality.vemos.queuerequestdatabase.StatusListener
import com.evvenor.prodality.vemos.ui.banlist.BanItem
import com.evvenor.prodality.vemos.ui.dayhistory.BanReasonDialog
import com.evvenor.prodality.vemos.ui.home.HomeActivity
import app.settings.AppSettings
import app.settings.AnalyticsTracker
import app.util.FirestoreClient
import com.ralnevio.documentreader.api.enums.eVisualFieldType
import com.ralnevio.documentreader.api.results.DocumentReaderResults

/**
 * Of the listener callbacks, only onResult does any work here; onComplete and onStatus have empty
 * bodies.
 */
class IdScanFragment : BaseProgressFragment<IdScanView, IdScanPresenter>(),IdScanView,GuestBanRequest.Listener, ResultListener,StatusListener {



    /**
     * Created with the fragment, and getPresenter returns this same instance each time.
     */
    private val presenter = IdScanPresenter()

    override fun getPresenter() = presenter

    override fun releaseViews() {
    }

    /**
     * Both animations are loaded in onViewCreated, so showing or hiding the banner before that
     * point would throw.
     */
    private lateinit var slideDownAnimation: Animation
    private lateinit var slideUpAnimation: Animation
    /**
     * Assigned in onViewCreated. It supplies the venue id and state for Firestore queries and the
     * preferences used for counters.
     */
    private lateinit var scanner: VemosIDScan
    /**
     * Manual counts since the last submit. They are cleared only by resetCounters, after
     * submitManualCounts has sent them.
     */
    private var guyCount = 0
    private var girlCount = 0
    /**
     * Replaced on every completed scan that has a document number. The dialog buttons, the
     * timeout, the reason-dialog result and the ban lookups all change this current object.
     */
    lateinit var guest: ActionRecord
    private var stateBanReason:String? = null
    /**
     * Passed to presenter.startScan on every scan restart.
     */
    private var requestCode:Int = 0
    /**
     * Read once when the fragment is built. It picks the local-table path or the network path for
     * both lookups and saves.
     */
    private val offlineMode = AppSettings.DateFormatter.isDemoMode()

    /**
     * The scan dialog's view that the latest offline lookup reports into. onResult dereferences it
     * with !!, so a lookup must set it before DemoQueryTask runs.
     */
    private var pendingView:View? = null

    /**
     * Filled by a ban hit and copied into the guest description when the ban is ended.
     */
    private var banReason:String = ""

    /**
     * Set only by a state-ban hit. The deny button uses it to choose between a direct "Banned
     * Guest" save and the reason dialog.
     */
    private var denied = false

    private var banned = false

    /**
     * Set by the ban and deny buttons. Like blocked, it stops startCamera from turning scanEnabled
     * back on until the next scan resets it.
     */
    private var flagged = false

    /**
     * Guards the 30-second auto-admit. Any block or any button press sets it false, and the
     * timeout then does nothing.
     */
    private var scanEnabled = true

    private var blocked = false

    /**
     * Shared by the banner hide timer and the scan timeout. Removing all its callbacks cancels
     * whichever of the two is pending.
     */
    private var bannerHandler:  Handler? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // showReasonDialog targets this fragment with request code 0, so an OK result with code 0
        // is taken as the chosen ban or deny reason.
        if(resultCode == Activity.RESULT_OK && requestCode == 0){
            val reason = data?.getStringExtra("reason")
            // The guest still holds the actionStatus and actionName set by the ban or deny button
            // before the dialog opened, so this save records that action with the chosen reason.
            guest.description = reason!!
            saveGuest(guest)
            startCamera(this.requestCode)
        }
    }

    /**
     * Adds one to the matching counter and rebuilds the banner text. For example, two guy taps and
     * one girl tap show "Guy +2, Girl +1". Any other key only re-renders the text.
     */
    private fun updateScanCounter(key: String) {
        when (key) {
            "guy_in" -> {
                guyCount++
            }
            "girl_in" -> {
                girlCount++
            }
        }
        val summaryText = StringBuilder()
        if (guyCount > 0) {
            summaryText.append("Guy +$guyCount")
        }
        if(girlCount > 0){
            if(summaryText.isNotEmpty()){
                summaryText.append(", ")
            }
            summaryText.append("Girl +$girlCount")
        }
        requireView().findViewById<AppCompatTextView>(R.id.scan_banner_text).text = summaryText
        // Restarting the timer on each tap keeps the banner up until 2 seconds after the last tap.
        startBannerHideTimer()
    }

    /**
     * Shown when a scan gives no document number. Closing it with the dismiss button starts the
     * camera again.
     */
    fun showEmptyScanDialog() {

        val v: View = LayoutInflater.from(activity).inflate(R.layout.fragment_dialog_empty_scan_pop_up, null)
        val dialog: AlertDialog = (AlertDialog.Builder(requireContext())).setView(v).show()

        val window = dialog.window!!
        window.setGravity(Gravity.TOP)
        // With top gravity, y pushes the full-size dialog 100 pixels down from the top.
        val lp: WindowManager.LayoutParams = dialog.window!!.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.y = 100
        dialog.window!!.attributes = lp
        val closeImageView = v.findViewById<ImageView>(R.id.dismiss_button)
        closeImageView.setOnClickListener(View.OnClickListener {
            dialog.dismiss()
            startCamera(requestCode)
        })
    }

    /**
     * Looks through the in-memory day history. When history is null it returns at once and nothing
     * is shown.
     */
    private fun checkDenyStatus(licenseId: String?, name: String, view: View) {

        val history = HomeActivity.getDayHistory() ?: return
        for(record in history){
            // Records are matched by regulaId against the five-character license, and by name
            // ignoring case.
            if((record.regulaId.equals(licenseId,true))&&(record.personName.equals(name,true))){
                // Only the first matching record is considered
                if(record.admitStatus == 3) {
                    view.findViewById<LinearLayout>(R.id.guest_denied_view).visibility = View.VISIBLE
                    view.findViewById<AppCompatTextView>(R.id.deny_reason).text = " "+record.reason
                    scanEnabled = false
                    blocked = true
                }
                break
            }
        }
    }

    /**
     * Queries the venue's guests collection for an exact match on license, first name and last
     * name. Each matching document can show the all-time icon, the lifetime scan count and the
     * last scan time. A later document overwrites the text of an earlier one.
     */
    private fun checkGuestProfile(licenseId: String?, firstName: String, lastName: String,view: View) {

        FirestoreClient
                .venueCollection()
                .document(scanner.venueId)
                .collection("guests")
                .whereEqualTo("license", licenseId)
                .whereEqualTo("lastName", lastName)
                .whereEqualTo("firstName", firstName)
                .get()
                .addOnSuccessListener { documents ->
                    if (!documents.isEmpty) {
                        for (document in documents.documents) {

                            if ((document.get("all_time") != null)) {
                                val alltime = document.get("all_time") as Boolean
                                if(alltime == true) {
                                    view.findViewById<ImageView>(R.id.vip_guest).visibility = View.VISIBLE
                                }
                            }
                            if(document.get("lifetimeIdscans") != null) {
                                val lifetimeIdscans: Long = document.get("lifetimeIdscans") as Long
                                // The count box is styled and shown only for a positive count, so
                                // 0 leaves it hidden.
                                if (lifetimeIdscans > 0) {
                                    val frameLayout = view.findViewById<LinearLayout>(R.id.total_check_in_view)
                                    val bgShape: android.graphics.drawable.GradientDrawable = frameLayout.background as android.graphics.drawable.GradientDrawable
                                    bgShape.setStroke(1, ContextCompat.getColor(frameLayout.context, R.color.color_box_border));
                                    bgShape.setColor(ContextCompat.getColor(frameLayout.context, R.color.color_box_bg))
                                    var sttext = lifetimeIdscans.toString()
                                    frameLayout.background = bgShape
                                    view.findViewById<AppCompatTextView>(R.id.total_check_in).text = sttext
                                    frameLayout.visibility = View.VISIBLE
                                }
                            }
                            if (document.get("lastIdscan") != null) {
                                // The value goes through a string and a Double so both whole and
                                // decimal stored numbers are accepted. For example, 1500.0 becomes
                                // 1500.
                                val lastIdscan = document.get("lastIdscan").toString().toDouble().toLong()
                                showLastScanTime(lastIdscan, view)
                            }
                        }
                    } else {
                        Log.e("IDScan_Fire_store ", "No guest profile")
                    }
                }
                .addOnFailureListener { exception ->
                    Log.e("IDScan_Fire_store ", "Error getting guest profile: ", exception)
                }
    }

    /**
     * The time is shown only when daysBetween for now and the last scan gives 20 or less. The
     * argument order is the current time first, then the last scan time.
     */
    private fun showLastScanTime(lastIdscan: Long,view: View) {
        if(AppSettings.DateFormatter.daysBetween(System.currentTimeMillis(),lastIdscan)<=20) {
            var sttext = "Last Scan: " + AppSettings.DateFormatter.formatTimestamp(lastIdscan,"datetime")
            view.findViewById<AppCompatTextView>(R.id.last_scan_date).text = sttext
            view.findViewById<LinearLayout>(R.id.last_scan_view).visibility = View.VISIBLE
        }
    }

    private fun checkStateBanList(licenseId: String?, name:String,view: View) {

        // The loading indicator starts only if the field is not already showing, and the success
        // listener hides it.
        if(view.findViewById<AppCompatTextView>(R.id.state_ban_check).visibility != View.VISIBLE) {
            AppSettings.DateFormatter.showLoading(view.findViewById<AppCompatTextView>(R.id.state_ban_check))
        }
        // Matches a ban in the guest's state, not tied to this venue, by license and full name.
        // One document is enough.
        FirestoreClient
                .banCollection()
                .whereEqualTo("state", scanner.state)
                .whereEqualTo("license", licenseId)
                .whereEqualTo("guestName", name)
                .limit(1)
                .get()
                .addOnSuccessListener { documents ->
                    AppSettings.DateFormatter.hideLoading(view.findViewById<AppCompatTextView>(R.id.state_ban_check))
                    if (!documents.isEmpty) {
                        val reason = documents.documents[0].data!!["reason"]?.toString() ?: ""
                        // The panel text is set only the first time it is shown, while the flags
                        // are set on every hit.
                        if(view.findViewById<LinearLayout>(R.id.guest_state_banned_view).visibility != View.VISIBLE){
                            view.findViewById<LinearLayout>(R.id.guest_state_banned_view).visibility = View.VISIBLE
                            view.findViewById<AppCompatTextView>(R.id.state_ban_reason).text = "nearby venue for $reason"
                        }
                        // A state-ban hit sets banned and denied together. The deny button then
                        // goes to the reason dialog rather than the direct save.
                        stateBanReason = reason
                        banned = true
                        denied = true
                        scanEnabled = false
                        blocked = true
                    } else {
                        Log.e("state Ban", "Guest not ban in state ban list")
                    }
                }
                .addOnFailureListener { exception ->
                    Log.e("IDScan_Fire_store ", "Error getting state banlist documents: ", exception)
                }
    }

    private fun showAgeStatus(age: Int,view: View) {
        // The threshold is 21 inclusive. An age of 20 shows the under-age label in red and blocks
        // the scan; 21 shows green.
        if(age>=21){
            view.findViewById<AppCompatTextView>(R.id.age_status).setBackgroundColor(ContextCompat.getColor(view.findViewById<AppCompatTextView>(R.id.age_status).context, R.color.color_green_bg))
            view.findViewById<AppCompatTextView>(R.id.age_status).text = getString(R.string.txt_age_over)
        }else{
            view.findViewById<AppCompatTextView>(R.id.age_status).text = getString(R.string.txt_age_under)
            view.findViewById<AppCompatTextView>(R.id.age_status).setBackgroundColor(ContextCompat.getColor(view.findViewById<AppCompatTextView>(R.id.age_status).context, R.color.color_red))
            scanEnabled = false
            blocked = true
        }
    }


    /**
     * One listener serves four buttons and tells them apart by view id.
     */
    private val clickListener =  object:View.OnClickListener {

        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.guy_in_button -> {
                    // A tap is added to the stored "is5" total at once, and to the banner counters
                    // that submitManualCounts later sends.
                    addToScanTotal(1,0)
                    showBannerView()
                    updateScanCounter("guy_in")
                }
                R.id.girl_in_button -> {
                    addToScanTotal(0,1)
                    showBannerView()
                    updateScanCounter("girl_in")
                }
                R.id.scan_id -> {
                    startCamera(requestCode)
                }

                // Swaps the single manual-counter button for the two tally buttons.
                // submitManualCounts swaps them back.
                R.id.manual_counter_button -> {
                    requireView().findViewById<AppCompatButton>(R.id.manual_counter_button).visibility = View.GONE
                    requireView().findViewById<AppCompatButton>(R.id.guy_in_button).visibility = View.VISIBLE
                    requireView().findViewById<AppCompatButton>(R.id.girl_in_button).visibility = View.VISIBLE
                }
            }
        }
    }


    private fun startBannerHideTimer(){
        // The handler is made on first use. After that, every pending callback is removed first,
        // which also cancels a scan timeout posted on the same handler.
        if (bannerHandler == null) {
            bannerHandler = Handler()
        } else {
            bannerHandler?.removeCallbacksAndMessages(null)
        }
        bannerHandler?.postDelayed(
                {
                    val bannerView = view?.findViewById<LinearLayout>(R.id.banner_view)
                    // The counts are sent only if the banner is still up when the delay ends. view
                    // is null-checked because the fragment's view may be gone by then.
                    if (bannerView != null && bannerView.visibility == View.VISIBLE) {
                        hideBannerView()
                        submitManualCounts()
                    }
                }, 2000 // millisecond
        )
    }

    /**
     * Posts the auto-admit on a fresh handler and stores it in bannerHandler, so later removals
     * through that field cancel this timeout.
     */
    private fun startScanningTimeout(guest: ActionRecord, dialog: AlertDialog) {
        bannerHandler = Handler()
        bannerHandler?.postDelayed({
            if(scanEnabled){
                if (dialog.isShowing()) {
                    dialog.dismiss()
                }
                // The guest already carries actionName "admit" from onScanCompleted. Setting
                // status 2 makes the saved record an admit.
                guest.actionStatus = 2
                saveGuest(guest)
                startCamera(requestCode)
            }
        }, 30000) // 30 seconds

    }

    /**
     * Adds both counts to the "is5" preference and commits at once. For example, a stored 10 with
     * (1,0) becomes 11.
     */
    private fun addToScanTotal(guyIn: Int,girlIn: Int) {
        val finalCount = guyIn+ girlIn
        val nCount = scanner.getIntPref("is5") + finalCount
        scanner.editor.putInt("is5", nCount).commit()
    }


    private fun hideBannerView() {
        requireView().findViewById<LinearLayout>(R.id.banner_view).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.banner_view).startAnimation(slideUpAnimation);
    }

    private fun showBannerView() {
        // The slide-down animation runs only when the banner is not already visible, so repeated
        // taps do not replay it.
        if(requireView().findViewById<LinearLayout>(R.id.banner_view).visibility !=  View.VISIBLE) {
            requireView().findViewById<LinearLayout>(R.id.banner_view).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.banner_view).startAnimation(slideDownAnimation);
        }
    }

    /**
     * Builds one silent admit record per gender, with the full count in a single record. The
     * records are sent only online. Offline, the counts are still cleared without being sent.
     */
    private fun submitManualCounts() {
            if (guyCount > 0) {
                val scan = ActionRecord().apply{silent = true;count = guyCount;gender = "m";actionName = "admit"; category = "Manual";actionResource = R.string.api_guest_admit}
                if(!offlineMode){
                    GuestBanRequest(context, scan, false, this).execute()
                }
            }
            if (girlCount > 0) {
                val scan = ActionRecord().apply{silent = true;count =  girlCount;gender =  "f";actionName = "admit"; category = "Manual";actionResource = R.string.api_guest_admit}
                if(!offlineMode){
                    GuestBanRequest(context, scan, false, this).execute()
                }
            }
            // Safe calls are used because this also runs from onDestroy, when the view may already
            // be gone.
            view?.findViewById<AppCompatButton>(R.id.manual_counter_button)?.visibility = View.VISIBLE
            view?.findViewById<AppCompatButton>(R.id.guy_in_button)?.visibility = View.GONE
            view?.findViewById<AppCompatButton>(R.id.girl_in_button)?.visibility = View.GONE

            resetCounters()
    }


    private fun resetCounters() {
        guyCount = 0
        girlCount = 0
    }

    /**
     * The reason list type is passed in the bundle under the key as written. Request code 0 sends
     * the result into the matching branch of onActivityResult.
     */
    private fun showReasonDialog(reasonsType:String){
        val banReasonDialogFragment = BanReasonDialog()
        val bundle = Bundle()
        bundle.putString("ressonsType", reasonsType)
        banReasonDialogFragment.arguments = bundle
        banReasonDialogFragment.setTargetFragment(this, 0) // Set the target fragment as this fragment
        banReasonDialogFragment.show(activity!!.supportFragmentManager, "")
    }

    override fun onComplete() {

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_id_scanning, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Counts still waiting on the banner timer are sent before the fragment goes away; a
        // pending auto-admit is dropped with the screen.
        submitManualCounts()
        // Removes both the banner timer and any scan timeout, so neither runs after destruction.
        bannerHandler?.removeCallbacksAndMessages(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The reader is set up only once per presenter, so coming back to this view does not set
        // it up again.
        if(!presenter.isReaderReady){
            presenter.initReader(context)
        }
        scanner = VemosIDScan.getInstance()
        slideDownAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_from_top)
        slideUpAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_to_top)
        requireView().findViewById<AppCompatButton>(R.id.manual_counter_button).setOnClickListener(clickListener)
        requireView().findViewById<AppCompatButton>(R.id.guy_in_button).setOnClickListener(clickListener)
        requireView().findViewById<AppCompatButton>(R.id.girl_in_button).setOnClickListener(clickListener)
        requireView().findViewById<AppCompatButton>(R.id.scan_id).setOnClickListener(clickListener)
    }

    private fun openSignupActivity() {
        // Clearing the task and starting a new one makes the demo activity the only screen, and
        // this activity is then finished.
        val intent = Intent(activity, IDScanDemoActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("pre_show_signup","signup_to_continue")
        }
        startActivity(intent)
        activity?.finish()
    }

    /**
     * Results are routed by the requestType string that checkBanList, checkDenyList and
     * loadLastScanTime give to DemoQueryTask.
     */
    override fun onResult(status: Boolean, requestType: String, data: ArrayList<Any>) {
        if(requestType == "get_ban_guest") {
            if (status && data.isNotEmpty()) {
                // A ban hit passes the found row. Its description and entryId become the shown
                // reason and the key used for end-ban.
                handleGetBanGuestResult(pendingView!!, data[0] as ActionRecord,true)
            } else {
                // A miss passes the current guest with status false, which starts the deny and
                // last-scan lookups.
                handleGetBanGuestResult(pendingView!!, guest,false)
            }
        }
        else if(requestType == "get_deny_guest") {
            if (status && data.isNotEmpty()) {
                handleGetDenyGuestResult(pendingView!!, data[0] as ActionRecord)
            }
        }
        else if(requestType == "get_last_scan_time") {
            if (status && data.isNotEmpty()) {
                // scanTime holds the time in milliseconds, as set in onScanCompleted.
                showLastScanTime((data[0] as ActionRecord).scanTime!!, pendingView!!)
            }
        }
    }

    override fun onStatus(status: Boolean, command: Int) {
    }

    /**
     * Cancels the pending banner timer or scan timeout before scanning again. scanEnabled comes
     * back only when neither blocked nor flagged is set; those two stay until the next scan resets
     * them.
     */
    fun startCamera(requestCode: Int){
        bannerHandler?.removeCallbacksAndMessages(null)
        if((!blocked)&&(!flagged)){
            scanEnabled = true
        }
        presenter.startScan(requireActivity(),requestCode)
    }

    /**
     * Turns off the auto-admit path while no scan result is being handled.
     */
    override fun onScanCancelled() {
        scanEnabled = false
    }

    /**
     * Every dialog button calls this before saving. In offline mode with no sign-ups counted, it
     * leaves for the sign-up screen and finishes this activity.
     */
    private fun checkSignupRequired() {
        if (offlineMode) {
            if (AppSettings.DateFormatter.signupCount == 0) {
                openSignupActivity()
            }
        }
    }

    /**
     * Queries the local ban table. The answer comes back through onResult as "get_ban_guest".
     */
    private fun checkBanList(scan:ActionRecord, view: View) {
        this.pendingView = view
        DemoQueryTask(scan, VemosIDScan.getQueueDatabase()!!,"get_ban_guest","iddemobans",this@IdScanFragment).execute()
    }

    /**
     * Runs against the local scan table. Only a hit, reported as "get_deny_guest", changes the
     * dialog.
     */
    private fun checkDenyList(scan: ActionRecord, view: View) {
        pendingView = view
        DemoQueryTask(scan, VemosIDScan.getQueueDatabase()!!,"get_deny_guest","iddemoscans",this@IdScanFragment).execute()
    }

    private fun loadLastScanTime(scan:ActionRecord,view: View) {
        pendingView = view
        DemoQueryTask(scan, VemosIDScan.getQueueDatabase()!!,"get_last_scan_time","iddemoscans",this@IdScanFragment).execute()
    }

    /**
     * A local deny record shows the denied panel with its description and blocks the scan.
     */
    private fun handleGetDenyGuestResult(view: View,scan:ActionRecord){
        AppSettings.DateFormatter.showView(view.findViewById<LinearLayout>(R.id.guest_denied_view))
        view.findViewById<AppCompatTextView>(R.id.deny_reason).text = " "+scan.description
        scanEnabled = false
        blocked = true
    }

    private fun handleGetBanGuestResult(view: View,scan:ActionRecord,status:Boolean){
        if(status){
            val reason = scan.description
            // The ban row's entryId is kept on the guest, and saveGuest uses it as the row key
            // when the ban is ended.
            val status: String = scan.entryId
            banned = true
            scanEnabled = false
            blocked = true
            banReason = reason
            guest.entryId = status
            view.findViewById<AppCompatTextView>(R.id.ban_reason).text = " $reason"
            view.findViewById<LinearLayout>(R.id.guest_banned_view).visibility = View.VISIBLE
            // Hiding admit and ban and showing end-ban leaves deny and end-ban as the ways to
            // finish a banned guest.
            view.findViewById<AppCompatButton>(R.id.admit_button).visibility = View.GONE
            view.findViewById<AppCompatButton>(R.id.ban_button).visibility = View.GONE
            view.findViewById<AppCompatButton>(R.id.end_ban_admit_button).visibility = View.VISIBLE
        } else {
            // The follow-up lookups use actionStatus 3, with the same guest name and license as the scan.
            val query = ActionRecord()
            query.guestName = scan.guestName
            query.license = scan.license
            query.actionStatus = 3
            checkDenyList(query,view)
            loadLastScanTime(query,view)
        }
    }

    override fun onScanCompleted(result: DocumentReaderResults?) {
        // A null result is ignored and leaves every flag and the current guest as they were.
        if(result!= null) {

            // Each scan is a new guest: nothing that blocked the last one blocks this one.
            banned = false
            denied = false
            blocked = false
            flagged = false
            scanEnabled = true
            guest = ActionRecord()
            // Each field is read once here. Missing fields come back null and are skipped by the
            // checks below.
            val givenName: String? = result.getTextFieldValueByType(eVisualFieldType.FT_GIVEN_NAMES)
            val fullName: String? = result.getTextFieldValueByType(eVisualFieldType.FT_SURNAME_AND_GIVEN_NAMES)
            val surname: String? = result.getTextFieldValueByType(eVisualFieldType.FT_SURNAME)
            val gender: String? = result.getTextFieldValueByType(eVisualFieldType.FT_SEX)
            val ageStr: String? = result.getTextFieldValueByType(185)
            val birthdate: String? = result.getTextFieldValueByType(eVisualFieldType.FT_DATE_OF_BIRTH)
            val expiryDate: String? = result.getTextFieldValueByType(eVisualFieldType.FT_DATE_OF_EXPIRY)
            var licenseid: String? = result.getTextFieldValueByType(eVisualFieldType.FT_DOCUMENT_NUMBER)
            val address: String? = result.getTextFieldValueByType(eVisualFieldType.FT_ADDRESS)


            val token: String? = result.getTextFieldValueByType(77)
            val endorsements: String? = result.getTextFieldValueByType(256)
            val endorsements2: String? = result.getTextFieldValueByType(78)
            val vehicleClass: String? = result.getTextFieldValueByType(65)
            val docclass: String? = result.getTextFieldValueByType(79)
            val fieldCode: String? = result.getTextFieldValueByType(311)


            // Without a document number, nothing is saved and no dialog buttons are wired. The
            // flags were already reset above.
            if(licenseid.isNullOrEmpty()) {
                showEmptyScanDialog()
                return
            }

            // The "is9" preference tells the first scan apart from later ones for the logged event
            // name. It is set true after the first log.
            AnalyticsTracker.getInstance().logEvent(context, if(VemosIDScan.getInstance().getBooleanPref("is9",false)) "scan" else "first_scan")
            VemosIDScan.getInstance().editor.putBoolean("is9",true).commit()
            val v: View = LayoutInflater.from(activity).inflate(R.layout.fragment_dialog_scan_pop_up, null)
            val dialog: AlertDialog = (AlertDialog.Builder(requireContext())).setView(v).show()

            // The dialog cannot be cancelled, so the only ways out are its buttons or the timeout.
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)

            if((expiryDate != null)&&(expiryDate.isNotEmpty())) {
                // A card counts as expired unless its expiry date is after today, so expiring
                // today is treated as expired.
                if (AppSettings.DateFormatter.parseDate(expiryDate).after(AppSettings.DateFormatter.parseDate(AppSettings.DateFormatter.currentDate())))
                    v.findViewById<LinearLayout>(R.id.expired_view).visibility = View.GONE
                 else {
                    v.findViewById<LinearLayout>(R.id.expired_view).visibility = View.VISIBLE
                    v.findViewById<AppCompatTextView>(R.id.expired_date).text = expiryDate
                    scanEnabled = false
                    blocked = true
                }
            }

            if(!givenName.isNullOrEmpty()){
                // Only the first word of the given names is kept. For example, "ANNA MARIE" gives
                // "ANNA".
                if(givenName.contains(" ")){
                    val fname:List<String> = givenName.split(" ")
                    guest.firstName = fname[0]
                } else {
                    guest.firstName = givenName
                }

                if(!surname.isNullOrEmpty()){
                    guest.lastName  = surname
                }
            }else{
                if(!fullName.isNullOrEmpty()){
                    val cnames: List<String> = fullName.split(" ")

                    if (!surname.isNullOrEmpty()) {
                        guest.lastName = surname
                    }

                    // With a surname-only field, two words give the first and second name parts.
                    // Three words give the first and third, dropping the middle word. Any other
                    // count leaves firstName unset.
                    if(cnames.size == 2){
                        guest.firstName = cnames[0]
                        guest.lastName  = cnames[1]

                    }else if(cnames.size == 3){
                        guest.firstName = cnames[0]
                        guest.lastName = cnames[2]

                    }
                }
            }

            if( !guest.firstName.isNullOrEmpty())
                guest.firstName = AppSettings.DateFormatter.formatName(guest.firstName)

            if( !guest.lastName.isNullOrEmpty())
                guest.lastName = AppSettings.DateFormatter.formatName(guest.lastName)

            // The name is always "firstName lastName", joined by one space. Later matching on name,
            // and the split in handleGuestResult, rely on that space.
            val name = "${guest.firstName} ${guest.lastName}"

            v.findViewById<AppCompatTextView>(R.id.scan_name).text = name
            guest.guestName = name

            // Age comes from the age field if present, otherwise from the birth date. With
            // neither, showAgeStatus gets 0, which marks the guest under age and blocks the scan.
            if(!ageStr.isNullOrEmpty()){
                v.findViewById<AppCompatTextView>(R.id.age_value).text = " $ageStr"
                guest.age = ageStr

                // The age text must be all digits here; toInt throws on anything else.
                val age:Int = ageStr.toInt()
                showAgeStatus(age,v)

            } else if (!birthdate.isNullOrEmpty()) {

                val bDate = AppSettings.DateFormatter.parseDate(birthdate)
                val age = AppSettings.DateFormatter.calculateAge(System.currentTimeMillis(), bDate.time)
                guest.age = age.toString()
                v.findViewById<AppCompatTextView>(R.id.age_value).text = " $age"
                showAgeStatus(age.toInt(),v)

            }else{
                showAgeStatus(0,v)
            }



            // The birth date is parsed again here and stored as epoch milliseconds.
            if(!birthdate.isNullOrEmpty()) {
                val bDate = AppSettings.DateFormatter.parseDate(birthdate)
                guest.birthday = bDate.time
            }

            if(!gender.isNullOrEmpty()) {
                // Letters and words are matched ignoring case. Any other value leaves both the
                // gender label and guest.gender unset.
                if(gender.equals("M",true) || gender.equals("Male"
                                ,true)) {
                    v.findViewById<AppCompatTextView>(R.id.gender_value).text = " Male"
                    guest.gender = "m"
                } else if(gender.equals("F",true) ||  gender.equals("Female",true)) {
                    v.findViewById<AppCompatTextView>(R.id.gender_value).text = " Female"
                    guest.gender = "f"
                }
            }

            if(!licenseid.isNullOrEmpty()){

                // Hyphens and spaces are removed before the last five characters are taken. For
                // example, "D12-345 678" becomes "D12345678", which gives "45678".
                if (licenseid.contains("-")) {
                    licenseid = licenseid.replace("-", "")
                }
                if (licenseid.contains(" ")) {
                    licenseid = licenseid.replace(" ", "")
                }

                // Only the last five characters of the license id are kept as the license. For
                // example, "D1234567" becomes "34567", and ids of five characters or fewer are
                // kept whole.
                if(licenseid.length > 5){
                    guest.license = licenseid.substring((licenseid.length-5))

                }else{
                    guest.license = licenseid
                }
            }

            // zip takes the leading numeric part of docclass. For example, "12345-6" gives
            // 12345, "1234567" gives 12345 and "123" gives 123. A non-numeric part makes toInt
            // throw.
            if(!docclass.isNullOrEmpty()){

                if(docclass.contains("-")){
                    var info = docclass.split("-")
                    if (info.size > 1) {
                        guest.zip = info[0].toInt()
                    } else {
                        if (info[0].length >= 5) {
                            guest.zip = info[0].substring(0,5).toInt()
                        } else {
                            guest.zip = docclass.toInt()
                        }
                    }
                } else {
                    if (docclass.length >= 5) {
                        guest.zip = docclass.substring(0,5).toInt()
                    } else {
                        guest.zip = docclass.toInt()
                    }
                }

            }

            if(!address.isNullOrEmpty()){

                // Only the first line of a multi-line address is kept.
                val info = address.split("\n")
                guest.address = info[0]
            }

            if(!token.isNullOrEmpty()){
                guest.city = token
            }

            // The vehicle class takes priority over endorsements2 for the state.
            if(!vehicleClass.isNullOrEmpty()){
                guest.state = vehicleClass
            } else if(!endorsements2.isNullOrEmpty()) {
                guest.state = endorsements2
            }

            if(!endorsements.isNullOrEmpty()){
                guest.country = endorsements
            }

            if(!fieldCode.isNullOrEmpty()){
                // A phone value that is not numeric, or does not fit an Int, is stored as 0.
                guest.phone = fieldCode.toIntOrNull() ?: 0
            }

            // These are the defaults for a plain admit. The buttons and the reason dialog later
            // change status, name and description.
            guest.description = ""
            guest.category = "Scan"
            guest.scanTime = System.currentTimeMillis()
            guest.actionName = "admit"
            guest.actionResource =R.string.api_guest_admit

            // Starts the ban lookups. They may block the scan and swap the dialog buttons while
            // the dialog is already showing.
            checkGuestAccess(guest.license,name,v)

            // This button is only visible after a ban hit, which has already set banReason and
            // guest.entryId.
            v.findViewById<AppCompatButton>(R.id.end_ban_admit_button).setOnClickListener(object: View.OnClickListener{

                override fun onClick(view: View?) {
                    dialog.dismiss()
                    checkSignupRequired()
                    flagged = false
                    scanEnabled = false
                    blocked = false
                    guest.actionStatus = 4
                    guest.description = banReason
                    guest.actionName = "endban"
                    guest.actionResource = R.string.api_guest_end_ban
                    saveGuest(guest)

                    // The same guest object is saved twice. The first save is the end-ban record,
                    // with actionStatus 4 and banReason. It is then changed to an admit record and saved
                    // again, so the end-ban save must come first.
                    guest.actionStatus = 2
                    guest.actionName = "admit"
                    guest.actionResource = R.string.api_guest_admit
                    addToScanTotal(1,0)
                    saveGuest(guest)
                    startCamera(requestCode)
                }
            })

            // Clears every block flag and saves an admit with status 2. The stored count goes up
            // by one, always added to the guy count.
            v.findViewById<AppCompatButton>(R.id.admit_button).setOnClickListener(object: View.OnClickListener{
                override fun onClick(view: View?) {
                    dialog.dismiss()
                    checkSignupRequired()
                    flagged = false
                    scanEnabled = false
                    blocked = false
                    guest.actionStatus = 2
                    guest.actionName = "admit"
                    guest.actionResource = R.string.api_guest_admit
                    addToScanTotal(1,0)
                    saveGuest(guest)
                    startCamera(requestCode)
                }
            })

            // The ban is not saved here. The save happens in onActivityResult once a reason is
            // chosen; until then flagged and blocked keep the timeout from auto-admitting.
            v.findViewById<AppCompatButton>(R.id.ban_button).setOnClickListener(object: View.OnClickListener{
                override fun onClick(view: View?) {
                    dialog.dismiss()
                    checkSignupRequired()
                    flagged = true
                    scanEnabled = false
                    blocked = true
                    guest.actionStatus = 1
                    guest.actionName = "ban"
                    guest.actionResource = R.string.api_guest_ban
                    showReasonDialog("banreasons")
                }
            })

            v.findViewById<AppCompatButton>(R.id.deny_button).setOnClickListener(object: View.OnClickListener{
                override fun onClick(view: View?) {
                    dialog.dismiss()
                    checkSignupRequired()
                    flagged = true
                    scanEnabled = false
                    blocked = true
                    guest.actionStatus = 3
                    guest.actionName = "deny"
                    guest.actionResource = R.string.api_guest_deny
                    // For a guest without a ban, a reason is asked for. A banned guest with no
                    // state ban (denied false) is saved at once as "Banned Guest". A state-banned
                    // guest still goes to the reason dialog.
                    if(!banned){
                        showReasonDialog("denyreasons")
                    }else{
                        if(!denied){
                            guest.description = "Banned Guest"
                            saveGuest(guest)
                            startCamera(requestCode)
                        }else{
                            showReasonDialog("denyreasons")
                        }
                    }
                }
            })
            // After 30 s, if scanEnabled is still true, the guest is auto-admitted with actionStatus 2.
            // Any block, and every action button, sets scanEnabled to false, which makes the
            // timeout do nothing. startCamera also clears it.
            startScanningTimeout(guest,dialog)

            // In offline mode the next scan is set up as soon as this dialog is shown.
            if(offlineMode) {
                AppSettings.DateFormatter.localState = 1
                AppSettings.DateFormatter.startNextScan(context)
            }

        }
    }

    /**
     * Offline, it queries the local ban table with status 1. Online, it checks the in-memory ban
     * list first and asks Firestore only when that list has no match.
     */
    private fun checkGuestAccess(licenseId: String?, name:String, v: View) {

        if (offlineMode) {

            val scan = ActionRecord()
            scan.guestName = name
            // licenseId comes from guest.license, which is always set for scans that get past the
            // document-number check.
            scan.license = licenseId!!
            scan.actionStatus = 1
            checkBanList(scan,v)

        } else {
            val guest = findMatchingGuest(licenseId,name)
            if (guest!= null) {
                handleGuestResult(v,guest.reason,guest.status,true,licenseId,name)
            } else {
                checkVenueBanList(licenseId,name,v)
            }
        }

    }

    /**
     * Returns the first ban entry whose license and name both match, ignoring case. It returns
     * null when the list is missing or nothing matches.
     */
    private fun findMatchingGuest(licenseId: String?, name: String):BanItem? {

        HomeActivity.getBanList()?.forEach { guest ->
            if (guest.license.equals(licenseId,true) && guest.name.equals(name,true)) {
                return guest
            }
        }
        return null
    }

    private fun checkVenueBanList(licenseId: String?, name: String,v:View) {

        // Looks for a ban at this venue with exact license and guest name. One document is enough.
        FirestoreClient
                .banCollection()
                .whereEqualTo("venue", scanner.venueId)
                .whereEqualTo("license", licenseId)
                .whereEqualTo("guestName", name)
                .limit(1)
                .get()
                .addOnSuccessListener { documents ->
                    if (!documents.isEmpty) {
                        val reason = documents.documents[0].data!!["reason"]?.toString() ?: ""
                        // The document id is kept as the guest's entryId. End-ban later uses it as
                        // the key of the ban being ended.
                        val status= documents.documents[0].id
                        handleGuestResult(v,reason,status,true,licenseId,name)
                    } else {
                        // A miss goes on to the state-ban, day-history deny and profile checks,
                        // and clears any reason left from an earlier guest.
                        handleGuestResult(v,"","0",false,licenseId,name)
                        banReason = ""
                    }
                }
                .addOnFailureListener { exception ->
                    Log.e("IDScan_Fire_store ", "Error while checking full ban check", exception)
                }
    }

    /**
     * On a hit, this sets the ban flags, stores the reason and entry id, and swaps the dialog
     * buttons. On a miss, it starts three checks that each update the same dialog view
     * independently.
     */
    private fun handleGuestResult(v: View,reason:String,status:String, found:Boolean,licenseId: String?,name: String){

        if (found) {
            banned = true
            scanEnabled = false
            blocked = true
            banReason = reason
            guest.entryId = status
            v.findViewById<AppCompatTextView>(R.id.ban_reason).text = " $banReason"
            v.findViewById<LinearLayout>(R.id.guest_banned_view).visibility = View.VISIBLE
            v.findViewById<AppCompatButton>(R.id.admit_button).visibility = View.GONE
            v.findViewById<AppCompatButton>(R.id.ban_button).visibility = View.GONE
            v.findViewById<AppCompatButton>(R.id.end_ban_admit_button).visibility = View.VISIBLE
        } else {
            //Check Guest State Ban list

            checkStateBanList(licenseId, name,v)

            checkDenyStatus(licenseId, name,v)
            if (name.isNotEmpty()) {
                val fullname = name.split(" ");
                // The name is split on spaces; the first part is taken as the first name and the
                // second as the last name. For example, "Ann Lee" gives "Ann" and "Lee".
                checkGuestProfile(licenseId, fullname[0], fullname[1],v)
            }
        }


    }

    /**
     * In offline mode every save writes a scan row, and ban and end-ban saves also write to the
     * ban table. scanTime must be set, which onScanCompleted does. Online, a single request is
     * sent.
     */
    private fun saveGuest(dscan: ActionRecord) {
        // Every offline save writes a scan row built from the record's current fields, so the
        // order of saves decides the order of rows.
        if (offlineMode) {
            val scan = IdDemoScan(
                    0,
                    dscan.actionName,
                    dscan.actionStatus,
                    dscan.guestName,
                    dscan.age,
                    dscan.gender,
                    dscan.description,
                    dscan.license,
                    dscan.scanTime!!
            )
            // Mode 2 inserts a new row, and the key 0 leaves the key for the table to assign.
            InsertTask(scan,VemosIDScan.getQueueDatabase()!!,2,"iddemoscans",this).execute()

            // A ban also adds a row to the local ban table, which checkBanList later searches.
            if (dscan.actionName == "ban") {
                val ban = IDDemoBan(
                        0,
                        dscan.actionName,
                        dscan.actionStatus,
                        dscan.guestName,
                        dscan.age,
                        dscan.gender,
                        dscan.description,
                        dscan.license,
                        dscan.scanTime!!
                )
                InsertTask(ban,VemosIDScan.getQueueDatabase()!!,2,"iddemobans",this).execute()
            }else if(dscan.actionName == "endban"){
                // The end-ban row reuses dscan.entryId as its key, so entryId must hold the value
                // set by the ban lookup (the Firestore document id, or the id of the local ban
                // row). It is written with mode 3, while new rows use 2.
                val ban = IDDemoBan(
                        dscan.entryId.toLong(),
                        dscan.actionName,
                        dscan.actionStatus,
                        dscan.guestName,
                        dscan.age,
                        dscan.gender,
                        dscan.description,
                        dscan.license,
                        dscan.scanTime!!
                )
                InsertTask(ban,VemosIDScan.getQueueDatabase()!!,3,"iddemobans",this).execute()
            }

        } else{
            // Online, the record is sent as it stands when saveGuest is called, with a single
            // GuestBanRequest.
            GuestBanRequest(context, dscan, false,this).execute()

        }
    }

}
