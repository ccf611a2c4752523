/*
 * Handles a failed guest profile fetch by hiding the loading indicator on the given view and
 * logging the error.
 */
package com.evvenor.prodality.vemos.ui.banlist

import android.util.Log
import android.view.View
import app.settings.AppSettings.DateFormatter
import com.google.android.gms.tasks.OnFailureListener

internal class BanListFailureListener(private val view: View) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        DateFormatter.hideLoading(view)
        Log.e("IDScan_Fire_store ", "Ban list: Error while getting guest profile", exception)
    }

}
