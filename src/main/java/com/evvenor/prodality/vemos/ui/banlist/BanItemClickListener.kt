package com.evvenor.prodality.vemos.ui.banlist

import app.base.MvpView
import app.database.ActionRecord
import com.ralnevio.documentreader.api.results.DocumentReaderResults

/** The ban list's view: BanListPresenter reports scans, ban lists and guest details to it. */
interface BanItemClickListener : MvpView {
    fun onScanCompleted(results: DocumentReaderResults?)
    fun onScanCancelled()
    fun showBanList(banlist: ArrayList<BanItem>, clear: Boolean)
    fun showGuestDetails(guest: ActionRecord)
}
