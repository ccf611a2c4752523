package app.util

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore

/**
 * The app's Firestore collections: the venues (venues/{venueId} with its upgrades, settings,
 * idscanHistory, guests and analytics) and the ban documents of every venue.
 */
object FirestoreClient {
    @JvmStatic
    fun venueCollection(): CollectionReference = FirebaseFirestore.getInstance().collection("venues")

    @JvmStatic
    fun banCollection(): CollectionReference = FirebaseFirestore.getInstance().collection("bans")
}
