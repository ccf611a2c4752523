package com.evvenor.prodality.vemos.ui.banlist

/**
 * One ban of the venue's ban list (Firestore) or of the demo's iddemobans table.
 */
class BanItem(
    val whichVenue: String,
    val addOne: String,
    val addTwo: String,
    val birthday: Long,
    val city: String,
    val firstName: String,
    val lastName: String,
    val license: String,
    val reason: String,
    val state: String,
    val timestamp: String,
    val county: String,
    val auName: String,
    val entryId: String
) {
    /** The guest's name as banned. */
    val name: String get() = auName
    /** When the ban was made, formatted. */
    val time: String get() = timestamp
    /** The licence number that a scan is matched against. */
    val payload: String get() = license
    /** The ban's own id, which an end-ban names. */
    val status: String get() = entryId
}
