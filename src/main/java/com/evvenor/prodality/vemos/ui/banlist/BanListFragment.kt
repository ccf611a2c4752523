/*
 * Shows a venue's ban list in a RecyclerView with paging and text search, opens a detail dialog
 * for each row from which the ban can be ended, and runs document scans that can add or end a ban.
 * A flag read once from DateFormatter.isDemoMode chooses the path. Local mode reads and writes the
 * "iddemobans" and "iddemoscans" tables through DemoQueryTask and InsertTask. Remote mode uses the
 * presenter, Firestore queries and GuestBanRequest. The guest field is the shared record:
 * onScanCompleted builds it, the ban checks write the found reason and record id into it, and
 * saveGuest consumes it. Local query answers arrive in onResult keyed by a request type string,
 * and insert outcomes arrive in onStatus, which may remove the row held in position_id.
 */
package com.evvenor.prodality.vemos.ui.banlist

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvenor.prodality.vemos.R
import app.base.BaseProgressFragment
import app.database.ActionRecord as GuestModel
import com.evvenor.prodality.vemos.library.VemosIDScan
import com.evvenor.prodality.vemos.queuerequestdatabase.DemoQueryTask
import com.evvenor.prodality.vemos.queuerequestdatabase.IDDemoBan
import com.evvenor.prodality.vemos.queuerequestdatabase.IdDemoScan
import com.evvenor.prodality.vemos.queuerequestdatabase.InsertTask
import com.evvenor.prodality.vemos.queuerequestdatabase.ResultListener
import com.evvenor.prodality.vemos.queuerequestdatabase.StatusListener
import app.guest.request.GuestBanRequest
import com.evvenor.prodality.vemos.ui.ItemClickListener
import com.evvenor.prodality.vemos.ui.dayhistory.BanReasonDialog
import com.evvenor.prodality.vemos.ui.home.HomeActivity
import app.settings.AppSettings.DateFormatter
import app.util.FirestoreClient
import com.ralnevio.documentreader.api.enums.eVisualFieldType
import com.ralnevio.documentreader.api.results.DocumentReaderResults

/**
 * The fragment is itself the listener for the presenter, for remote ban requests, and for local
 * insert status and query results, so every callback lands on the fields declared below.
 */
class BanListFragment : BaseProgressFragment<BanItemClickListener,BanListPresenter>(),BanItemClickListener,GuestBanRequest.Listener,StatusListener ,
    ResultListener {

    override fun onComplete() {

    }

    /**
     * A cancelled scan leaves every field and view unchanged.
     */
    override fun onScanCancelled() {
    }

    /**
     * Current scanned guest. It is lateinit, so onScanCompleted must assign it before
     * onActivityResult, the scan dialog buttons, a local ban-lookup miss or showBanInfo read or
     * write it.
     */
    lateinit var guest:GuestModel
    /**
     * Replaced on every showBanDetails call; showGuestDetails and fillBanDetails write into
     * whichever detail dialog was inflated last.
     */
    private lateinit var banDetailsView:View
    /**
     * Scan dialog that the next local query result is drawn into. Each request helper sets it
     * before starting its query, and onResult force-unwraps it.
     */
    private var pending_view:View? = null
    /**
     * Set to true once checkStateBan finds a matching state ban; nothing in this class sets it
     * back to false.
     */
    private var state_banned:Boolean = false
    /**
     * Reason of the ban found for the current scan. The scan dialog's end-ban button copies it
     * into guest.description, and a remote miss clears it to empty.
     */
    private var ban_reason = ""
    private var totalItemCount: Int = 0
    private var lastVisiblePosition = 0
    /**
     * Blocks duplicate page requests: the scroll listener sets it when it starts a load and
     * showBanList clears it when a page arrives.
     */
    private var loading_more: Boolean = false
    /**
     * Example: with 30 items loaded, a load starts once the last visible position reaches 22,
     * because 30 <= 22 + 8.
     */
    private val LOAD_MORE_SCROLL_COUNT_THRESHOLD = 8
    private val ban_list_adapter = BanListAdapter()
    /**
     * Shared by the RecyclerView and the scroll listener, which reads the item count and last
     * visible position from it.
     */
    private var layoutManager = LinearLayoutManager(activity,LinearLayoutManager.VERTICAL,false)
    /**
     * Read once when the fragment is created; every choice between the local tables and the remote
     * calls tests this value.
     */
    private val is_local_mode = DateFormatter.isDemoMode()
    /**
     * Adapter index of the row that a successful local end-ban removes; -1 means no row. Set by a
     * row click or by a local ban match in updateBanStatus.
     */
    private var position_id:Int = -1
    /**
     * Assigned in setupViews and read for venueId and state by list paging and the Firestore ban
     * queries.
     */
    private lateinit var mInstance: VemosIDScan
    private val presenter = BanListPresenter()
    override fun getPresenter() = presenter

    override fun releaseViews() {}

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ban_list, container, false)
    }

    /**
     * Removes the registration the presenter holds, when one exists, once the fragment is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.getListenerRegistration()?.remove()
    }

    /**
     * setupViews runs first because it assigns mInstance, which the scroll listener and the remote
     * queries read.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        setupSearch()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Only the add_ban_guest icon is wired to this listener, and it starts a new scan.
     */
    private val clickListener = View.OnClickListener { view ->
        when(view.id){

            R.id.add_ban_guest -> goBack()
        }
    }

    /**
     * Builds a row from a just-saved local ban and inserts it at index 0, so the ban shows at the
     * top without a reload. Only the license, reason, formatted time, guest name and actionId are
     * filled; the other constructor slots get fixed placeholders.
     */
    private fun addLocalBanEntry(ban:IDDemoBan) {
        val time = DateFormatter.formatTimestamp(ban.scanTime,"time")
        val ban_item = BanItem(
                "demo", "", "", 0L, "", "", "",
                ban.license,
                ban.reason,
                "",
                time,
                "",
                ban.guestName,
                ban.actionId.toString()
        )
        ban_list_adapter.insertItem(ban_item, 0)
    }

    /**
     * Starts the scanner through the presenter with the host activity. The add-ban icon, the
     * reason dialog result and each scan-dialog exit call it, so every finished action leads
     * straight into the next scan.
     */
    fun goBack(){
        presenter.startScanner(requireActivity())
    }

    /**
     * Installed only in remote mode, because local mode loads all bans at once.
     */
    private fun setupScrollListener() {
        val observableList = requireView().findViewById<RecyclerView>(R.id.ban_list_recycler_view)
       observableList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                totalItemCount = layoutManager.getItemCount()
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition()

                // Loads the next page once the list is scrolled close to its end
                if (!ban_list_adapter.isFiltering()) {
                    // Example: with 20 items and last visible position 12, 20 <= 20 holds, so the
                    // next page is requested for the venue; loading_more then holds further
                    // requests until showBanList runs.
                    if (!loading_more && totalItemCount <= lastVisiblePosition + LOAD_MORE_SCROLL_COUNT_THRESHOLD) {
                        presenter.loadBanList(mInstance.venueId)
                        loading_more = true
                    }
                }
            }
        })
    }

    private fun setupViews() {
        mInstance = VemosIDScan.getInstance()
        val banback = requireView().findViewById<ImageView>(R.id.add_ban_guest)
        banback.setOnClickListener(clickListener)
        val lv = requireView().findViewById<RecyclerView>(R.id.ban_list_recycler_view)
        lv.layoutManager = layoutManager
        lv.adapter = ban_list_adapter

        // Local mode loads every stored ban at once and adds no scroll listener; remote mode loads
        // the first page and then pages as the list scrolls.
        if(is_local_mode) presenter.loadAllBans() else {
            presenter.loadBanList(mInstance.venueId)
            setupScrollListener()
        }
    }

    /**
     * Each edit, including clearing the box, reruns the adapter filter on the whole query text,
     * and the scroll listener reads isFiltering to pause paging while a filter is on.
     */
    private fun setupSearch(){

        val sv = requireView().findViewById<AppCompatEditText>(R.id.search_edittext)
        sv.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(editable:Editable) {
                ban_list_adapter.filter.filter(editable.toString())
            }

            override fun beforeTextChanged(charSequence: CharSequence, start:Int, count:Int, after:Int) {
            }

            override fun onTextChanged(charSequence:CharSequence, start:Int, before:Int, count:Int) {
            }
        })
    }

    /**
     * Called with each loaded page. clear == false empties the adapter before adding, so that page
     * replaces the list, while clear == true appends to it. loading_more is cleared first so the
     * scroll listener can ask again.
     */
    override fun showBanList(banlist:ArrayList<BanItem>, clear:Boolean) {
        loading_more = false
        if(clear == false) {
            ban_list_adapter.clearItems()
            ban_list_adapter.notifyDataSetChanged()
        }
         ban_list_adapter.addItems(banlist)

        // The item listener is set again with every page. A click stores the adapter position for
        // a later onStatus removal and opens the detail dialog.
        ban_list_adapter.setOnItemSelectedListener(object : ItemClickListener {
            override fun onItemClick(view: View, item: Any, position: Int){
                position_id = position
                showBanDetails(item as BanItem)
            }
        })
    }

     /**
      * Opens a detail dialog for one row that back and outside touches cannot close; only the
      * close icon or the end-ban button dismisses it. Remote mode asks the presenter for the guest
      * profile by venue and license, with load_msg as the progress text; local mode builds a query
      * record and calls fetchBanGuest. showGuestDetails writes into this same banDetailsView.
      */
     fun showBanDetails(ban:BanItem){
         banDetailsView = LayoutInflater.from(activity).inflate(R.layout.fragment_dialog_ban_list, null)
        val builder = AlertDialog.Builder(requireContext())
        builder.setView(banDetailsView)
        val dialog = builder.show()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        DateFormatter.sizeDialog(dialog)
        val view_progress_msg = banDetailsView.findViewById<AppCompatTextView>(R.id.load_msg)
        view_progress_msg.gravity = Gravity.START
        val gname = banDetailsView.findViewById<AppCompatTextView>(R.id.name)
        gname.text = ban.name
        val btn_time = banDetailsView.findViewById<AppCompatTextView>(R.id.ban_time)
        btn_time.text = "Ban time: "+ban.time
        val btn_reason = banDetailsView.findViewById<AppCompatTextView>(R.id.reason)
        btn_reason.text = "Reason: "+ban.reason
        if(is_local_mode == false) {
            val venue_id = VemosIDScan.getInstance().venueId
            val license = ban.license
            presenter.loadGuestProfile(venue_id,license,view_progress_msg)
        }
        else {
            // In local mode the row's payload, not its license field, is used as the license key,
            // matching how local rows are matched in findExistingBan.
            val guest_ = GuestModel().also {
                it.license = ban.payload
                it.guestName = ban.name
            }
            presenter.fetchBanGuest(guest_)
        }
        val listener = object : View.OnClickListener {
            override fun onClick(view:View) {
                val id = view.id
                when (id) {

                    R.id.close_icon -> dialog.dismiss()

                    R.id.end_ban_guest -> {
                        // The end-ban record copies the row's license into entryId so saveGuest can
                        // address the stored ban.
                        val guest = GuestModel().also{
                            it.category = "Scan"
                            it.actionName = "endban"
                            it.actionStatus = 4
                            it.entryId = ban.license
                            it.actionResource = R.string.api_guest_end_ban
                        }
                        // Local mode needs a full record for the iddemoscans insert. Age and
                        // gender are read back from the value fields that fillBanDetails wrote,
                        // and scanTime is set here because saveGuest force-unwraps it. Remote mode
                        // sends only the category, action, status, resource and entryId.
                        if(is_local_mode){
                            guest.guestName = ban.name
                            val view = banDetailsView.findViewById<AppCompatTextView>(R.id.ban_gender_value)
                            guest.gender = DateFormatter.formatGender(view.text.toString())
                            val view2 = banDetailsView.findViewById<AppCompatTextView>(R.id.ban_age_value)
                            guest.age = view2.text.toString()
                            guest.description = ban.reason
                            guest.license = ban.payload
                            guest.scanTime = System.currentTimeMillis()
                        }
                        // The dialog closes at once; in local mode the row is removed later, only
                        // when onStatus receives type 3 while position_id is still set.
                        saveGuest(guest)
                        dialog.dismiss()
                    }
                }
            }
        }
        banDetailsView.findViewById<ImageView>(R.id.close_icon).setOnClickListener(listener)
        banDetailsView.findViewById<AppCompatButton>(R.id.end_ban_guest).setOnClickListener(listener)
    }

    /**
     * The age and gender labels become visible only for non-empty values; fillBanDetails then
     * writes the value fields, and it does so only in local mode.
     */
    override fun showGuestDetails(guest: GuestModel) {
        if(guest.age.isNotEmpty()) {
            val view = banDetailsView.findViewById<AppCompatTextView>(R.id.ban_age)
            view.text = guest.age
            DateFormatter.showView(banDetailsView.findViewById<AppCompatTextView>(R.id.ban_age))
        }
        if(guest.gender.isNotEmpty()) {
            val view = banDetailsView.findViewById<AppCompatTextView>(R.id.ban_gender)
            view.text = guest.gender
            DateFormatter.showView(banDetailsView.findViewById<AppCompatTextView>(R.id.ban_gender))
        }
        fillBanDetails(guest)
    }

    /**
     * Strips stored label prefixes and writes the values into the detail dialog, changing the
     * passed record in place. Example: "Gender: Male" trims to "Male" and becomes "M"; "Gender: X"
     * stays "X"; a gender without the prefix is shown as stored. "Age: 25" becomes " 25", since
     * the age is not trimmed.
     */
    private fun fillBanDetails(guest_:GuestModel){
        if(is_local_mode){
            if(guest_.age.contains("Age:") == true){
                guest_.age = guest_.age.replace("Age:", "")
            }
            val view2 = banDetailsView.findViewById<AppCompatTextView>(R.id.ban_age_value)
            view2.text = ""
            banDetailsView.findViewById<AppCompatTextView>(R.id.ban_age_value).text = guest_.age

            if(guest_.gender.contains("Gender:") == true){
                val g = guest_.gender.replace("Gender:", "").trim()
                guest_.gender = g.replace("Gender:", "")
                if(g.equals("Male",true)){
                    guest_.gender = "M"
                }
                else if(g.equals("Female",true)){
                    guest_.gender = "F"
                }
            }
            val view = banDetailsView.findViewById<AppCompatTextView>(R.id.ban_gender_value)
            view.text = ""
            banDetailsView.findViewById<AppCompatTextView>(R.id.ban_gender_value).text = guest_.gender
        }
    }

    /**
     * Dispatches local query answers by request type, and only the first returned row is used.
     * Each branch draws into pending_view, the scan dialog of the request that started the query.
     * Empty or failed denial and last-scan queries change nothing.
     */
    override fun onResult(success:Boolean, requestType:String, data:ArrayList<Any>){
        if(requestType == "get_ban_guest"){
            if (success && data.isNotEmpty()) {
                val g = data.get(0) as GuestModel
                // A hit shows the stored ban and makes it the target of a later end-ban.
                updateBanStatus(pending_view!!, g ,true)
            }
            else {
                // On a miss, the current scan's guest drives the follow-up denial and last-scan
                // queries.
                updateBanStatus(pending_view!!, guest,false)
            }
        }
        else if(requestType == "get_deny_guest"){
            if (success && data.isNotEmpty()) {
                val g = data.get(0) as GuestModel
                showDeniedStatus(pending_view!!, g)
            }
        }
        else if(requestType == "get_last_scan_time"){
            if (success && data.isNotEmpty()) {
                val lastScan = data.get(0) as GuestModel
                // The stored record's scanTime must be set, because it is force-unwrapped before
                // the 20-minute check.
                showLastScan(lastScan.scanTime!!,pending_view!!)
            }
        }
    }

    /**
     * Only request type 3 removes a row, and 3 is the type saveGuest gives the end-ban InsertTask.
     * position_id is reset to -1 so a later status cannot remove a second row.
     */
    override fun onStatus(success:Boolean, requestType:Int){
        if(requestType == 3){
            if(position_id != -1) {
                ban_list_adapter.removeItem(position_id)
                position_id = -1
            }
        }
    }

    /**
     * In local mode every action is first recorded in "iddemoscans" with type 2. A ban is also
     * inserted into "iddemobans" with id 0 and shown at the top of the list at once. An end-ban
     * reuses the stored row id with type 3. Outside local mode the guest is sent through
     * GuestBanRequest. The scanTime must already be set, because it is force-unwrapped as the
     * record time.
     */
    private fun saveGuest(guest:GuestModel){
        if(is_local_mode){
            val time = guest.scanTime!!
            val qRecord = IdDemoScan(
                0, guest.actionName, guest.actionStatus, guest.guestName,
                guest.age, guest.gender, guest.description, guest.license, time
            )
            // The scan-log record is written with id 0 and request type 2, so its status never
            // triggers a row removal in onStatus.
            val ins_task = InsertTask(qRecord, VemosIDScan.getQueueDatabase()!!, 2, "iddemoscans", this)
            ins_task.execute()

            if(guest.actionName == "ban") {
                val  ban = IDDemoBan(
                    0, guest.actionName, guest.actionStatus, guest.guestName,
                    guest.age, guest.gender, guest.description, guest.license, time
                )
                val inst_task = InsertTask(ban, VemosIDScan.getQueueDatabase()!!, 2, "iddemobans", this)
                inst_task.execute()

                addLocalBanEntry(ban)
            }
            else if(guest.actionName == "endban") {
                // entryId must parse as a Long for toLong to succeed; updateBanStatus and
                // showBanInfo write it from the found ban record.
                val  ban = IDDemoBan(
                        guest.entryId.toLong(), guest.actionName, guest.actionStatus, guest.guestName,
                        guest.age, guest.gender, guest.description, guest.license, time
                )
                val inst_task = InsertTask(ban, VemosIDScan.getQueueDatabase()!!, 3, "iddemobans", this)
                inst_task.execute()
            }
        }
        else{
            // Remote mode sends the whole guest record, passing this fragment as the request's
            // listener.
            GuestBanRequest(context, guest, false,this).execute()
        }
    }

    /**
     * Request code 0 is the code the scan dialog's ban button gives BanReasonDialog. On RESULT_OK
     * the returned "reason" extra, which must be present because of the force-unwrap, becomes the
     * description; the ban is then saved and the scanner restarts.
     */
    override fun onActivityResult(requestCode:Int,  resultCode:Int, data:Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            val reason = data?.getStringExtra("reason")
            guest.description = reason!!
            saveGuest(guest)
            goBack()
        }
    }

    /**
     * Shown when a scan has no document number. The dialog sits at the top, fills the window and
     * is shifted 100 pixels down; its close button restarts the scanner without saving anything.
     */
    fun showEmptyScanDialog() {
        val scandes_view = LayoutInflater.from(activity).inflate(R.layout.fragment_dialog_empty_scan_pop_up, null)
        val builder = AlertDialog.Builder(requireContext())
        builder.setView(scandes_view)
        val dialog = builder.show()
        val window = dialog.window!!
        window.setGravity(Gravity.TOP)
        val layoutParams = dialog.window!!.attributes
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.y = 100
        dialog.window!!.attributes = layoutParams
        val close_Btn = scandes_view.findViewById<ImageView>(R.id.btn)
        close_Btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view:View) {
                dialog.dismiss()
                goBack()
            }
        })
    }

    /**
     * Turns a scan into the current guest and opens the scan dialog. Null results are ignored, and
     * a scan with no document number shows the empty-scan dialog without saving anything. Each
     * scan replaces the guest field. The fields set here are firstName, lastName,
     * guestName (display name), age (text), gender, license (short id), zip, address (first
     * line) and birthday.
     */
    override fun onScanCompleted(results:DocumentReaderResults?) {

        if (results == null) return
        guest = GuestModel()
        // Text fields are read by their visual field type codes
        val firstname = results.getTextFieldValueByType(eVisualFieldType.FT_GIVEN_NAMES)
        val surname = results.getTextFieldValueByType(eVisualFieldType.FT_SURNAME)
        val fullName = results.getTextFieldValueByType(eVisualFieldType.FT_SURNAME_AND_GIVEN_NAMES)
        val gender = results.getTextFieldValueByType(eVisualFieldType.FT_SEX)
        val eRFID_DataFile_Type_Text_ESAM_AGE = results.getTextFieldValueByType(185)
        val dob = results.getTextFieldValueByType(eVisualFieldType.FT_DATE_OF_BIRTH)
        val exp_date = results.getTextFieldValueByType(eVisualFieldType.FT_DATE_OF_EXPIRY)
        var id = results.getTextFieldValueByType(eVisualFieldType.FT_DOCUMENT_NUMBER)
        val address: CharSequence? = results.getTextFieldValueByType(eVisualFieldType.FT_ADDRESS)
        val eRFID_DataFile_Type_Text_CVC = results.getTextFieldValueByType(77)
        val eRFID_DataFile_Type_Text_PERSONALIZATION_ADDITIONAL_OPTIONAL_DATA_FEATURES = results.getTextFieldValueByType(65)
        val eRFID_DataFile_Type_Text_DOCUMENT_ADDITIONAL_OPTIONAL_DATA_FEATURES = results.getTextFieldValueByType(78)
        val eRFID_DataFile_Type_Text_EIS_DESCRIPTION = results.getTextFieldValueByType(256)
        val zip_code = results.getTextFieldValueByType(79)
        val eRFID_DataFile_Type_Text_SIS_DESCRIPTION = results.getTextFieldValueByType(311)
        // Nothing else is read or saved without a document number, since the license used by every
        // ban lookup is derived from it.
        if (id.isNullOrEmpty()) {
            showEmptyScanDialog()
        } else {

        // The scan dialog ignores back and outside touches; only its ban, end-ban or cancel
        // buttons close it. The admit and deny buttons are always hidden, and the ban check
        // decides whether ban or end-ban is offered.
        val ins_view = LayoutInflater.from(activity).inflate(R.layout.fragment_dialog_scan_pop_up, null)
        val builder = AlertDialog.Builder(requireContext())
        builder.setView(ins_view)
        val dialog = builder.show()
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
        val btn_admit = ins_view.findViewById<AppCompatButton>(R.id.admit_button)
        btn_admit.visibility = View.GONE
        val btn_deny = ins_view.findViewById<AppCompatButton>(R.id.deny_button)
        btn_deny.visibility = View.GONE
            // The expired row shows only when the expiry date is today or earlier. Example: a date
            // one day in the future is after the current date, so the row is hidden; today's date
            // is not after it, so the row shows.
            if (!exp_date.isNullOrEmpty()) {
                val exp = DateFormatter.parseDate(exp_date)
                val cdate = DateFormatter.parseDate(DateFormatter.currentDate())
                if (exp.after(cdate)) {
                    val date_exp_layout = ins_view.findViewById<LinearLayout>(R.id.expired_view)
                    date_exp_layout.visibility = View.GONE
                } else {
                    val date_exp = ins_view.findViewById<AppCompatTextView>(R.id.expired_date)
                    date_exp.text = exp_date
                    val date_exp_layout = ins_view.findViewById<LinearLayout>(R.id.expired_view)
                    date_exp_layout.visibility = View.VISIBLE
                }
            }

        // Given names keep only their first word, so "Mary Ann" gives "Mary". Without given names
        // the combined field is split on spaces. Two words give first and last name, and three
        // words take the first and third, so "John Paul Smith" gives "John" and "Smith". Any other
        // word count keeps only the surname field, when present.
        if (!firstname.isNullOrEmpty()) {
            if (firstname.contains(" ")) {
                val parts = firstname.split(" ").toTypedArray()
                guest.firstName = parts[0]
            } else guest.firstName = firstname
            if (!surname.isNullOrEmpty()) {
                guest.lastName = surname
            }
        } else {
            val parts = fullName.split(" ").toTypedArray()
            if (!surname.isNullOrEmpty()) {
                guest.lastName = surname
            }
            if (parts.size == 2) {
                guest.firstName = parts[0]
                guest.lastName = parts[1]
            } else if (parts.size == 3) {
                guest.firstName = parts[0]
                guest.lastName = parts[2]
            }
        }
            // Name formatting is applied only to parts that were filled, so empty parts stay
            // empty.
            if(guest.firstName.isNotEmpty()) guest.firstName = DateFormatter.formatName(guest.firstName)
            if(guest.lastName.isNotEmpty()) guest.lastName = DateFormatter.formatName(guest.lastName)

        // The display name is always first name, one space, then surname, even when either part is
        // empty (" Smith"). It is stored as guestName and used as the name key for every ban lookup,
        // so showBanInfo's split on spaces always yields at least two tokens.
        val name = guest.firstName + " " + guest.lastName
        val tv_name = ins_view.findViewById<AppCompatTextView>(R.id.scan_name)
        tv_name.text = name
        guest.guestName = name
        // The age comes from the direct age field when present, else from the date of birth, else
        // the status is shown for 0, the under-21 case. The direct field must be numeric for
        // toInt.
        if (!eRFID_DataFile_Type_Text_ESAM_AGE.isNullOrEmpty()) {
            val idtv_age = ins_view.findViewById<AppCompatTextView>(R.id.age_value)
            idtv_age.text = " " + eRFID_DataFile_Type_Text_ESAM_AGE
            guest.age = eRFID_DataFile_Type_Text_ESAM_AGE
            val age = eRFID_DataFile_Type_Text_ESAM_AGE.toInt()
            val id_age_status = ins_view.findViewById<AppCompatTextView>(R.id.age_status)
            showAgeStatus(age, id_age_status)
        } else if (!dob.isNullOrEmpty()){
            val date = DateFormatter.parseDate(dob)
            val years = DateFormatter.calculateAge(System.currentTimeMillis(), date.time)
            guest.age = years.toString()
            val idtv_age = ins_view.findViewById<AppCompatTextView>(R.id.age_value)
            idtv_age.text = " " + years.toString()
            val id_age_status = ins_view.findViewById<AppCompatTextView>(R.id.age_status)
            showAgeStatus(years.toInt(), id_age_status)
        }
        else{
            val id_age_status = ins_view.findViewById<AppCompatTextView>(R.id.age_status)
            showAgeStatus(0, id_age_status)
        }
        // The birthday is stored in epoch milliseconds from the parsed date of birth.
        if (!dob.isNullOrEmpty()){
            guest.birthday = DateFormatter.parseDate(dob).time
        }

        // Stored as lowercase "m" or "f", with " Male" or " Female" shown. Any other value leaves
        // guest.gender at its default and the label blank.
        if (!gender.isNullOrEmpty()) {
            if (gender.equals("M",true) || gender.equals("Male",true)) {
                val gen = ins_view.findViewById<AppCompatTextView>(R.id.gender_value)
                gen.text = " Male"
                guest.gender = "m"
            } else if (gender.equals("F",true) || gender.equals("Female",true)) {
                val gen = ins_view.findViewById<AppCompatTextView>(R.id.gender_value)
                gen.text = " Female"
                guest.gender = "f"
            }
        }

        if (!id.isNullOrEmpty()) {
            // Separators are stripped before the cut, so "D-123 4567" becomes "D1234567" and then
            // "34567".
            if (id.contains("-")) id = id.replace("-", "")
            if (id.contains(" ")) id = id.replace(" ", "")
            // The license keeps only the last five characters of the document number, so
            // "D1234567" becomes "34567". This short value is what checkBan and the local queries
            // match on.
            if (id.length > 5) guest.license = id.substring(id.length - 5)
            else guest.license = id
        }

        // The zip keeps at most the first five characters before a dash. Examples: "12345-6789"
        // gives 12345, "123456789" gives 12345, and "1234" gives 1234. The kept text must be
        // numeric for toInt.
        if (!zip_code.isNullOrEmpty()) {
            if (zip_code.contains("-")) {
                val zipp = zip_code.split("-").toTypedArray()
                if (zipp.size > 1) {
                    guest.zip = zipp[0].toInt()
                } else if (zipp[0].length >= 5) {
                    guest.zip = zipp[0].substring(0, 5).toInt()
                } else guest.zip = zip_code.toInt()
            } else if (zip_code.length >= 5) {
                guest.zip = zip_code.substring(0, 5).toInt()
            } else guest.zip = zip_code.toInt()
        }

        // Only the first line of a multi-line address is kept.
        if (!address.isNullOrEmpty()) {
            val parts = address.split("\n").toTypedArray()
            guest.address = parts[0]
        }

        // City, state, country and phone come from the fields read above; state takes the first
        // non-empty of its two sources, and a non-numeric phone becomes 0.
        if (eRFID_DataFile_Type_Text_CVC.isNullOrEmpty() == false) {
            guest.city = eRFID_DataFile_Type_Text_CVC
        }
        if (eRFID_DataFile_Type_Text_PERSONALIZATION_ADDITIONAL_OPTIONAL_DATA_FEATURES.isNullOrEmpty() == false) {
            guest.state = eRFID_DataFile_Type_Text_PERSONALIZATION_ADDITIONAL_OPTIONAL_DATA_FEATURES
        } else if (eRFID_DataFile_Type_Text_DOCUMENT_ADDITIONAL_OPTIONAL_DATA_FEATURES.isNullOrEmpty() == false) {
            guest.state = eRFID_DataFile_Type_Text_DOCUMENT_ADDITIONAL_OPTIONAL_DATA_FEATURES
        }
        if (eRFID_DataFile_Type_Text_EIS_DESCRIPTION.isNullOrEmpty() == false) {
            guest.country = eRFID_DataFile_Type_Text_EIS_DESCRIPTION
        }
        if(eRFID_DataFile_Type_Text_SIS_DESCRIPTION.isNullOrEmpty() == false){
            guest.phone = eRFID_DataFile_Type_Text_SIS_DESCRIPTION.toIntOrNull() ?: 0
        }
        // Cleared so a reason from an earlier scan is not carried over. scanTime is the time of
        // this scan.
        guest.description = ""
        guest.category = "Scan"
        guest.scanTime = System.currentTimeMillis()
        guest.category = "Scan"

        // The ban check decides whether this dialog shows ban details and the end-ban button, and
        // it also sets ban_reason and guest.entryId, which the end-ban button reads.
        checkBan(guest.license,name,ins_view)

        // Banning first asks for a reason: BanReasonDialog gets this fragment as its target with
        // request code 0, and the save happens in onActivityResult.
        val btn_enterR = ins_view.findViewById<AppCompatButton>(R.id.ban_button)
        btn_enterR.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view:View) {
                dialog.dismiss()
                guest.actionStatus = 1
                guest.actionName = "ban"
                guest.actionResource = R.string.api_guest_ban
                val reasonDialog = BanReasonDialog()
                val args = Bundle()
                args.putString("ressonsType", "banreasons")
                reasonDialog.setArguments(args)
                reasonDialog.setTargetFragment(this@BanListFragment,0)
                reasonDialog.show(activity!!.supportFragmentManager, "")
            }
        })

        // Ending a ban from a scan saves at once with the reason and entryId found by the ban
        // check, then restarts the scanner.
        ins_view.findViewById<AppCompatButton>(R.id.end_ban_button).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view:View) {
                dialog.dismiss()
                guest.actionStatus = 4
                guest.description = ban_reason
                guest.actionName = "endban"
                guest.actionResource =  R.string.api_guest_end_ban
                saveGuest(guest)
                goBack()
            }
        })
        // Cancel saves nothing and restarts the scanner.
        val cancel = ins_view.findViewById<AppCompatButton>(R.id.cancel_button)
        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view:View) {
                dialog.dismiss()
                goBack()
            }

        })
    }
    }

    /**
     * Outside local mode, the cached HomeActivity ban list is checked first, and the venue query
     * runs only when no cached entry matches. In local mode "iddemobans" is queried with actionStatus 1,
     * the value ban records carry.
     */
    private fun checkBan(license:String, full_name:String,v:View){

        if(!is_local_mode){
            val el = findExistingBan(license,full_name)
            if(el != null){
                showBanInfo(v,el.reason,el.license,true,license,full_name)
            }
            else checkVenueBan(license,full_name,v)
        }
        else{
            val banQuery = GuestModel().also{
                it.guestName = full_name
                it.license = license
                it.actionStatus = 1
            }
            requestBanGuest(banQuery,v)
        }
    }

    /**
     * Compares each cached row's payload with the short license and its name with the full name,
     * both ignoring case, and returns the first match. A null cache or no match returns null.
     */
    private fun findExistingBan(license:String,full_name:String):BanItem?{
        HomeActivity.getBanList()?.forEach {
            if(it.payload.equals(license,true) && it.name.equals(full_name,true)){
              return it
            }
        }
        return null
    }

    /**
     * Each helper sets pending_view before starting its query, so onResult can draw into this scan
     * dialog; the request type string selects the onResult branch and the table name selects the
     * queried table.
     */
    private fun requestBanGuest(guestRecord: GuestModel , view: View) {
        pending_view = view
        val queue_db = VemosIDScan.getQueueDatabase()!!
        DemoQueryTask(guestRecord, queue_db,"get_ban_guest","iddemobans",this).execute()
    }

    /**
     * Last-scan lookups query the scan log, so they find scans recorded by saveGuest.
     */
    private fun requestLastScanTime(guestRecord: GuestModel , view: View) {
        pending_view = view
        val queue_db = VemosIDScan.getQueueDatabase()!!
        DemoQueryTask(guestRecord, queue_db,"get_last_scan_time","iddemoscans",this).execute()
    }

    /**
     * Denials are looked up in the scan log using the record's actionStatus, which updateBanStatus
     * sets to 3.
     */
    private fun requestDeniedGuest(guestRecord: GuestModel , view: View) {
        pending_view = view
        val queue_db = VemosIDScan.getQueueDatabase()!!
        DemoQueryTask(guestRecord, queue_db,"get_deny_guest","iddemoscans",this).execute()
    }

    /**
     * Looks for at most one ban document whose venue, license and guestName all match. A hit
     * passes the document id as status, which showBanInfo stores in guest.entryId. A miss passes
     * "0" with no ban, which starts the further checks. A failure is only logged, so the dialog
     * shows no ban information.
     */
    private fun checkVenueBan(li:String,na:String,v:View){
        FirestoreClient
            .banCollection()
            .whereEqualTo("venue", mInstance.venueId)
            .whereEqualTo("license", li)
            .whereEqualTo("guestName", na)
            .limit(1L)
            .get()
            .addOnSuccessListener { result ->
                if(result.isEmpty() == false) {
                    // A document without a reason field is shown with an empty reason.
                    val reason = (result.documents[0].data as Map<String, Any>)["reason"]?.toString() ?: ""
                    val doc_id = result.documents[0].id
                    showBanInfo(v,reason,doc_id,true,li,na)
                }
                else {
                    showBanInfo(v,"","0",false,li,na)
                    ban_reason = ""
                }
            }
            .addOnFailureListener { exception ->
                Log.e("IDScan_Fire_store ", "Error while checking full ban check", exception)
            }
    }

    /**
     * Queries the venue's guests subcollection by license, last name and first name, and handles
     * every matching document. A true all_time flag shows the VIP icon, a positive lifetimeIdscans
     * count is shown in a restyled box, and a lastIdscan value goes to showLastScan.
     */
    private fun checkGuestProfile(
        license:String,
        fname:String,
        lname:String,
        v:View
    ){
       FirestoreClient
            .venueCollection()
           .document(VemosIDScan.getInstance().venueId)
          .collection("guests")
          .whereEqualTo("license",license)
         .whereEqualTo("lastName",lname)
         .whereEqualTo("firstName",fname)
         .get()
        .addOnSuccessListener { document ->
                if(document.isEmpty() == false){

                    for (doc in document.documents) {

                        doc.get("all_time")?.let {ts ->
                            if (ts as Boolean) {
                                val sv = v.findViewById<ImageView>(R.id.vip_guest)
                                sv.visibility = View.VISIBLE
                            }
                        }

                        doc.get("lifetimeIdscans")?.let {
                            if((it as Long) > 0L){
                                val vip = v.findViewById<LinearLayout>(R.id.total_check_in_view)
                                // The background is cast to GradientDrawable and changed in place,
                                // so the layout's background must be a shape drawable.
                                val shape: GradientDrawable = vip.background as GradientDrawable
                                shape.setStroke(1, ContextCompat.getColor(v.findViewById<LinearLayout>(R.id.total_check_in_view).context, R.color.color_box_border))
                                shape.setColor(ContextCompat.getColor(v.findViewById<LinearLayout>(R.id.total_check_in_view).context, R.color.color_box_bg))
                                v.findViewById<LinearLayout>(R.id.total_check_in_view).background = shape
                                val guest_scans = v.findViewById<AppCompatTextView>(R.id.total_check_in)
                                guest_scans.text = it.toString()
                                val profile_layout = v.findViewById<LinearLayout>(R.id.total_check_in_view)
                                profile_layout.visibility = View.VISIBLE
                            }
                         }
                         doc.get("lastIdscan")?.let{
                             // The value is read through its text form as a Double and then
                             // truncated, so numeric and numeric-text values both work; "1234.9"
                             // becomes 1234.
                             val time = it.toString().toDouble().toLong()
                             showLastScan(time,v)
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
     * Shows the last scan only when minutesBetween(now, last_scan) is at most 20. Example: a scan
     * 15 minutes ago is shown, one 25 minutes ago is not.
     */
    private fun showLastScan(last_scan:Long,v:View){
        val mnts = DateFormatter.minutesBetween(System.currentTimeMillis(),last_scan)
        if(mnts <= 20) {
            val guest_last_scan = v.findViewById<AppCompatTextView>(R.id.last_scan_date)
            guest_last_scan.text = "Last Scan: " + DateFormatter.formatTimestamp(last_scan, "datetime")
            val ll = v.findViewById<LinearLayout>(R.id.last_scan_view)
            ll.visibility = View.VISIBLE
        }
    }

    /**
     * Shows a checking indicator, then looks for one ban with the same state, license and name,
     * and hides the indicator when the query succeeds. A hit fills the state-ban row with "nearby
     * venue for" and the reason, only if the row is not yet visible, and sets state_banned.
     */
    private fun checkStateBan(l:String,n:String,v:View){
        if(v.findViewById<AppCompatTextView>(R.id.state_ban_check).visibility != View.VISIBLE){
            DateFormatter.showView(v.findViewById<AppCompatTextView>(R.id.state_ban_check))
        }
        FirestoreClient
                .banCollection()
                .whereEqualTo("state", mInstance.state)
                .whereEqualTo("license", l)
                .whereEqualTo("guestName", n)
                .limit(1L)
                .get()
                .addOnSuccessListener { result ->
                       DateFormatter.hideView(v.findViewById<AppCompatTextView>(R.id.state_ban_check))
                            if (result.isEmpty() == false) {
                                val reason = (result.documents[0].data as Map<String, Any>)["reason"]?.toString() ?: ""
                                 val sb_layout = v.findViewById<LinearLayout>(R.id.guest_state_banned_view)
                                 if(sb_layout.visibility != View.VISIBLE) {
                                     v.findViewById<LinearLayout>(R.id.guest_state_banned_view).visibility = View.VISIBLE
                                     val gst_ban = v.findViewById<AppCompatTextView>(R.id.state_ban_reason)
                                     gst_ban.text = "nearby venue for $reason"
                                 }
                                state_banned = true
                            } else Log.e(
                                "State Ban",
                                "Guest not ban in state ban list"
                            )
                }
                .addOnFailureListener { exception ->
                    Log.e("IDScan_Fire_store ","Error getting state banlist documents: ", exception)
                }
    }

    /**
     * Ages of 21 or more get the over text on green; anything lower, including the 0 used when no
     * age is known, gets the under text on red. Example: 20 is shown red.
     */
    private fun showAgeStatus(age:Int,age_hint:AppCompatTextView){
        if(age >= 21) {
            age_hint.setBackgroundColor(ContextCompat.getColor(age_hint.context, R.color.color_green_bg))
            age_hint.text = getString(R.string.txt_age_over)
        }
        else{
            age_hint.text = getString(R.string.txt_age_under)
            age_hint.setBackgroundColor(ContextCompat.getColor(age_hint.context, R.color.color_red))
        }
    }

    /**
     * Local counterpart of showBanInfo. On a ban it records the reason and the stored entryId and
     * swaps the ban button for end-ban. It also sets position_id to the adapter index of the row
     * with the same name, so a later end-ban removes that row. Without a ban it queries denials
     * with actionStatus 3 and the last scan for the same name and license.
     */
    private fun updateBanStatus(v:View,guestRecord: GuestModel,ban:Boolean) {
        if(ban == true) {
            ban_reason = guestRecord.description
            guest.entryId = guestRecord.entryId
            position_id = ban_list_adapter.indexOfName(guestRecord.guestName)
            val ban_reason_layout = v.findViewById<LinearLayout>(R.id.guest_banned_view)
            DateFormatter.showView(ban_reason_layout)
            val ban_reason_info = v.findViewById<AppCompatTextView>(R.id.ban_reason)
            ban_reason_info.text = " " + ban_reason
            val ban_info = v.findViewById<LinearLayout>(R.id.ban_info_view)
            DateFormatter.showView(ban_info)
            val btn_enter = v.findViewById<AppCompatButton>(R.id.ban_button)
            DateFormatter.hideView(btn_enter)
            val btn_Exit = v.findViewById<AppCompatButton>(R.id.end_ban_button)
            DateFormatter.showView(btn_Exit)
            val btn_cancel = v.findViewById<AppCompatButton>(R.id.cancel_button)
            DateFormatter.showView(btn_cancel)
        }
        else{
            val denyguest = GuestModel().also{
                it.guestName = guestRecord.guestName
                it.license = guestRecord.license
                it.actionStatus = 3
            }
            requestDeniedGuest(denyguest,v)
            requestLastScanTime(denyguest,v)
        }
    }

    /**
     * Shows the denial row with the stored description as its reason.
     */
    private fun showDeniedStatus(v:View,guestRecord: GuestModel) {
        val d_layout = v.findViewById<LinearLayout>(R.id.guest_denied_view)
        DateFormatter.showView(d_layout)
        val deny_reason = v.findViewById<AppCompatTextView>(R.id.deny_reason)
        deny_reason.text = " " + guestRecord.description
    }

    /**
     * Looks in the cached day history for the first entry whose regulaId and personName match,
     * ignoring case, and stops there. Its reason is shown only when that entry's admitStatus is 3.
     * A null history shows nothing.
     */
    private fun showDeniedReason(license:String,full_name:String,v:View){
        HomeActivity.getDayHistory()?.forEach {
            if(it.regulaId.equals(license,true) && it.personName.equals(full_name,true)) {
                if (it.admitStatus == 3) {
                    val d_layout = v.findViewById<LinearLayout>(R.id.guest_denied_view)
                    d_layout.visibility = View.VISIBLE
                    val deny_reason = v.findViewById<AppCompatTextView>(R.id.deny_reason)
                    deny_reason.text = " " + it.reason
                }
                return
            }
        }
    }

    /**
     * When a ban is found, shows its reason and swaps the ban button for the end-ban button.
     * status is stored in guest.entryId so an end-ban can address the record. When no ban is found,
     * runs the state-ban, day-history denial and guest-profile checks. The name is split into
     * first and last on its first space.
     */
    private fun showBanInfo(
            v:View,
            reason:String,
            status:String,
            ban:Boolean,
            license:String,
            full_name:String
    ) {
        if(ban == true) {
            ban_reason = reason
            guest.entryId = status
            val ban_reason_layout = v.findViewById<LinearLayout>(R.id.guest_banned_view)
            ban_reason_layout.visibility = View.VISIBLE
            val ban_reason_info = v.findViewById<AppCompatTextView>(R.id.ban_reason)
            ban_reason_info.text = " " + ban_reason
            val ban_info = v.findViewById<LinearLayout>(R.id.ban_info_view)
            ban_info.visibility = View.VISIBLE
            val btn_enter = v.findViewById<AppCompatButton>(R.id.ban_button)
            btn_enter.visibility = View.GONE
            val btn_Exit = v.findViewById<AppCompatButton>(R.id.end_ban_button)
            btn_Exit.visibility = View.VISIBLE
            val btn_cancel = v.findViewById<AppCompatButton>(R.id.cancel_button)
            btn_cancel.visibility = View.VISIBLE
        }
        else{
            checkStateBan(license,full_name,v)
            showDeniedReason(license,full_name,v)
            if(full_name.isNotEmpty()){
                // Example: "John Smith" gives "John" and "Smith", and "Mary Ann Lee" gives "Mary"
                // and "Ann". A missing first name gives an empty first token.
                val name = full_name.split(" ").toTypedArray()
                checkGuestProfile(license,name[0],name[1],v)
            }
        }
    }
}
