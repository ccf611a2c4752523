/*
 * Backs the ban list screen with bans from two sources: the local demo database through
 * DemoQueryTask, whose answers return to onResult, and a venue's Firestore ban collection, whose
 * documents processBanList turns into BanItem rows. Firestore loading is paged. The first call
 * keeps a live listener ordered by newest timestamp, and lastSnapshot, set after each non-empty
 * page, makes later calls fetch the next 1000 once. It also loads one guest profile for the
 * details view and starts the document scanner.
 */
package com.evvenor.prodality.vemos.ui.banlist

import android.content.Context
import android.util.Log
import android.view.View
import app.base.BasePresenter
import app.base.MvpPresenter
import app.settings.AppSettings.DateFormatter
import app.util.FirestoreClient
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import app.database.ActionRecord as GuestModel
import com.evvenor.prodality.vemos.library.VemosIDScan
import com.evvenor.prodality.vemos.queuerequestdatabase.DemoQueryTask
import com.evvenor.prodality.vemos.queuerequestdatabase.ResultListener
import com.ralnevio.documentreader.api.DocumentReader
import com.ralnevio.documentreader.api.completions.IDocumentReaderCompletion
import com.ralnevio.documentreader.api.errors.DocumentReaderException
import com.ralnevio.documentreader.api.results.DocumentReaderResults

class BanListPresenter : BasePresenter<BanItemClickListener>(), MvpPresenter<BanItemClickListener>, ResultListener {
    /**
     * The live first-page listener; loadBanList removes the old one before replacing it, and the
     * getter lets callers remove it.
     */
    private var listenerRegistration: ListenerRegistration? = null
    /**
     * Last document of the latest non-empty Firestore page; once set, loadBanList continues after
     * it instead of loading from the top. Only processBanList assigns it.
     */
    private var lastSnapshot: DocumentSnapshot? = null

    // action: 1 = completed, 2 = cancelled, 3 = error
    private val completionCallback = object : IDocumentReaderCompletion {
        // An error is only logged, so the view gets no call for it, and codes outside 1 to 3 are
        // ignored.
        override fun onCompleted(action: Int, results: DocumentReaderResults?, error: DocumentReaderException?) {
            if (action == 1) {
                view?.onScanCompleted(results)
            } else if (action == 2) {
                view?.onScanCancelled()
                Log.e("IDScan", "Canceled")
            } else if (action == 3) {
                Log.e("IDScan", "Error")
            }
        }
    }

    /**
     * getQueueDatabase must not return null here, as the !! throws. The matched guest comes back
     * to onResult under the get_ban_guest type.
     */
    fun fetchBanGuest(guest: GuestModel) {
        //Local database
        val db = VemosIDScan.getQueueDatabase()!!
        val task = DemoQueryTask(guest, db, "get_ban_guest", "iddemobans", this)
        task.execute()
    }

    /**
     * requestType is the string passed to DemoQueryTask, so each branch pairs with either
     * fetchBanGuest or loadAllBans.
     */
    override fun onResult(success: Boolean, requestType: String, data: ArrayList<Any>) {
        if (requestType == "all_demo_ban_list") {
            view?.showBanList(data as ArrayList<BanItem>, false)
        } else if (requestType == "get_ban_guest") {
            if (success) {
                // Only the first match is shown; a failure or an empty result leaves the view
                // untouched.
                if (!data.isEmpty()) {
                    val guest = data[0] as GuestModel
                    // The gender and age are given display labels.
                    guest.gender = "Gender: " + DateFormatter.formatGender(guest.gender)
                    // For example an age of 34 is shown as Age: 34. The labels are written into
                    // the returned object itself.
                    guest.age = "Age: " + guest.age
                    view?.showGuestDetails(guest)
                }
            }
        }
    }

    /**
     * Maps each document to a BanItem, using empty strings or 0 for absent fields, and hands the
     * list to the view; loadMore tells the view whether the list is a further page.
     */
    private fun processBanList(documentSnapshots: QuerySnapshot?, loadMore: Boolean) {
        val items = ArrayList<BanItem>()
        if (documentSnapshots != null) {
            if (!documentSnapshots.isEmpty) {
                for (doc in documentSnapshots) {
                    val guest = doc.data as Map<String, Any>
                    // The document id is stored as the item's timestamp field, separate from the
                    // ban time below.
                    val timeStamp = doc.id
                    val address1 = if (guest["addressLineOne"] != null) guest["addressLineOne"].toString() else ""
                    val address2 = if (guest["addressLineTwo"] != null) guest["addressLineTwo"].toString() else ""
                    // birthDay must be stored as a Long, since the value is cast, not converted.
                    val birthday = if (guest["birthDay"] != null) guest["birthDay"] as Long else 0L
                    val city = if (guest["city"] != null) guest["city"].toString() else ""
                    val county = if (guest["county"] != null) guest["county"].toString() else ""
                    val firstName = if (guest["firstName"] != null) guest["firstName"].toString() else ""
                    val lastName = if (guest["lastName"] != null) guest["lastName"].toString() else ""
                    val license = if (guest["license"] != null) guest["license"].toString() else ""
                    val reason = if (guest["reason"] != null) guest["reason"].toString() else ""
                    val state = if (guest["state"] != null) guest["state"].toString() else ""
                    val banTime: String
                    if (guest["timestamp"] != null) {
                        // Parsing through Double accepts both integer and decimal forms; 1500.9
                        // becomes 1500 as the fraction is dropped.
                        val time = java.lang.Double.parseDouble(guest["timestamp"].toString()).toLong()
                        banTime = DateFormatter.formatTimestamp(time, "datetime")
                    } else {
                        banTime = ""
                    }
                    val venueName = if (guest["venue"] != null) guest["venue"].toString() else ""
                    val guestName = if (guest["guestName"] != null) guest["guestName"].toString() else ""
                    items.add(BanItem(venueName, address1, address2, birthday, city, firstName, lastName, license, reason, state, banTime, county, guestName, timeStamp))
                }
                val documents = documentSnapshots.documents
                lastSnapshot = documents.last()
            }
        }
        // The view is updated even on an empty result or a failed next page, with an empty list.
        view?.showBanList(items, loadMore)
    }

    fun loadAllBans() {
        val guest = GuestModel()
        val db = VemosIDScan.getQueueDatabase()!!
        val task = DemoQueryTask(guest, db, "all_demo_ban_list", "iddemobans", this)
        task.execute()
    }

    fun getListenerRegistration(): ListenerRegistration? {
        return listenerRegistration
    }

    /**
     * With no cursor this starts a live first page; with one it fetches the next page a single
     * time.
     */
    fun loadBanList(venueID: String) {
        val query: Query

        if (lastSnapshot != null) {
            query = FirestoreClient.banCollection().whereEqualTo("venue", venueID).orderBy("timestamp", Query.Direction.DESCENDING)
            val nextQuery = query.startAfter(lastSnapshot!!).limit(1000)
            // A page is taken once: the listener removes itself at its first answer.
            var pageRegistration: ListenerRegistration? = null
            pageRegistration = nextQuery.addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(documentSnapshots: QuerySnapshot?, e: FirebaseFirestoreException?) {
                    pageRegistration?.remove()
                    if (e != null) {
                        Log.e("IDScan_Fire_store ", "Error while getting next ban list ", e)
                    }
                    Log.e("Ban list", "next load called")
                    processBanList(documentSnapshots, true)
                }
            })
        } else {
            // Dropping the old listener keeps only one live first-page listener, so snapshots from
            // an earlier venue stop arriving.
            if (listenerRegistration != null)
                listenerRegistration!!.remove()

            query = FirestoreClient.banCollection().whereEqualTo("venue", venueID).orderBy("timestamp", Query.Direction.DESCENDING).limit(1000)

            // This listener fires again whenever the matching bans change, each time replacing the
            // list and moving lastSnapshot.
            this.listenerRegistration = query.addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(documentSnapshots: QuerySnapshot?, e: FirebaseFirestoreException?) {
                    // On an error the list on screen is kept.
                    if (e != null) {
                        Log.e("IDScan_Fire_store ", "Error while getting ban list", e)
                        return
                    }
                    Log.e("Ban list", "initial load called")
                    processBanList(documentSnapshots, false)
                }
            })
        }
    }

    /**
     * Reads venues/venueID/guests/id; the loading indicator is hidden on each of the three
     * outcomes: found, missing and failed.
     */
    fun loadGuestProfile(venueID: String, id: String, view: View) {
        DateFormatter.showLoading(view)
        FirestoreClient.venueCollection().document(venueID)
                .collection("guests").document(id).get()
                .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
                    override fun onSuccess(documentSnapshot: DocumentSnapshot?) {
                        if (documentSnapshot != null && documentSnapshot.exists()) {
                            val guest = documentSnapshot.data as Map<String, Any>

                            val g = GuestModel()
                            // Gender m or f in either case becomes Male or Female; any other value
                            // is shown as stored, so x gives Gender: x.
                            var gender = guest["gender"]
                            if (gender != null) {
                                if (gender.toString().equals("m", ignoreCase = true)) {
                                    gender = "Male"
                                } else if (gender.toString().equals("f", ignoreCase = true)) {
                                    gender = "Female"
                                }
                                g.gender = "Gender: " + gender
                            }
                            val birthday = guest["birthday"]
                            if (birthday != null) {
                                // The birthday is parsed through Double so numeric and string
                                // forms both work, then truncated to Long before the age is
                                // computed against the current time.
                                g.age = "Age: " + DateFormatter.calculateAge(System.currentTimeMillis(), java.lang.Double.parseDouble(birthday.toString()).toLong())
                            }
                            DateFormatter.hideLoading(view)
                            // The qualified this is needed because the view parameter shadows the
                            // presenter's view.
                            this@BanListPresenter.view?.showGuestDetails(g)
                        } else {
                            DateFormatter.hideLoading(view)
                            Log.e("IDScan_Fire_store ", "Ban list: No guest profile found")
                        }
                    }
                })
                .addOnFailureListener(BanListFailureListener(view))

    }

    fun startScanner(context: Context) {
        val docReader = DocumentReader.Instance()
        docReader.showScanner(context, completionCallback)
    }
}
