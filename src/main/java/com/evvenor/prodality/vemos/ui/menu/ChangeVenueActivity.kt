/*
 * Loads the user's venues and either picks one itself or lets the user choose it, then starts
 * authentication for that venue and finally opens HomeActivity. onCreate builds the views and asks
 * the presenter to load venues, and showVenues decides between auto-selection, matching a stored
 * venue id, or showing a tappable list. The no-argument onLoginSuccess does a similar choice from
 * the local database's venue map. State is shared through the VemosIDScan singleton: its
 * preference editor keys, venueId and isInitialized.
 */
package com.evvenor.prodality.vemos.ui.menu

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import app.base.BaseMvpActivity
import app.settings.AppSettings
import com.google.firebase.auth.FirebaseUser
import com.evvenor.prodality.vemos.R
import com.evvenor.prodality.vemos.library.VemosIDScan
import com.evvenor.prodality.vemos.ui.home.HomeActivity
import com.evvenor.prodality.vemos.ui.login.APILogin
import kotlinx.android.synthetic.main.activity_change_venue.*

class ChangeVenueActivity : BaseMvpActivity<VenuesView, VenuesPresenter>(), VenuesView, APILogin.OnLoginCallListener {
    private val presenter = VenuesPresenter()
    private val venueAdapter = VenueAdapter()
    // Assigned in initViews before loading starts, so hasVenues, onLoginSuccess and the list
    // listener depend on initViews having run.
    private lateinit var scanInstance: VemosIDScan

    override fun getPresenter(): VenuesPresenter {
        return presenter
    }

    private fun hideVenueViews() {
        change_venue.visibility = View.GONE
        cv_line_view.visibility = View.GONE
    }

    private fun showVenueList() {
        load_view.visibility = View.GONE
        top_header.visibility = View.VISIBLE
        venues_list.visibility = View.VISIBLE
    }

    // Reads venues from the local database through scanInstance, not the list passed to
    // showVenues.
    private fun hasVenues(): Boolean {
        val venues = scanInstance.database.loadVenues()
        return !venues.isEmpty()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
    }

    private fun initViews() {
        // Must come before any synthetic view reference below, since those views only exist once
        // the layout is inflated.
        setContentView(R.layout.activity_change_venue)
        venue_name.text = getString(R.string.choose_venue)
        hideVenueViews()
        scanInstance = VemosIDScan.getInstance()
        menu_icon.setOnClickListener(menuClickListener)
        menu_inner_logo.setOnClickListener(menuClickListener)
        settings.setOnClickListener(menuClickListener)
        id_scan.setOnClickListener(menuClickListener)
        logout.setOnClickListener(menuClickListener)
        change_venue.setOnClickListener(menuClickListener)
        venues_list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        presenter.loadVenues()
    }

    override fun showVenues(venues: ArrayList<Venue>) {
        // The venue choice only runs when the launching intent carries "select_venue" as true;
        // otherwise the current Firebase user is passed on, and the !! throws if nobody is signed
        // in.
        if (intent.getBooleanExtra("select_venue", false)) {
            // With exactly one venue there is nothing to choose: "is3" is set true, its name is
            // stored under "is0" and its token is authenticated at once.
            if (venues.size == 1) {
                VemosIDScan.getInstance()
                        .editor.putBoolean("is3", true).commit()
                hideVenueViews()
                val venue = venues[0]
                VemosIDScan.getInstance()
                        .editor.putString("is0", venue.venueName).commit()
                presenter.authenticate(venue.token)
            } else {
                VemosIDScan.getInstance()
                        .editor.putBoolean("is3", false).commit()
                val vid = VemosIDScan.getInstance().venueId
                // When isInitialized is set, the stored venueId is matched case-insensitively, so
                // "AB12" matches "ab12", and the first match wins; if none matches, no
                // authentication starts and the list is not shown.
                if (VemosIDScan.getInstance().isInitialized) {
                    val iterator = venues.iterator()
                    var token: String? = null
                    var name: String? = null
                    while (iterator.hasNext()) {
                        val venue = iterator.next()
                        if (venue.venueID.equals(vid, ignoreCase = true)) {
                            token = venue.token
                            name = venue.venueName
                            break
                        }
                    }

                    if (token != null) {
                        VemosIDScan.getInstance()
                                .editor.putString("is0", name).commit()
                        presenter.authenticate(token)
                        // Cleared so a later call with several venues shows the list instead of
                        // auto-selecting the same venue again.
                        VemosIDScan.getInstance().isInitialized = false
                    }
                } else {
                    showVenueList()
                    venueAdapter.setVenues(venues)
                    venueAdapter.notifyDataSetChanged()
                    venues_list.adapter = venueAdapter
                    // A tap stores the venue's id and name and sets isInitialized before
                    // authenticating, so a following showVenues takes the matching branch above.
                    venueAdapter.setOnItemSelectedListener { view, item, position ->
                        val venue = item as Venue
                        scanInstance.venueId = venue.venueID
                        scanInstance.editor.putString("is0", venue.venueName).commit()
                        VemosIDScan.getInstance().isInitialized = true
                        presenter.authenticate(venue.token)
                        VemosIDScan.getInstance().requestVenueChange()
                    }
                }
            }
        } else {
            onLoginSuccess(VemosIDScan.getInstance().auth.currentUser!!)
        }
    }

    // Venues here are a map keyed by venue id, each value holding "name" and "token" entries.
    override fun onLoginSuccess() {
        if (hasVenues()) {
            val venues = scanInstance.database.loadVenues()
            if (venues.size == 1) {
                VemosIDScan.getInstance()
                        .editor.putBoolean("is3", true).commit()
                // Takes the only key of the single-entry map; the !! below throws if that entry
                // has no "token".
                val key = venues.keys.toTypedArray()[0]
                VemosIDScan.getInstance()
                        .editor.putString("is0", venues[key]?.get("name")).commit()
                presenter.authenticate(venues[key]?.get("token")!!)
            } else {
                val vid = VemosIDScan.getInstance().venueId
                // An empty venueId means no venue was stored, and then nothing is authenticated.
                if (vid != "") {
                    var token: String? = null
                    var name: String? = null
                    for ((key, value) in venues) {
                        if (key.equals(vid, ignoreCase = true)) {
                            token = value["token"]
                            name = value["name"]
                            break
                        }
                    }
                    if (token != null) {
                        VemosIDScan.getInstance()
                                .editor.putString("is0", name).commit()
                        VemosIDScan.getInstance()
                                .editor.putBoolean("is4", false).commit()
                        presenter.authenticate(token)
                    }
                }
            }
        } else {
            // Shown when the local database holds no venues, passing "login" to the dialog.
            showAlertDialog(R.string.no_access, getString(R.string.zero_access), "login")
        }
    }

    override fun fillCredentials(email: String, password: String) {
        // Starts a login request with these credentials, passing this activity, which implements
        // APILogin.OnLoginCallListener.
        APILogin(this, email, password).execute()
    }

    // One listener serves every menu control, branching on the clicked view's id.
    private val menuClickListener = View.OnClickListener {
        when (it.id) {
            R.id.id_scan -> {
                menu_layout.visibility = View.GONE
                // Finishing returns to whatever activity lies beneath this one.
                finish()
            }

            R.id.change_venue -> {
                menu_layout.visibility = View.GONE
            }

            // The session is cleared only with a network connection; offline, a warning is shown
            // and the session stays.
            R.id.logout -> {
                val appSettings = AppSettings
                appSettings.hideView(menu_layout)
                if (appSettings.isNetworkAvailable(this@ChangeVenueActivity))
                    VemosIDScan.getInstance().clearSession()
                else {
                    val title = getString(R.string.warning_msg)
                    val msg = getString(R.string.offline_logout_msg)
                    appSettings.showAlertDialog(title, msg, this@ChangeVenueActivity)
                }
            }

            R.id.menu_icon -> menu_layout.visibility = View.VISIBLE

            R.id.menu_inner_logo -> menu_layout.visibility = View.GONE

            R.id.settings -> menu_layout.visibility = View.GONE
            else -> {
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Keeps a progress indicator from remaining visible while the activity is paused.
        hideProgress()
    }

    override fun onLoginSuccess(user: FirebaseUser) {
        // Force a token refresh so the venue claim is current
        user.getIdToken(true).addOnSuccessListener(this@ChangeVenueActivity) { getTokenResult ->
            val claim = getTokenResult.claims
            // If the claim is absent, toString on the null value stores the text "null" as the
            // venue id.
            val venueId = claim["venueId"]
            VemosIDScan.getInstance()
                    .venueId = venueId.toString()
            VemosIDScan.getInstance().removeAuthListener()
            val intent = Intent(this@ChangeVenueActivity, HomeActivity::class.java)
            // Clearing the task makes HomeActivity the root of a new task, so Back does not return
            // here.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }
    }
}
