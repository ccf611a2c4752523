/*
 * Lets door staff count guests in and out by gender with four buttons, keeping a running total in
 * the is5 preference and batching taps for the backend. Each tap raises a per-kind counter,
 * changes the stored total at once, shows a summary banner and restarts a hide timer. When the
 * timer fires while the banner is visible, the banner slides away, each nonzero counter becomes
 * one ActionRecord for sendGuestRequest, and the counters are cleared. Outside test mode, a
 * Firestore snapshot listener can overwrite the total with remote admits minus outs. Views come
 * through a cache that is cleared when the view is destroyed.
 */
package com.evvenor.prodality.vemos.ui.guestcount

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import app.resource.ResourceIds
import app.base.BaseProgressFragment
import app.settings.AppSettings
import app.util.FirestoreClient
import app.database.ActionRecord
import app.guest.request.GuestBanRequest
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.evvenor.prodality.vemos.R
import com.evvenor.prodality.vemos.library.VemosIDScan
import com.evvenor.prodality.vemos.ui.idscan.IdScanPresenter
import com.evvenor.prodality.vemos.ui.idscan.IdScanView
import com.ralnevio.documentreader.api.results.DocumentReaderResults

/**
 * The IdScanView callbacks below do nothing, and GuestBanRequest.Listener only logs in onComplete.
 */
class GuestCountFragment : BaseProgressFragment<IdScanView, IdScanPresenter>(), IdScanView, GuestBanRequest.Listener {
    private lateinit var slideDownAnimation: Animation
    private lateinit var slideUpAnimation: Animation
    // Handles hide delay
    private var hideHandler: Handler? = null
    /**
     * Every tap restarts the full interval, so a steady run of taps keeps putting off the submit.
     */
    private var hideDelayMs: Long = 2000 // 2 second default

    // Counters for different guest actions
    private var guysIn = 0
    /**
     * These counters hold only taps since the last submit, not venue totals; the running total
     * lives in the is5 preference.
     */
    private var girlsIn = 0
    private var guysOut = 0
    private var girlsOut = 0

    private val presenter = IdScanPresenter()
    /**
     * Set by listenGuestCounts and removed in both onDestroyView and onDestroy.
     */
    private var listenerRegistration: ListenerRegistration? = null
    lateinit var idScan: VemosIDScan
    /**
     * Read once when the fragment is built; in test mode there is no Firestore listener and no
     * backend request, but the local total and banner still update.
     */
    private val isTestMode = AppSettings.DateFormatter.isDemoMode()
    private var viewCache: HashMap<Int, View?>? = null

    // Listener for buttons that track guest activity
    private val buttonClickListener = View.OnClickListener { view ->
        showBanner()
        when (view.id) {
            R.id.guy_in -> {
                recordGuestEvent("guy_in")
                adjustGuestCount(guyIn = 1, guyOut = 0, girlIn = 0, girlOut = 0)
            }

            R.id.girl_in -> {
                recordGuestEvent("girl_in")
                adjustGuestCount(guyIn = 0, guyOut = 0, girlIn = 1, girlOut = 0)
            }

            R.id.guy_out -> {
                recordGuestEvent("guy_out")
                adjustGuestCount(guyIn = 0, guyOut = 1, girlIn = 0, girlOut = 0)
            }

            R.id.girl_out -> {
                recordGuestEvent("girl_out")
                adjustGuestCount(guyIn = 0, guyOut = 0, girlIn = 0, girlOut = 1)
            }
        }
    }

    // Reset and restart hide timer
    private fun scheduleBannerHide() {
        // Dropping the pending run keeps only one hide timer queued; the handler is created on the
        // first tap and uses the looper of the calling thread, here the click thread.
        hideHandler?.let {
            it.removeCallbacksAndMessages(null)
        } ?: run {
            hideHandler = Handler()
        }
        hideHandler?.postDelayed(object : Runnable {
            override fun run() {
                (getCachedView(ResourceIds.bannerView) as LinearLayout?)?.let { bannerLayout ->
                    if (bannerLayout.visibility == View.VISIBLE) {
                        hideBanner()
                        submitPendingCounts() // Emit collected data
                    }
                }
            }
        }, hideDelayMs)
    }

    // Record and display guest activity
    private fun recordGuestEvent(action: String) {
        // An unknown action changes no counter but still refreshes the banner and restarts the
        // timer.
        when (action) {
            "guy_in" -> guysIn++
            "girl_in" -> girlsIn++
            "guy_out" -> guysOut++
            "girl_out" -> girlsOut++
        }

        // The summary follows a fixed order (guy in, guy out, girl in, girl out), skips zero
        // counters and adds a comma only after an earlier part; guysIn 2 and girlsOut 1 give "Guy
        // +2, Girl -1".
        val sb = StringBuilder()
        if (guysIn > 0) {
            sb.append("Guy +$guysIn")
        }
        if (guysOut > 0) {
            if (sb.isNotEmpty()) sb.append(", ")
            sb.append("Guy -$guysOut")
        }
        if (girlsIn > 0) {
            if (sb.isNotEmpty()) sb.append(", ")
            sb.append("Girl +$girlsIn")
        }
        if (girlsOut > 0) {
            if (sb.isNotEmpty()) sb.append(", ")
            sb.append("Girl -$girlsOut")
        }

        val bannerTextView = getCachedView(ResourceIds.bannerText) as AppCompatTextView
        bannerTextView.text = sb
        scheduleBannerHide()
    }

    // Send accumulated count to backend
    private fun sendGuestRequest(actionRecord: ActionRecord) {
        // In test mode the record is dropped, yet submitPendingCounts still clears the counters.
        if (!isTestMode) {
            GuestBanRequest(context, actionRecord, false, this).execute()
        }
    }

    // Fetch live guest count updates from Firestore
    private fun listenGuestCounts() {
        // The document lives under the current venue id in idScan, so setupViews must assign
        // idScan before this runs.
        val registrationReference =
            FirestoreClient
                .venueCollection()
                .document(idScan.venueId)
                .collection("analytics")
                .document("idscanCurrentInfo")

        listenerRegistration = registrationReference.addSnapshotListener(object : EventListener<DocumentSnapshot> {
            override fun onEvent(snapshot: DocumentSnapshot?, error: FirebaseFirestoreException?) {
                // The error is only logged; Firestore sends a null snapshot with an error, so the
                // check below skips the update.
                if (error != null) {
                    Log.e("IDScan_Fire_store ", "Guest count listener failed.", error)
                }

                if (snapshot != null && snapshot.exists()) {
                    val data = snapshot.data as Map<String, Any>
                    var totalGuestIn: Long = 0
                    var totalGuestOut: Long = 0
                    var totalGuest: Long = 0

                    (data["admits"] as Map<*, *>?)?.let {
                        val guysInCount =
                            it[getString(R.string.field_guys)] as Long
                        val girlsInCount =
                            it[getString(R.string.field_girls)] as Long
                        // If the "admits" map is absent, totalGuestIn stays 0; "outs" below works
                        // the same way.
                        totalGuestIn = guysInCount + girlsInCount
                    }

                    (data["outs"] as Map<*, *>?)?.let {
                        val guysOutCount =
                            it[getString(R.string.field_guys)] as Long
                        val girlsOutCount =
                            it[getString(R.string.field_girls)] as Long
                        totalGuestOut = guysOutCount + girlsOutCount
                    }

                    // With sync on, the remote total replaces the local is5, together with any
                    // local tap changes it does not yet reflect. For example, admits 40 guys and
                    // 35 girls against outs 10 and 5 give 75 - 30 = 45. With sync off, the remote
                    // figures are ignored.
                    if (AppSettings.DateFormatter.isSyncEnabled(context)) {
                        totalGuest = totalGuestIn - totalGuestOut

                        // Save the calculated value
                        idScan.editor.putInt("is5", totalGuest.toInt())
                            .commit()
                        // Always show saved value
                        setGuestCountText(idScan.getIntPref("is5").toString())
                    } else {
                        setGuestCountText(idScan.getIntPref("is5").toString())
                    }
                }
            }
        })
    }

    // Slide banner out of view
    private fun hideBanner() {
        val bannerView = getCachedView(ResourceIds.bannerView) as LinearLayout
        bannerView.visibility = View.GONE
        (getCachedView(ResourceIds.bannerView) as LinearLayout).startAnimation(slideUpAnimation)
    }

    // Initialize initial state and set up listeners
    private fun setupViews() {
        // idScan must be set before the listener starts and before any click reaches
        // adjustGuestCount; the stored total is shown before any snapshot arrives.
        idScan = VemosIDScan.getInstance()
        setGuestCountText(idScan.getIntPref("is5").toString())

        if (!isTestMode) {
            listenGuestCounts() // Start real-time updates only in non-test mode
        }

        (getCachedView(ResourceIds.guyInButton) as ImageView).setOnClickListener(buttonClickListener)
        (getCachedView(ResourceIds.girlInButton) as ImageView).setOnClickListener(buttonClickListener)
        (getCachedView(ResourceIds.guyOutButton) as ImageView).setOnClickListener(buttonClickListener)
        (getCachedView(ResourceIds.girlOutButton) as ImageView).setOnClickListener(buttonClickListener)

        slideDownAnimation =
            AnimationUtils.loadAnimation(activity, R.anim.slide_from_top)
        slideUpAnimation =
            AnimationUtils.loadAnimation(activity, R.anim.slide_to_top)
    }

    private fun resetCounts() {
        // Called only at the end of submitPendingCounts.
        guysIn = 0; guysOut = 0; girlsIn = 0; girlsOut = 0
    }

    // Send batched guest counts
    private fun submitPendingCounts() {
        // There is at most one request per counter, up to four, each carrying the batch size in
        // count. For example, guysIn 3 and girlsOut 1 send an "m" admit with count 3 and an "f"
        // out with count 1.
        if (guysIn > 0) {
            sendGuestRequest(
                ActionRecord().apply {
                    silent = true
                    count = guysIn
                    gender = "m"
                    actionName = "admit"
                    category = "Manual"
                    actionResource = R.string.api_guest_admit

                }
            )
        }
        if (girlsIn > 0) {
            sendGuestRequest(
                ActionRecord().apply {
                    silent = true
                    count = girlsIn
                    gender = "f"
                    actionName = "admit"
                    category = "Manual"
                    actionResource = R.string.api_guest_admit
                }
            )
        }
        if (guysOut > 0) {
            sendGuestRequest(
                ActionRecord().apply {
                    silent = true
                    count = guysOut
                    gender = "m"
                    actionName = "out"
                    category = "Manual"
                    actionResource = R.string.api_guest_out
                }
            )
        }
        if (girlsOut > 0) {
            sendGuestRequest(
                ActionRecord().apply {
                    silent = true
                    count = girlsOut
                    gender = "f"
                    actionName = "out"
                    category = "Manual"
                    actionResource = R.string.api_guest_out
                }
            )
        }
        // Clearing happens whether or not sendGuestRequest sent anything.
        resetCounts()
    }

    // Show banner UI
    private fun showBanner() {
        // The slide-down plays only when the banner is not yet visible, so repeated taps do not
        // restart it.
        if ((getCachedView(ResourceIds.bannerView) as LinearLayout).visibility != View.VISIBLE) {
            (getCachedView(ResourceIds.bannerView) as LinearLayout).visibility = View.VISIBLE
            (getCachedView(ResourceIds.bannerView) as LinearLayout).startAnimation(slideDownAnimation)
        }
    }

    // Update guest count UI
    private fun setGuestCountText(text: String) {
        (getCachedView(ResourceIds.guestCount) as AppCompatTextView).text = text
    }

    // Adjust count based on user action
    private fun adjustGuestCount(guyIn: Int, guyOut: Int, girlIn: Int, girlOut: Int) {
        // The stored total is read, ins are added and outs subtracted, then written back
        // synchronously with commit. For example, 10 with girlOut 1 gives 9. The result has no
        // floor, so 0 with a guy_out stores -1.
        val newGuestInt: Int =
            (((idScan
                .getIntPref("is5")) + (guyIn + girlIn)) - (guyOut + girlOut))
        idScan.editor.putInt("is5", newGuestInt).commit()
        setGuestCountText(idScan.getIntPref("is5").toString())
    }

    // Looks up a view by id, caching the result until the view is destroyed
    fun getCachedView(id: Int): View? {
        // The map is created on first use.
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        var cachedView = cache[id]
        // A null entry, whether never looked up or not found, is looked up again on every call.
        if (cachedView == null) {
            // With no view (before onCreateView or after onDestroyView), this returns null and
            // caches nothing.
            val rootView = view ?: return null
            cachedView = rootView.findViewById(id)
            cache[id] = cachedView
        }
        return cachedView
    }

    override fun releaseViews() {}

    override fun onScanCompleted(results: DocumentReaderResults?) {}

    override fun onScanCancelled() {}

    /**
     * Cleared on view teardown so a recreated view never gets views from the old hierarchy.
     */
    fun clearViewCache() {
        viewCache?.clear()
    }

    // ************************ Lifecycle Methods ************************

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_guest_count, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupViews runs after the view exists, because getCachedView returns null without it.
        setupViews()
    }

    /**
     * Called back for each GuestBanRequest, which gets this fragment as its listener.
     */
    override fun onComplete() {
        Log.e("Guest count", "response received")
    }

    // Clean up listeners and send any unsent data
    override fun onDestroy() {
        super.onDestroy()
        // onDestroy comes after onDestroyView, so this sends any taps still waiting on the hide
        // timer.
        submitPendingCounts()
        listenerRegistration?.remove()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The count listener belongs to the view; onViewCreated starts a new one.
        listenerRegistration?.remove()
        // Cleared after the listener is removed so no later lookup returns views from the
        // destroyed hierarchy.
        clearViewCache()
    }

    /**
     * The same presenter instance is returned on every call.
     */
    override fun getPresenter(): IdScanPresenter {
        return presenter
    }
}
