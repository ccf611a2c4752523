/*
 * Runs the sign-up screen: it reads six text fields, validates them, marks each label and field
 * red or white, and passes a sign-up form to the presenter when the form is valid and a network is
 * available. When the presenter reports success through showConfirmation, the same layout swaps
 * view groups to a confirmation panel. From there, a troubleshoot panel lets the user send an
 * email-change request. The mailId and accountId fields are filled only by showConfirmation, and
 * the confirmation, troubleshoot and close paths all read them. Cancel chooses its destination
 * from the "pre_show_signup" intent extra, and link taps open outside apps through intents.
 */
package com.evvenor.prodality.vemos.ui.account

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import app.base.BaseMvpActivity
import app.settings.AppSettings
import app.settings.AnalyticsTracker
import com.evvenor.prodality.vemos.R
import com.evvenor.prodality.vemos.library.VemosIDScan
import com.evvenor.prodality.vemos.ui.idscan.IDScanDemoActivity
import com.evvenor.prodality.vemos.ui.login.LoginActivity

/**
 * The activity is its own AccountView, so presenter results such as showConfirmation and
 * showTroubleshootSent are handled by methods of this class.
 */
class CreateAccountActivity : BaseMvpActivity<AccountView, AccountPresenter>(), AccountView {
    /**
     * Created once with the activity; getPresenter returns this same instance for both the sign-up
     * and the email-update requests.
     */
    private val presenter: AccountPresenter = AccountPresenter()
    /**
     * Holds an empty string until showConfirmation stores the values the presenter passed in; the
     * troubleshoot form, the email update and the close button all read these two fields.
     */
    private var accountId: String = ""
    private var mailId: String = ""

    override fun getPresenter(): AccountPresenter {
        return presenter
    }

    /**
     * CLEAR_TASK with NEW_TASK makes the login screen the only activity in a fresh task, and
     * finish() also ends this one, so Back cannot return to sign-up.
     */
    fun navigateToLogin() {
        val mainIntent =
            Intent(
                this@CreateAccountActivity,
                LoginActivity::class.java
            )
        mainIntent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(mainIntent)
        finish()
    }

    /**
     * Acts only on AppCompatEditText and ignores other views. The field background must be a
     * GradientDrawable or the cast throws ClassCastException. The drawable is changed in place:
     * its stroke becomes 2 pixels wide and red, and its fill becomes white.
     */
    private fun markFieldError(view: View) {
        if (view is AppCompatEditText) {
            val field = view
            val bg = field.background as GradientDrawable
            bg.setStroke(2, ContextCompat.getColor(field.context, R.color.color_red)) // stroke width and color
            bg.setColor(ContextCompat.getColor(field.context, R.color.color_white)) // set the default background color
            field.setBackground(bg)
        }
    }

    /**
     * Undoes markFieldError with a 1-pixel white stroke on a white fill, so the border merges with
     * the background.
     */
    private fun markFieldValid(view: View) {
        if (view is AppCompatEditText) {
            val field = view
            val bg = field.background as GradientDrawable
            bg.setStroke(1, ContextCompat.getColor(field.context, R.color.color_white)) // stroke width and color
            bg.setColor(ContextCompat.getColor(field.context, R.color.color_white)) // set the default background color
            field.setBackground(bg)
        }
    }

    /**
     * Turns the label text red and puts the red close icon in the right-hand drawable slot.
     */
    private fun markLabelError(view: View) {
        if (view is TextView) {
            val label = view
            label.setTextColor(ContextCompat.getColor(label.context, R.color.color_red))
            label.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_close_red, 0)
        }
    }

    /**
     * Restores white label text, and the four zeros remove every compound drawable, including the
     * error icon.
     */
    private fun markLabelValid(view: View) {
        if (view is TextView) {
            val label = view
            label.setTextColor(ContextCompat.getColor(label.context, R.color.color_white))
            label.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

    /**
     * Returns true only when all six fields are non-empty, the phone and email pass the
     * AppSettings checks, and the zip code is exactly five characters. Each field is marked on its
     * own first, so every bad field is highlighted at once. When two checks cover the same field,
     * the later one sets the field's final look.
     */
    fun validateForm(): Boolean {
        val formData = buildFormData()
        var isFormValid = false
        if (formData.firstName.isEmpty()) {
            markLabelError(findViewById<AppCompatTextView>(R.id.label_first_name))
            markFieldError(findViewById<AppCompatEditText>(R.id.first_name))
        } else {
            markLabelValid(findViewById<AppCompatTextView>(R.id.label_first_name))
            markFieldValid(findViewById<AppCompatEditText>(R.id.first_name))
        }

        if (formData.lastName.isEmpty()) {
            markLabelError(findViewById<AppCompatTextView>(R.id.label_last_name))
            markFieldError(findViewById<AppCompatEditText>(R.id.last_name))
        } else {
            markLabelValid(findViewById<AppCompatTextView>(R.id.label_last_name))
            markFieldValid(findViewById<AppCompatEditText>(R.id.last_name))
        }

        if (formData.mobile.isEmpty()) {
            markLabelError(findViewById<AppCompatTextView>(R.id.label_mobile))
            markFieldError(findViewById<AppCompatEditText>(R.id.mobile))
        } else {
            markLabelValid(findViewById<AppCompatTextView>(R.id.label_mobile))
            markFieldValid(findViewById<AppCompatEditText>(R.id.mobile))
        }
        // This runs even when mobile is empty, so its result, not the emptiness check above,
        // decides how the mobile field is finally marked.
        if (!AppSettings.isValidPhone(formData.mobile)) {
            markLabelError(findViewById<AppCompatTextView>(R.id.label_mobile))
            markFieldError(findViewById<AppCompatEditText>(R.id.mobile))

        } else {
            markLabelValid(findViewById<AppCompatTextView>(R.id.label_mobile))
            markFieldValid(findViewById<AppCompatEditText>(R.id.mobile))
        }

        if (formData.email.isEmpty()) {
            markLabelError(findViewById<AppCompatTextView>(R.id.label_email))
            markFieldError(findViewById<AppCompatEditText>(R.id.email))
        } else {
            markLabelValid(findViewById<AppCompatTextView>(R.id.label_email))
            markFieldValid(findViewById<AppCompatEditText>(R.id.email))
        }

        // Like the phone check, this overrides the marking from the emptiness check for the email
        // field.
        if (!AppSettings.isValidEmail(formData.email)) {
            markLabelError(findViewById<AppCompatTextView>(R.id.label_email))
            markFieldError(findViewById<AppCompatEditText>(R.id.email))
        } else {
            markLabelValid(findViewById<AppCompatTextView>(R.id.label_email))
            markFieldValid(findViewById<AppCompatEditText>(R.id.email))
        }

        if (formData.venueName.isEmpty()) {
            markLabelError(findViewById<AppCompatTextView>(R.id.label_venue))
            markFieldError(findViewById<AppCompatEditText>(R.id.venue_name))
        } else {
            markLabelValid(findViewById<AppCompatTextView>(R.id.label_venue))
            markFieldValid(findViewById<AppCompatEditText>(R.id.venue_name))
        }

        if (formData.zipCode.isEmpty()) {
            markLabelError(findViewById<AppCompatTextView>(R.id.label_zip))
            markFieldError(findViewById<AppCompatEditText>(R.id.zip_code))
        } else {
            markLabelValid(findViewById<AppCompatTextView>(R.id.label_zip))
            markFieldValid(findViewById<AppCompatEditText>(R.id.zip_code))
        }
        // The length check overrides the emptiness result. For example, "1234" is first marked
        // valid because it is not empty, then marked as an error because 4 is not 5.
        if (formData.zipCode.length != 5) {
            markLabelError(findViewById<AppCompatTextView>(R.id.label_zip))
            markFieldError(findViewById<AppCompatEditText>(R.id.zip_code))
        } else {
            markLabelValid(findViewById<AppCompatTextView>(R.id.label_zip))
            markFieldValid(findViewById<AppCompatEditText>(R.id.zip_code))
        }

        if (formData.firstName.isNotEmpty()
            && formData.lastName.isNotEmpty()
            && formData.mobile.isNotEmpty()
            && formData.email.isNotEmpty()
            && formData.venueName.isNotEmpty()
            && formData.zipCode.isNotEmpty()
        ) {
            findViewById<AppCompatTextView>(R.id.error_msg).setVisibility(View.INVISIBLE)
            if (AppSettings.isValidPhone(formData.mobile)) {
                findViewById<AppCompatTextView>(R.id.error_msg).setVisibility(View.INVISIBLE)
                markLabelValid(findViewById<AppCompatTextView>(R.id.label_mobile))
                markFieldValid(findViewById<AppCompatEditText>(R.id.mobile))
                if (AppSettings.isValidEmail(formData.email)) {
                    findViewById<AppCompatTextView>(R.id.error_msg).setVisibility(View.INVISIBLE)
                    markLabelValid(findViewById<AppCompatTextView>(R.id.label_email))
                    markFieldValid(findViewById<AppCompatEditText>(R.id.email))
                    if (formData.zipCode.length == 5) {
                        findViewById<AppCompatTextView>(R.id.error_msg).setVisibility(View.INVISIBLE)
                        markLabelValid(findViewById<AppCompatTextView>(R.id.label_zip))
                        markFieldValid(findViewById<AppCompatEditText>(R.id.zip_code))
                        isFormValid = true
                    } else {
                        findViewById<AppCompatTextView>(R.id.error_msg).setVisibility(View.VISIBLE)
                        markLabelError(findViewById<AppCompatTextView>(R.id.label_zip))
                        markFieldError(findViewById<AppCompatEditText>(R.id.zip_code))
                        isFormValid = false
                    }
                } else {
                    findViewById<AppCompatTextView>(R.id.error_msg).setVisibility(View.VISIBLE)
                    markLabelError(findViewById<AppCompatTextView>(R.id.label_email))
                    markFieldError(findViewById<AppCompatEditText>(R.id.email))
                    isFormValid = false
                }
            } else {
                findViewById<AppCompatTextView>(R.id.error_msg).setVisibility(View.VISIBLE)
                markLabelError(findViewById<AppCompatTextView>(R.id.label_mobile))
                markFieldError(findViewById<AppCompatEditText>(R.id.mobile))
                isFormValid = false
            }
        } else {
            // At least one field is empty. The fields were already marked above, so only the
            // shared error message is shown here.
            findViewById<AppCompatTextView>(R.id.error_msg).setVisibility(View.VISIBLE)
            isFormValid = false
        }

        return isFormValid
    }

    /**
     * Builds a new form from the current, trimmed text each time it is called. The sign-up click
     * calls it twice, once inside validateForm and once for the presenter. The resource id and the
     * "signup" action label this form as a sign-up request, not an email update.
     */
    private fun buildFormData(): AccountForm {
        val form: AccountForm = AccountForm()
        form.firstName = findViewById<AppCompatEditText>(R.id.first_name).getText()
            .toString().trim()
        form.lastName = findViewById<AppCompatEditText>(R.id.last_name).getText()
            .toString().trim()
        form.mobile = findViewById<AppCompatEditText>(R.id.mobile).getText()
            .toString().trim()
        form.email = findViewById<AppCompatEditText>(R.id.email).getText().toString()
            .trim()
        form.venueName = findViewById<AppCompatEditText>(R.id.venue_name)
            .getText().toString().trim()
        form.zipCode = findViewById<AppCompatEditText>(R.id.zip_code).getText()
            .toString().trim()
        form.apiMessageResId = R.string.api_user_signup
        form.action = "signup"
        return form
    }

    /**
     * Gives the four tappable text views link styling in white, then routes every button and link
     * through the one shared clickListener.
     */
    private fun initViews() {
        VemosIDScan.getInstance()
        val termsLink = findViewById<AppCompatTextView>(R.id.terms_conditions_link)
        AppSettings.applyLinkStyle(termsLink, R.color.color_white)
        val trouble_shoot = findViewById<AppCompatTextView>(R.id.account_troubleshoot_link)
        AppSettings.applyLinkStyle(trouble_shoot, R.color.color_white)
        val fbMsgSend = findViewById<AppCompatTextView>(R.id.fb_message_send)
        AppSettings.applyLinkStyle(fbMsgSend, R.color.color_white)
        val phoneNumber = findViewById<AppCompatTextView>(R.id.phone_number)
        AppSettings.applyLinkStyle(phoneNumber, R.color.color_white)

        findViewById<AppCompatButton>(R.id.btn_sign_up).setOnClickListener(clickListener);
        findViewById<AppCompatButton>(R.id.btn_cancel).setOnClickListener(clickListener);
        findViewById<AppCompatTextView>(R.id.terms_conditions_link)
            .setOnClickListener(clickListener);
        findViewById<AppCompatButton>(R.id.login_button).setOnClickListener(clickListener);
        findViewById<AppCompatTextView>(R.id.account_troubleshoot_link)
            .setOnClickListener(clickListener);
        findViewById<AppCompatImageView>(R.id.btn_close).setOnClickListener(clickListener);
        findViewById<AppCompatButton>(R.id.account_update_email_btn)
            .setOnClickListener(clickListener);
        findViewById<AppCompatTextView>(R.id.phone_number).setOnClickListener(clickListener);
        findViewById<AppCompatTextView>(R.id.fb_message_send).setOnClickListener(clickListener);
    }

    /**
     * Dispatches by view id, and a click on any id not listed does nothing.
     */
    private val clickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            when (v?.getId()) {
                R.id.btn_sign_up -> {
                    // Validation comes first, so an invalid form never reaches the network check
                    // or the presenter. With no network, AppSettings shows its no-network notice
                    // in place of the request.
                    if (validateForm()) {
                        if (AppSettings.isNetworkAvailable(this@CreateAccountActivity)) {
                            getPresenter().signUp(
                                this@CreateAccountActivity,
                                buildFormData()
                            );
                        } else {
                            AppSettings.showNoNetwork(this@CreateAccountActivity)
                        }
                    }
                }

                R.id.account_troubleshoot_link -> showTroubleshootForm()
                R.id.account_update_email_btn -> submitEmailUpdate()
                // The extra is compared case-insensitively. "signup_to_continue" restarts the ID
                // scan screen in a new task; "from_id_scan" just finishes, returning to the
                // activity below. A missing or other value goes to login.
                R.id.btn_cancel -> {
                    val pre_show_signup = getIntent().getStringExtra("pre_show_signup")
                    if ((pre_show_signup != null && (!pre_show_signup.isEmpty()) && pre_show_signup.equals(
                            "signup_to_continue",
                            ignoreCase = true
                        ))
                    ) {
                        startIdScanActivity()
                    } else if ((pre_show_signup != null) && (pre_show_signup.isNotEmpty()) && pre_show_signup.equals(
                            "from_id_scan",
                            ignoreCase = true
                        )
                    ) {
                        finish()
                    } else {
                        navigateToLogin()
                    }
                }

                // Goes back from the troubleshoot panel to confirmation using the stored mailId
                // and accountId, which are still empty strings if showConfirmation has not run.
                R.id.btn_close -> showTroubleshootSent(mailId, accountId)
                R.id.terms_conditions_link -> onTermsClicked()
                R.id.fb_message_send -> onMessengerClicked()
                R.id.phone_number -> onPhoneClicked()
                R.id.login_button -> navigateToLogin()
            }
        }
    }

    private fun onTermsClicked() {
        openTermsPage()
    }

    private fun onMessengerClicked() {
        openMessenger()
    }

    private fun onPhoneClicked() {
        dialPhone()
    }

    /**
     * Fires an ACTION_VIEW intent for a fixed address. If no installed app handles it,
     * startActivity throws ActivityNotFoundException.
     */
    private fun openMessenger() {
        val s = "http://m.me/app.example"
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s)))
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in from a string resource. It
     * places no call and needs no call permission.
     */
    private fun dialPhone() {
        val intent = Intent(Intent.ACTION_DIAL)
        intent.setData(Uri.parse("tel:" + getString(R.string.text_phone_number)))
        startActivity(intent)
    }

    /**
     * Opens the terms page through the same ACTION_VIEW route as openMessenger.
     */
    private fun openTermsPage() {
        val s = "https://www.app.example/terms/"
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s)))
    }

    /**
     * Runs as the view callback after a sign-up or email update. It logs "registration_completed",
     * replaces the title, hides the creation group and shows the confirmation group. It then
     * stores both ids for the troubleshoot and close paths.
     */
    override fun showConfirmation(mailId: String, accountId: String) {
        AnalyticsTracker.getInstance().logEvent(this, "registration_completed")
        findViewById<AppCompatTextView>(R.id.id_title).setText(R.string.text_account_confirmation_title)
        findViewById<Group>(R.id.account_creation_group).setVisibility(View.GONE)
        findViewById<Group>(R.id.account_confirmation_group).setVisibility(View.VISIBLE)
        findViewById<AppCompatTextView>(R.id.account_mail_id).setText(mailId)
        this.mailId = mailId
        this.accountId = accountId
    }

    /**
     * Clearing and then appending replaces any earlier text, so the field always starts with the
     * currently stored mailId.
     */
    private fun showTroubleshootForm() {
        findViewById<AppCompatTextView>(R.id.id_title).setText(R.string.text_account_troubleshoot_header_title)
        findViewById<Group>(R.id.account_confirmation_group).setVisibility(View.GONE)
        findViewById<Group>(R.id.account_troubleshoot_group).setVisibility(View.VISIBLE)
        findViewById<AppCompatEditText>(R.id.account_troubleshoot_mail).text?.clear()
        findViewById<AppCompatEditText>(R.id.account_troubleshoot_mail).text?.append(mailId)
    }

    /**
     * Sends the email-change request only when the trimmed input is non-empty and passes
     * isValidEmail. For example, "  " trims to "", has length 0 and gets the first toast. The form
     * carries the old mailId and accountId with newEmail, and "update_mail" sets it apart from a
     * sign-up.
     */
    private fun submitEmailUpdate() {
        var isValid = true
        var newMailId: String =
            findViewById<AppCompatEditText>(R.id.account_troubleshoot_mail).getText().toString()
                .trim()
        if (newMailId.length == 0) {
            this.showToastMessage("Please enter email id")
            isValid = false
        } else if (!AppSettings.isValidEmail(newMailId)) {
            this.showToastMessage("Please enter valid email id")
            isValid = false
        }

        if (isValid) {
            val form = AccountForm()
            form.accountId = accountId
            form.mailId = mailId
            form.newEmail = newMailId
            form.apiMessageResId = R.string.api_user_email_update
            form.action = "update_mail"
            getPresenter().updateEmail(this, form)
        }
    }

    /**
     * Hides the troubleshoot group and then reuses showConfirmation. Each call therefore logs
     * "registration_completed" again and overwrites the stored ids with the passed values.
     */
    override fun showTroubleshootSent(mailId: String, accountId: String) {
        findViewById<Group>(R.id.account_troubleshoot_group).setVisibility(View.GONE)
        showConfirmation(mailId, accountId)
    }

    /**
     * Calls AppSettings.resend only when AppSettings.isResendAllowed returns true; otherwise
     * nothing happens.
     */
    override fun resendVerification() {
        val s = AppSettings
        if (s.isResendAllowed()) {
            s.resend()
        }
    }

    /**
     * Clears the task like navigateToLogin, and sends "signup_to_continue" so the ID scan screen
     * knows the user came back from sign-up.
     */
    private fun startIdScanActivity() {
        val resultBackToID_SCAN = Intent(this, IDScanDemoActivity::class.java)
        resultBackToID_SCAN.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        resultBackToID_SCAN.putExtra("pre_show_signup", "signup_to_continue")
        startActivity(resultBackToID_SCAN)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "registration_start" event is logged on every onCreate, including after a
        // configuration change recreates the activity.
        AnalyticsTracker.getInstance().logEvent(this, "registration_start")
        // The layout must be set before initViews, because findViewById returns null until the
        // content view exists, and the listener setup would then fail.
        setContentView(R.layout.activity_new_account)
        initViews()
    }
}
