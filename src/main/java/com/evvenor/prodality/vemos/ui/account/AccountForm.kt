/*
 * Holds one account request's fields, empty by default; AccountRequest sends its text fields as
 * the body and apiMessageResId to ApiRequest.
 */
package com.evvenor.prodality.vemos.ui.account

class AccountForm {
    var firstName: String = ""
    var lastName: String = ""
    var mobile: String = ""
    var email: String = ""
    var venueName: String = ""
    var zipCode: String = ""
    var action: String = ""
    var accountId: String = ""
    var mailId: String = ""
    var newEmail: String = ""
    var apiMessageResId: Int = 0
}
