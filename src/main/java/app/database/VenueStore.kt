/*
 * Keeps a local table of venues, each row an id with a name and a token, and converts it to and
 * from maps keyed by id. saveVenues first wipes the table through clearVenues, so a save replaces
 * the whole stored set rather than merging into it.
 */
package app.database

import android.content.ContentValues
import android.content.Context
import java.util.HashMap

class VenueStore(ctx: Context) : DatabaseManager(ctx) {

    fun loadVenues(): Map<String, Map<String, String>> {
        val venues = HashMap<String, Map<String, String>>()
        val c = getDatabase().query("venues",
                arrayOf("_id",
                        "name",
                        "token"),
                null, null, null, null, null)

        if (c.moveToFirst()) {
            do {
                val item = HashMap<String, String>()
                item["name"] = c.getString(1)
                item["token"] = c.getString(2)
                // Ids are map keys, so if two rows share an _id only the last one read is kept.
                venues[c.getString(0)] = item
            } while (c.moveToNext())
        }
        c.close()
        return venues
    }

    fun saveVenues(data: Map<String, Any?>) {
        clearVenues()
        for (hm in data) {
            val venue = hm.value as HashMap<String, String>
            val values = ContentValues()
            values.put("_id", hm.key)
            values.put("name", venue["name"])
            values.put("token", venue["token"])
            getDatabase().insert("venues", null, values)
        }
    }

    fun clearVenues() {
        getDatabase().delete("venues", null, null)
    }
}
