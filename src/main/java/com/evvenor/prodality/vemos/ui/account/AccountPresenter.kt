/*
 * Sends account forms through AccountRequest and routes each reply to the view by its tag. A
 * signup reply shows a confirmation and triggers a verification resend, and an email update reply
 * shows the troubleshooting notice. signUp and updateEmail submit the form the same way.
 */
package com.evvenor.prodality.vemos.ui.account

import android.content.Context
import app.base.BasePresenter
import app.base.MvpPresenter
import com.evvenor.prodality.vemos.R

class AccountPresenter : BasePresenter<AccountView>(), MvpPresenter<AccountView>, AccountRequest.ResponseListener {

    private fun submitAccount(context: Context, account: AccountForm) {
        AccountRequest(context, account, this).execute()
    }

    /**
     * A null response yields an empty message; otherwise the data entry must be a String.
     */
    private fun extractData(response: Map<String, Any>?): String {
        return if (response != null)
            response["data"] as String
        else
            ""
    }

    override fun onResponse(response: Map<String, Any>?, tag: String?, ctx: Context?, account: AccountForm) {
        // Tags are matched case-insensitively against string resources.
        if (tag.equals(ctx?.getString(R.string.api_user_signup), true)) {
            view?.showConfirmation(account.email, extractData(response))
            view?.resendVerification()
        } else if (tag.equals(ctx?.getString(R.string.api_user_email_update), true)) {
            view?.showTroubleshootSent(account.newEmail, extractData(response))
        }
    }

    fun signUp(context: Context, account: AccountForm) {
        submitAccount(context, account)
    }

    fun updateEmail(context: Context, account: AccountForm) {
        submitAccount(context, account)
    }
}
