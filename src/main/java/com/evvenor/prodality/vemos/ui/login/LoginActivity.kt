/*
 * Signs the user in with two steps: the app's own login API returns the venues the account may
 * use, and the chosen venue's custom token then signs in to Firebase Auth. On start, setupViews
 * wires the form and, when online, checkSession skips the form for an existing Firebase user that
 * has stored venues. Otherwise the login button validates the fields and runs APILogin, which
 * calls back onLoginSuccess. That method picks a venue and calls signInWithToken, whose success
 * path reads the venueId claim in storeVenueAndProceed and opens home.
 */
package com.evvenor.prodality.vemos.ui.login

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.base.BaseMvpActivity
import app.base.MvpView
import app.resource.ResourceIds
import app.settings.AppSettings
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult
import com.evvenor.prodality.vemos.R
import com.evvenor.prodality.vemos.library.VemosIDScan
import com.evvenor.prodality.vemos.ui.account.CreateAccountActivity
import com.evvenor.prodality.vemos.ui.home.HomeActivity
import com.evvenor.prodality.vemos.ui.menu.ChangeVenueActivity

/**
 * <h1>LoginActivity</h1>
 *  Responsible for logging in the user
 * .<p>
 */

class LoginActivity : BaseMvpActivity<MvpView, LoginPresenter>(), MvpView, APILogin.OnLoginCallListener {
    private var presenter = LoginPresenter()
    /**
     * Set in setupViews; hasVenues, checkSession and the retry in signInWithToken throw
     * UninitializedPropertyAccessException if they run before it.
     */
    private lateinit var mInstance: VemosIDScan

    //region listeners
    /**
     * Listens for click events.
     */
    private val buttonListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.login_button -> {
                // Validation comes first, so an offline user still sees invalid fields shake
                // before the no-network message appears.
                if (validateInputs()) {
                    if (AppSettings.isNetworkAvailable(this)) {
                        val email: String =
                                findViewById<AppCompatEditText>(ResourceIds.EMAIL)
                                        .text?.trim()
                                        .toString()
                        val password: String =
                                findViewById<AppCompatEditText>(ResourceIds.PASSWORD)
                                        .text?.trim()
                                        .toString()
                        performLogin(email, password)
                    } else {
                        AppSettings.showNoNetwork(this)
                    }
                }
            }
            // Both create-account views open the same screen, and this activity is not finished.
            R.id.create_account, R.id.create_account_title -> {
                val intent = Intent(this@LoginActivity, CreateAccountActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
            R.id.forgot_password -> openForgotPassword()
        }
    }
    /**
     * Listen for learn more clicks
     */
    private val learnMoreListener = View.OnClickListener {
        val browserIntent = Intent(
            Intent.ACTION_VIEW, Uri.parse("https://www.company.example/idscan/?utm_source=app&utm_medium=android")
        )
        startActivity(browserIntent)
    }//endregion

    //region private helpers
    /**
     * Uses the custom token from the login function to complete the auth
     * @param firebaseToken
     */
    private fun signInWithToken(firebaseToken: String) {
        // The progress indicator is hidden in both branches before anything else runs.
        showProgress("Authenticating...")
        FirebaseAuth.getInstance().signInWithCustomToken(firebaseToken)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    hideProgress()
                    // A successful task is taken to leave a current user; if it is null, the !!
                    // throws.
                    val firebaseUser: FirebaseUser = VemosIDScan.getInstance().auth.currentUser!!
                    storeVenueAndProceed(firebaseUser)
                    Log.e("Auth Login", "Auth success:")
                } else {
                    hideProgress()
                    // On failure, the API login is rerun with the credentials APILogin saved under
                    // is1 and is2; if that succeeds, onLoginSuccess runs again and picks a new
                    // token.
                    val storedEmail = mInstance
                        .getStringPref("is1")
                    val storedPassword = mInstance
                        .getStringPref("is2")
                    performLogin(storedEmail, storedPassword)
                }
            }
    }

    private fun openHome() {
        val intent = Intent(this@LoginActivity, HomeActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    private fun hasVenues(): Boolean {
        // Venues come from the database where APILogin saved the last response, so this reflects
        // the most recent successful login.
        val venueList: Map<String, Map<String, String>> = mInstance.database.loadVenues()
        return venueList.isNotEmpty()
    }

    /**
     * Sets up the views, called onCreate.
     */
    private fun setupViews() {
        // This must run first, because checkSession below reads mInstance.
        mInstance = VemosIDScan.getInstance()
        AppSettings.applyLinkStyle(
                findViewById(ResourceIds.CREATE_ACCOUNT), R.color.color_white)
        AppSettings.applyLinkStyle(
                findViewById(ResourceIds.CREATE_ACCOUNT_TITLE), R.color.color_white)
        AppSettings.applyLinkStyle(
                findViewById(ResourceIds.FORGOT_PASSWORD), R.color.color_white)
        findViewById<AppCompatButton>(ResourceIds.LOGIN_BUTTON).setOnClickListener(buttonListener)
        findViewById<AppCompatTextView>(ResourceIds.LEARN_MORE).setOnClickListener(learnMoreListener)
        findViewById<AppCompatTextView>(ResourceIds.CREATE_ACCOUNT).setOnClickListener(buttonListener)
        findViewById<AppCompatTextView>(ResourceIds.CREATE_ACCOUNT_TITLE).setOnClickListener(buttonListener)
        findViewById<AppCompatTextView>(ResourceIds.FORGOT_PASSWORD).setOnClickListener(buttonListener)
        // Offline, the session is not checked and the layout keeps its inflated visibility.
        if (AppSettings.isNetworkAvailable(this)) {
            checkSession()
        } else {
            AppSettings.showNoNetwork(this)
        }
    }

    /**
     * If a firebase auth instance exists, move on to HomeActivity, else stay on the login page.
     */
    private fun checkSession() {
        val firebaseUser: FirebaseUser? = mInstance.auth.currentUser
        if (firebaseUser != null) {
            // The form is hidden behind the loading image while the token refresh in
            // storeVenueAndProceed runs.
            findViewById<LinearLayout>(ResourceIds.LOGIN_VIEW).visibility = View.GONE
            findViewById<AppCompatImageView>(ResourceIds.LOAD_VIEW).visibility = View.VISIBLE
            if (hasVenues()) {
                val firebaseUser: FirebaseUser = VemosIDScan.getInstance().auth.currentUser!!
                storeVenueAndProceed(firebaseUser)
            } else {
                // A signed-in user with no stored venues stays on the loading view under the
                // no-access alert.
                showAlertDialog(R.string.no_access, getString(R.string.zero_access), "login")
            }
        } else {
            findViewById<AppCompatImageView>(ResourceIds.LOAD_VIEW).visibility = View.GONE
            findViewById<LinearLayout>(ResourceIds.LOGIN_VIEW).visibility = View.VISIBLE
        }
    }

    private fun openForgotPassword() {
        val browserIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://app.company.example/forgot-password")
        )
        startActivity(browserIntent)
    }

    /**
     * Reads the venue id from the user's token claims, stores it and opens the home screen.
     */
    private fun storeVenueAndProceed(user: FirebaseUser) {
        // getIdToken(true) forces a fresh token, so the claims match the current sign-in; the
        // activity-scoped listener is dropped once the activity stops.
        user.getIdToken(true).addOnSuccessListener(
            this,
            OnSuccessListener<GetTokenResult> { result ->
                val claims: Map<*, *> = result.claims
                // A missing venueId claim becomes the text null, because toString is called on a
                // null value.
                val vId = claims["venueId"].toString()
                VemosIDScan.getInstance().setVenueId(vId)
                // The auth listener is removed before home opens.
                VemosIDScan.getInstance().removeAuthListener()
                openHome()
            })
    }

    /**
     * Starts the login process.
     * @param email
     * @param password
     */
    private fun performLogin(
            email: String,
            password: String
    ) {
        // The request reports back through onLoginSuccess, because this activity implements
        // OnLoginCallListener.
        val loginRequest = APILogin(this, email, password)
        loginRequest.execute()
    }

    override fun getPresenter(): LoginPresenter {
        return presenter
    }//endregion

    //region public helpers
    /**
     * Checks the email and password fields
     * @return boolean representing the validation status
     */
    fun validateInputs(): Boolean {
        // Checks run in order, and only the first failing field shakes; for example, email "abc"
        // with an empty password shakes only the email field.
        val email: String = findViewById<AppCompatEditText>(ResourceIds.EMAIL).text?.trim().toString()
        val password: String = findViewById<AppCompatEditText>(ResourceIds.PASSWORD).text?.trim().toString()
        var valid: Boolean
        when {
            email.isEmpty() -> {
                findViewById<View>(ResourceIds.EMAIL).startAnimation(AppSettings.shakeAnimation())
                valid = false
            }
            !AppSettings.isValidEmail(email) -> {
                findViewById<View>(ResourceIds.EMAIL).startAnimation(AppSettings.shakeAnimation())
                valid = false
            }
            password.isEmpty() -> {
                findViewById<View>(ResourceIds.PASSWORD).startAnimation(AppSettings.shakeAnimation())
                valid = false
            }
            else -> {
                valid = true
            }
        }
        return valid
    }


    //endregion
    override fun onLoginSuccess() {
        // Three cases: exactly one venue signs in with its token; several venues sign in with the
        // one matching the stored venue id; several venues with no stored id open the venue
        // picker.
        if (hasVenues()) {
            val venueList: Map<String, Map<String, String>> = mInstance.database.loadVenues()
            if (venueList.size == 1) {
                VemosIDScan.getInstance()
                    .editor
                    .putBoolean("is3", true)
                    .commit()
                // The map holds exactly one entry here, so the first key is that venue's id.
                val arr = venueList.keys.toTypedArray()
                val key = arr[0]
                VemosIDScan.getInstance()
                    .editor
                    .putString("is0", venueList[key]?.get("name"))
                    .commit()
                val token = venueList[key]?.get("token")
                // A venue entry without a token throws at the !!.
                signInWithToken(token!!)
            } else {
                val loadedID = VemosIDScan.getInstance().venueId
                if (loadedID != "") {
                    var token: String? = null
                    var venueName: String? = null
                    for ((key, value) in venueList) {
                        // Keys are matched to the stored id without regard to letter case.
                        if (key.equals(loadedID, ignoreCase = true)) {
                            token = value["token"]
                            venueName = value["name"]
                            break
                        }
                    }
                    // If no venue key matches, nothing is saved and nothing opens, so the user
                    // stays on the form.
                    if (token != null) {
                        VemosIDScan.getInstance()
                            .editor
                            .putString("is0", venueName)
                            .commit()
                        VemosIDScan.getInstance()
                            .editor
                            .putBoolean("is4", false)
                            .commit()
                        signInWithToken(token)
                    }
                } else {
                    // is3 is cleared so that more than one venue is recorded, and select_venue
                    // asks ChangeVenueActivity to let the user choose.
                    VemosIDScan.getInstance()
                        .editor
                        .putBoolean("is3", false)
                        .commit()
                    val venueIntent = Intent(applicationContext, ChangeVenueActivity::class.java)
                    venueIntent.putExtra("select_venue", true)
                    startActivity(venueIntent)
                }
            }
        } else {
            // The login succeeded but returned no venues, so the user gets the no-access alert and
            // no Firebase sign-in happens.
            showAlertDialog(R.string.no_access, getString(R.string.zero_access), "login")
        }
    }

    //region lifecycle methods

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before setupViews, because that method looks up its views.
        setContentView(R.layout.activity_login)
        setupViews()
    }
}
