/*
 * Sends the email and password as a login request and, on success, stores the returned venue map,
 * logs either a login or a first_login analytics event, saves the credentials under is1 and is2,
 * and then notifies the context through OnLoginCallListener. onComplete does nothing unless
 * success is set.
 */
package com.evvenor.prodality.vemos.ui.login

import android.content.Context
import app.guest.request.ApiRequest
import app.settings.AnalyticsTracker
import com.evvenor.prodality.vemos.R
import com.evvenor.prodality.vemos.library.VemosIDScan

class APILogin(
    context: Context, email: String,
    password: String
) :
    ApiRequest(context, R.string.api_user_login, true) {
    private val email: String
    private val password: String

    /**
     * Implemented by any context that wants to hear about a successful login; LoginActivity
     * implements it.
     */
    fun interface OnLoginCallListener {
        fun onLoginSuccess()
    }

    init {
        loadingMessage = context.getString(R.string.authenticating)
        // Empty credentials are sent as a single space
        this.email = if (email.isEmpty()) " " else email
        this.password = if (password.isEmpty()) " " else password
    }

    /**
     * Builds the login request body from the email and password.
     */
    override fun buildRequestBody(): Any {
        val body: MutableMap<String, String> = HashMap()
        body["email"] = email
        body["password"] = password
        return body
    }

    override fun onComplete() {
        if (success) {
            /**  Set the venue  */
            val venueList = response.dataMap
            // dataMap must be non-null on success, or the !! throws before anything is stored.
            VemosIDScan.getInstance().database.saveVenues(venueList!!)
            // This is read before is1 is overwritten below, so with no email stored yet the event
            // is first_login, and every later success logs login.
            val accessEmail = (VemosIDScan.getInstance()
                .getStringPref("is1"))
            //REGISTER USER EVENT
            if (!accessEmail.isNullOrEmpty()) {
                AnalyticsTracker.getInstance()
                    .logEvent(context, "login")
            } else {
                AnalyticsTracker.getInstance()
                    .logEvent(context, "first_login")
            }
            // commit writes synchronously, so both credentials are stored before the listener
            // runs.
            VemosIDScan.getInstance()
                .editor
                .putString("is1", email)
                .commit()
            VemosIDScan.getInstance()
                .editor
                .putString("is2", password)
                .commit()
            // A context that does not implement the listener gets no callback.
            if (context is OnLoginCallListener) {
                (context as OnLoginCallListener).onLoginSuccess()
            }
        }
    }

}
