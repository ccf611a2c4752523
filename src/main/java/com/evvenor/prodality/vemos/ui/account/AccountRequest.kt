package com.evvenor.prodality.vemos.ui.account

import android.content.Context
import app.guest.request.ApiRequest

/**
 * Sends the account form through the request queue under the form's action string and hands the
 * reply to the listener, tagged with that action.
 */
class AccountRequest(context: Context, private val form: AccountForm, private val listener: ResponseListener) :
    ApiRequest(context, form.apiMessageResId, true) {

    interface ResponseListener {
        fun onResponse(response: Map<String, Any>?, tag: String?, ctx: Context?, account: AccountForm)
    }

    override fun buildRequestBody(): Any = hashMapOf(
        "firstName" to form.firstName, "lastName" to form.lastName, "mobile" to form.mobile,
        "email" to form.email, "venueName" to form.venueName, "zipCode" to form.zipCode,
        "action" to form.action, "accountId" to form.accountId, "mailId" to form.mailId,
        "newEmail" to form.newEmail
    )

    override fun onComplete() {
        if (success) listener.onResponse(response.dataMap as Map<String, Any>, action, context, form)
    }
}
