/*
 * Shows one guest history entry in a dialog and lets the user ban that guest or end a ban.
 * Creation reads the History argument and hooks up the clicks, then paints the details and the
 * status. Outside demo mode it asks the presenter for guest info and sends ban actions through
 * GuestBanRequest. In demo mode it writes the action into the local queue database and returns a
 * History row to the target fragment. A new ban goes through BanReasonDialog first and comes back
 * via onActivityResult with request code 0.
 */
package com.evvenor.prodality.vemos.ui.dayhistory

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import app.base.BaseFragment
import app.database.ActionRecord
import app.guest.request.GuestBanRequest
import app.settings.AppSettings
import com.evvenor.prodality.vemos.R
import com.evvenor.prodality.vemos.library.VemosIDScan
import com.evvenor.prodality.vemos.queuerequestdatabase.IDDemoBan
import com.evvenor.prodality.vemos.queuerequestdatabase.IdDemoScan
import com.evvenor.prodality.vemos.queuerequestdatabase.InsertTask
import com.evvenor.prodality.vemos.queuerequestdatabase.StatusListener

/**
 * Serves as the presenter's view, the ban request's listener and the insert task's listener, so
 * all results come back here.
 */
class GuestDetailsDialog : BaseFragment<GuestView, IdScanPresenter>(), GuestView,
  GuestBanRequest.Listener, StatusListener {

  private val presenter: IdScanPresenter = IdScanPresenter()
  override fun getPresenter() = presenter

  override fun releaseViews() {}
  /**
   * Read once when the fragment is created, so a mode change while the dialog is open has no
   * effect on it.
   */
  private val isDemo = AppSettings.DateFormatter.isDemoMode()

  /**
   * Set in setupViews; the click handler and bindDetails must not run before that.
   */
  private lateinit var history: History
  private val clickListener = object : View.OnClickListener {
    override fun onClick(view: View) {
      when (view.id) {
        R.id.close_icon -> {
          closeDialog()
        }
        R.id.ban_button-> {
          // Status 1 (banned) or any value outside 2–4 leads to ending the ban. Statuses 2 and 4
          // open the reason picker for a new ban, and so does 3 with any other reason. These rules
          // mirror the "End Ban" labels that bindDetails sets.
          if (history.admitStatus!=2 &&history.admitStatus!=3 && history.admitStatus!=4) {
            endBan()
          } else if (history.admitStatus==3 && history.reason.equals("Banned Guest", true)) {
            endBan()
          } else {
            showReasonDialog()
          }
        }
      }
    }
  }

  /**
   * Builds a demo History row from the inserted scan: the time is formatted with the "time"
   * pattern, the check-in type is fixed to "Scan" and the other fields are zero or empty. The row
   * goes back to the fragment that set this dialog as its target.
   */
  private fun sendResultToTarget(scanObject: IdDemoScan) {
    val time  = AppSettings.DateFormatter.formatTimestamp(scanObject.scanTime, "time")
    val demoHist = History(time, scanObject.guestName, scanObject.actionStatus,scanObject.guestAge,
      scanObject.guestGender, scanObject.reason, "Scan", scanObject.license, 0, "", "", "", "", 0, 0, scanObject.actionID.toString()
    )

    val resultIntent = Intent()
    resultIntent.putExtra("demo_history_item", demoHist)
    // Nothing is sent if no target fragment was set.
    targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, resultIntent)

  }

  private fun closeDialog() {
    this.dismiss()
  }
  /**
   * Outside demo mode the record goes to the server; otherwise the record is written locally and
   * reported back to the target.
   */
  private fun submitGuest(actionRecord: ActionRecord) {
    if (!isDemo) {
      // Passes false and this fragment as listener, so onComplete gets the result.
      GuestBanRequest(this.context, actionRecord, false, this).execute()
    } else {
      // Demo check
      actionRecord.age = history.age
      // Demo rows always take age and gender from the history entry, for both ban and end ban.
      actionRecord.gender = history.gender
      if (actionRecord.actionName=="endban") {
        actionRecord.description = history.reason
        actionRecord.license = history.regulaId
        actionRecord.guestName = history.personName
        actionRecord.scanTime = System.currentTimeMillis()
      }
      // Every demo action is logged as a scan row with id 0 and the current time.
      val scanObject = IdDemoScan(0, actionRecord.actionName, actionRecord.actionStatus, actionRecord.guestName,
        actionRecord.age, actionRecord.gender, actionRecord.description, actionRecord.license,
        System.currentTimeMillis())

      // Throws if the queue database is not yet available.
      val insertTask = InsertTask(scanObject, VemosIDScan.getQueueDatabase()!!,2,"iddemoscans",this)
      insertTask.execute()
      // Only "ban" and "endban" also write a ban row; scanTime must be set by then, which
      // onActivityResult does for bans and the block above does for end bans.
      if (actionRecord.actionName=="ban") {
        val scanBanObject = IDDemoBan(0, actionRecord.actionName, actionRecord.actionStatus, actionRecord.guestName,
          actionRecord.age, actionRecord.gender, actionRecord.description, actionRecord.license,
          actionRecord.scanTime!!)
        InsertTask(scanBanObject, VemosIDScan.getQueueDatabase()!!,2,"iddemobans",this).execute()
      } else if (actionRecord.actionName=="endban") {
        // The end-ban row takes its id from entryId, which endBan set to the history id, and uses
        // mode 3; a new ban uses id 0 and mode 2.
        val scanBanObject = IDDemoBan(actionRecord.entryId.toLong(), actionRecord.actionName, actionRecord.actionStatus, actionRecord.guestName,
          actionRecord.age, actionRecord.gender, actionRecord.description, actionRecord.license,
          actionRecord.scanTime!!)
        InsertTask(scanBanObject, VemosIDScan.getQueueDatabase()!!,3,"iddemobans",this).execute()
      }

      // Reports the scan row, not the ban row, to the target.
      sendResultToTarget(scanObject)
    }
  }

  override fun onStatus(success: Boolean, statusCode: Int) {

  }

  private fun setupViews() {
    // Runs from onViewCreated, so the dialog and its window already exist here.
    dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog!!.setCancelable(true)
    val window = dialog!!.window
    if (window != null) {
      window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
    setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme)
    requireView().findViewById<ImageView>(R.id.close_icon)
      .setOnClickListener(clickListener)
    requireView().findViewById<AppCompatButton>(R.id.ban_button)
      .setOnClickListener(clickListener)
    // Throws if the caller did not put a History parcelable under "item_history".
    history = arguments!!.getParcelable<History>("item_history")!!
    if (!isDemo) {
      val venueId = VemosIDScan.getInstance().venueId
      val resultView =
        requireView().findViewById<AppCompatTextView>(R.id.load_msg)
      // Only live mode loads remote guest info; the status text goes into load_msg while loading.
      presenter.loadGuestInfo(venueId, history.historyId, resultView)
    }
  }

  private fun showReasonDialog() {
    val banReasonDialog = BanReasonDialog()
    val bundle = Bundle()
    bundle.putString("ressonsType", "banreasons")
    banReasonDialog.arguments = bundle
    // Request code 0 is what onActivityResult checks for before building the ban.
    banReasonDialog.setTargetFragment(this, 0)
    banReasonDialog.show(activity!!.supportFragmentManager, "")
  }


  private fun endBan() {
    // The dialog is dismissed before the record is built and submitted.
    closeDialog()
    val actionRecord = ActionRecord()
    actionRecord.category = "Scan"
    actionRecord.actionName = "endban"
    actionRecord.actionStatus = 4
    // submitGuest's end-ban branch uses this as the ban row id.
    actionRecord.entryId = history.historyId
    actionRecord.actionResource = R.string.api_guest_end_ban
    submitGuest(actionRecord)
  }

  /**
   * Fills the dialog with the history entry's details and its admit status.
   */
  @SuppressLint("SetTextI18n")
  private fun bindDetails() {
    // Needs at least eight characters: "10:15:30 PM" shows "10:15:30", and a shorter string
    // throws.
    requireView().findViewById<AppCompatTextView>(R.id.time).text =
      history.time.substring(0, 8)
    requireView().findViewById<AppCompatTextView>(R.id.name).text =
      history.personName
    // Manual check-ins can't be banned from here, so their button is hidden.
    if (history.checkInType.equals("Manual", ignoreCase = true)) {
      val button =
        requireView().findViewById<AppCompatButton>(R.id.ban_button)
      button.visibility = View.GONE
    }
    // Show guest details
    if (isDemo) {
      // In demo mode no presenter call runs, so age and gender come from the history entry. They
      // get labels first: age 25 shows "Age: 25".
      val actionRecord = ActionRecord()
      val gender = AppSettings.DateFormatter.formatGender(history.gender)
      actionRecord.gender = "Gender: $gender"
      actionRecord.age = "Age: ${history.age}"
      showGuest(actionRecord)
    }

    // Status codes set the label and colour: 1 banned, 2 admitted, 3 denied, 4 ended ban. Any
    // other value leaves the status view as the layout has it.
    when (history.admitStatus) {
      1 -> {
        val statusView =
          requireView().findViewById<AppCompatTextView>(R.id.status)
        statusView.text = "Banned".toUpperCase()
        statusView.setBackgroundColor(
          ContextCompat.getColor(
            statusView.context,
            R.color.color_red
          )
        )
        val reason =
          requireView().findViewById<AppCompatTextView>(R.id.reason)
        reason.text = "Reason: " + history.reason
        reason.visibility = View.VISIBLE
        // A banned guest's button turns into "End Ban", matching the click handler's endBan path.
        val b = requireView().findViewById<Button>(R.id.ban_button)
        b.setBackgroundResource(R.drawable.blue_button_bg)
        b.text = "End Ban"
      }
      2 -> {
        val statusView =
          requireView().findViewById<AppCompatTextView>(R.id.status)
        statusView.text = "Admitted".toUpperCase()
        statusView.setBackgroundColor(
          ContextCompat.getColor(
            statusView.context,
            R.color.color_green_bg
          )
        )
        val reason =
          requireView().findViewById<AppCompatTextView>(R.id.reason)
        // Uses INVISIBLE rather than GONE, so the reason row still takes up its space.
        reason.visibility = View.INVISIBLE

      }
      3 -> {
        val statusView =
          requireView().findViewById<AppCompatTextView>(R.id.status)
        statusView.text = "Denied".toUpperCase()
        statusView.setBackgroundColor(
          ContextCompat.getColor(
            statusView.context,
            R.color.color_blue_button
          )
        )
        val reason =
          requireView().findViewById<AppCompatTextView>(R.id.reason)
        reason.text = "Reason: " + history.reason
        if (history.reason.isNotEmpty()) {
          // Only a denial whose reason is "Banned Guest" offers to end the ban; other denials keep
          // the ban button.
          if (history.reason.equals("Banned Guest",true)) {
            val b = requireView().findViewById<Button>(R.id.ban_button)
            b.setBackgroundResource(R.drawable.blue_button_bg)
            b.text = "End Ban"
          }
        }
        reason.visibility = View.VISIBLE

      }
      4 -> {
        val statusView =
          requireView().findViewById<AppCompatTextView>(R.id.status)
        statusView.text = "Ended Ban".toUpperCase()
        statusView.setBackgroundColor(
          ContextCompat.getColor(
            statusView.context,
            R.color.color_deep_green
          )
        )
        val reason =
          requireView().findViewById<AppCompatTextView>(R.id.reason)
        reason.visibility = View.INVISIBLE

      }
    }
  }

  /**
   * OnActivity Result override
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Only the reason picker's OK result starts a ban; cancels and other request codes are
    // ignored.
    if (resultCode == Activity.RESULT_OK && requestCode == 0) {
      closeDialog()
      val reason = data?.getStringExtra("reason")
      val actionRecord = ActionRecord()
      actionRecord.guestName = history.personName
      if (history.personName.isNotEmpty()) {
        // Splits on single spaces: "First Middle Last" gives firstName "First" and lastName
        // "Middle"; the rest is dropped, and a one-word name sets only firstName.
        val splitName = history.personName.split(" ")
        actionRecord.firstName = splitName[0]
        if (splitName.size > 1) {
          actionRecord.lastName = splitName[1]
        }
      }
      actionRecord.license = history.regulaId
      // Throws if the picker returned no "reason" extra.
      actionRecord.description = reason!!
      actionRecord.scanTime = System.currentTimeMillis()
      // Status 1 is the code that bindDetails shows as "Banned".
      actionRecord.actionStatus = 1
      actionRecord.category = "Scan"
      actionRecord.actionName = "ban"
      actionRecord.actionResource = R.string.api_guest_ban
      submitGuest(actionRecord)
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return inflater.inflate(R.layout.fragment_dialog_guest_list, container)
  }

  override fun onResume() {
    super.onResume()
    val window = dialog!!.window
    // Pins the dialog to the top at full width, 100 pixels down; this runs each time the fragment
    // resumes.
    window!!.setGravity(Gravity.TOP)
    val params = window.attributes
    params.width = ViewGroup.LayoutParams.MATCH_PARENT
    params.height = WindowManager.LayoutParams.WRAP_CONTENT
    params.y = 100
    dialog!!.window!!.attributes = params
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setupViews()
    // setupViews must come first because bindDetails reads history.
    bindDetails()
  }

  /**
   * The ban request's completion is only logged; the dialog is already closed by then.
   */
  override fun onComplete() {
    Log.e("Guest Details","Received called")
  }

  override fun showGuest(guest: ActionRecord) {
    // An empty age or gender leaves that view untouched.
    if (guest.age.isNotEmpty()) {
      val age = requireView().findViewById<AppCompatTextView>(R.id.age)
      age.setText(guest.age)
      age.visibility = View.VISIBLE
    }
    if (guest.gender.isNotEmpty()) {
      val gender = requireView().findViewById<AppCompatTextView>(R.id.gender)
      gender.setText(guest.gender)
      gender.visibility = View.VISIBLE
    }
  }

  override fun showDayHistory(dayHistory: ArrayList<History>) {
    // Both list callbacks fall through to GuestView's default bodies; this dialog shows no lists.
    GuestView.DefaultImpls.showDayHistory(this, dayHistory)
  }

  override fun showBanReasons(reason: ArrayList<BanReason>) {
    GuestView.DefaultImpls.showBanReasons(this, reason)
  }
}
