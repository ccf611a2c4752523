/*
 * Shows an ID scanning demo screen in one of two states, picked from the launching intent's
 * pre_show_signup extra: a welcome state whose main button opens the home screen, or a
 * sign-up-to-continue state whose main button opens account creation. onCreate inflates the
 * layout, and initViews then styles the scan card, attaches the shared click listener and picks
 * the state. The click listener tells the two states apart only by the main button's current text,
 * so showWelcome and showSignUpContinue must keep setting that text. The back button clears stored
 * settings and restarts at the login screen in a fresh task.
 */
package com.evvenor.prodality.vemos.ui.idscan

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import app.base.BaseMvpActivity
import app.base.MvpView
import app.resource.ResourceIds
import app.settings.AppSettings
import com.bumptech.glide.Glide
import com.evvenor.prodality.vemos.R
import com.evvenor.prodality.vemos.library.VemosIDScan
import com.evvenor.prodality.vemos.ui.account.CreateAccountActivity
import com.evvenor.prodality.vemos.ui.home.HomeActivity
import com.evvenor.prodality.vemos.ui.login.LoginActivity
import com.evvenor.prodality.vemos.ui.login.LoginPresenter

class IDScanDemoActivity : BaseMvpActivity<MvpView, LoginPresenter>(), MvpView {
    private var presenter = LoginPresenter()
    /**
     * Both buttons share this listener, which branches on the id of the clicked view.
     */
    private val buttonListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.button_start_scan -> {
                val scanButton = findViewById<AppCompatButton>(ResourceIds.BUTTON_LOGIN_NEXT)
                // The welcome state sets this button's text to txt_scan_start, so a match means
                // welcome and opens home; the sign-up state's create-account text falls through to
                // openCreateAccount.
                if (scanButton.text.toString() == getText(R.string.txt_scan_start)) {
                    openHome()
                } else {
                    openCreateAccount()
                }
            }
            R.id.button_login_back -> {
                // Settings are cleared before leaving, and the clear-task flags leave login as the
                // only activity, so Back cannot return here.
                AppSettings.clearSettings()
                val intent = Intent(this@IDScanDemoActivity, LoginActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Welcome state: scanning title and button text, scan group shown and product group hidden,
     * the reverse of showSignUpContinue.
     */
    private fun showWelcome() {
        val textView = findViewById<AppCompatTextView>(ResourceIds.ID_TITLE)
        textView.text = getString(R.string.txt_welcome)
        val scanButton = findViewById<AppCompatButton>(ResourceIds.BUTTON_LOGIN_NEXT)
        scanButton.text = getText(R.string.txt_scan_start)
        val scanGroup = findViewById<Group>(ResourceIds.GROUP_SCAN)
        scanGroup.visibility = View.VISIBLE

        val prodLogo = findViewById<Group>(ResourceIds.GROUP_PROD)
        prodLogo.visibility = View.GONE
    }

    //region private methods
    /**
     * Sets up the views and shows the welcome or the sign up state.
     */
    private fun initViews() {
        VemosIDScan.getInstance()
        styleScanLayout()
        val changeVenueButton = findViewById<AppCompatButton>(ResourceIds.BUTTON_LOGIN_NEXT)
        changeVenueButton.setOnClickListener(buttonListener)

        val timeButton = findViewById<AppCompatButton>(ResourceIds.BUTTON_LOGIN_BACK)
        timeButton.setOnClickListener(buttonListener)

        // Only the value signup_to_continue, in any letter case, selects the sign-up state; a
        // missing, empty or different value falls back to the welcome state.
        val preShowSignUp = intent.getStringExtra("pre_show_signup")
        if(!preShowSignUp.isNullOrEmpty()){
            if(preShowSignUp.equals("signup_to_continue", ignoreCase = true)){
                showSignUpContinue()
            }else{
                showWelcome()
            }
        }else {
            showWelcome()
        }
    }

    /**
     * Clearing the task and finishing this activity leaves home as the only activity.
     */
    private fun openHome() {
        val intent = Intent(this@IDScanDemoActivity, HomeActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    /**
     * This activity is not finished, and the extra carries the sign-up state on to
     * CreateAccountActivity.
     */
    private fun openCreateAccount() {
        val intent = Intent(this@IDScanDemoActivity, CreateAccountActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("pre_show_signup", "signup_to_continue")
        startActivity(intent)
    }

    /**
     * Sign-up state: hides the scan group, shows the product group, and makes the back button
     * visible, which showWelcome never changes.
     */
    private fun showSignUpContinue() {
        val display = findViewById<AppCompatTextView>(ResourceIds.ID_TITLE)

        display.text = getString(R.string.txt_sign_up_continue)

        val scanGroup = findViewById<Group>(ResourceIds.GROUP_SCAN)
        scanGroup.visibility = View.GONE

        val prodLogo = findViewById<Group>(ResourceIds.GROUP_PROD)
        prodLogo.visibility = View.VISIBLE
        val prodButton = findViewById<AppCompatButton>(ResourceIds.BUTTON_LOGIN_BACK)
        prodButton.visibility = View.VISIBLE

        val button = findViewById<AppCompatButton>(ResourceIds.BUTTON_LOGIN_NEXT)
        button.text = getString(R.string.btn_txt_create_account)
    }

    private fun styleScanLayout() {
        val receiptView = findViewById<RelativeLayout>(ResourceIds.LINEAR_LAYOUT)
        // The cast requires the layout's background to be a GradientDrawable; any other drawable
        // throws ClassCastException here.
        val layoutBackground = receiptView.background as GradientDrawable
        // setStroke takes pixels, so this 13-pixel border does not scale with density; it uses the
        // same white as the fill, so the card appears as one white shape with 8-pixel corners.
        layoutBackground.setStroke(13, ContextCompat.getColor(this, R.color.color_white))
        layoutBackground.cornerRadius = 8f
        layoutBackground.setColor(ContextCompat.getColor(this, R.color.color_white))
        receiptView.background = layoutBackground
        val imageView = findViewById<View>(ResourceIds.SCAN_DEMO_SLIDE) as AppCompatImageView
        Glide.with(this)
            .load(R.drawable.tut_slide1)
            .into(imageView)
        // Padding is given in dp and converted for this screen: 11 left, 20 top, 0 right and 20
        // bottom.
        findViewById<AppCompatImageView>(ResourceIds.SCAN_DEMO_SLIDE).setPadding(
            AppSettings.dpToPx(11, this),
            AppSettings.dpToPx(20, this),
            AppSettings.dpToPx(0, this),
            AppSettings.dpToPx(20, this)
        )

        val imageScan = findViewById<AppCompatImageView>(ResourceIds.SCAN_DEMO_SLIDE)
        AppSettings.applyScanStyle(imageScan)
    }
    //endregion

    //region lifecycle methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_idscan_demo)
        initViews()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Hands out the LoginPresenter created along with this activity.
     */
    override fun getPresenter(): LoginPresenter {
        return presenter
    }


}
