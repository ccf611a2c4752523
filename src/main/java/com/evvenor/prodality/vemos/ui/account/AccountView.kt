/*
 * Extends MvpView with three callbacks, two of them carrying the mail and account ids.
 */
package com.evvenor.prodality.vemos.ui.account

import app.base.MvpView

interface AccountView : MvpView {
    fun showConfirmation(mailId: String, accountId: String)

    fun showTroubleshootSent(mailId: String, accountId: String)

    fun resendVerification()
}
