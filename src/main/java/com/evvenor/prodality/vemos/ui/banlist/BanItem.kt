package com.evvenor.prodality.vemos.ui.banlist

/**
 * One ban of the venue's ban list (Firestore) or of the demo's iddemobans table.
 */
class BanItem(
    whichVenue: String,
    addOne: String,
    addTwo: String,
    birthday: Long,
    city: String,
    firstName: String,
    lastName: String,
    val license: String,
    val reason: String,
    state: String,
    timestamp: String,
    county: String,
    guestName: String,
    entryId: String
) {
    /** The guest's name as banned. */
    val name: String = guestName
    /** When the ban was made, formatted. */
    val time: String = timestamp
    /** The licence number that a scan is matched against. */
    val payload: String get() = license
    /** The ban's own id, which an end-ban names. */
    val status: String = entryId
}
