/*
 * Wraps a Firestore response document as message, status and data, with status "server" when there
 * is no document. Fields missing from the document stay null. dataMap presents the data field as a
 * String-keyed map whatever shape it has.
 */
package app.guest.request

import com.google.firebase.firestore.DocumentSnapshot

class ApiResponse(snapshot: DocumentSnapshot?) {

    var message: String? = null
        private set
    var status: String? = null
        private set
    private var data: Any? = null

    init {

        if (snapshot == null) {
            this.status = "server"
        } else {
            val data = snapshot.data as Map<String, Any>

            if (data["message"] != null) {
                this.message = data["message"] as String
            }

            if (data["time"] != null) {
                val time = data["time"] as Long
            }

            if (data["status"] != null) {
                this.status = data["status"] as String
            }

            if (data["data"] != null) {
                this.data = data["data"]
            }
        }
    }

    val dataMap: Map<String, Any?>
        get() {
            val rawData = data

            if (rawData is Map<*, *>) {
                return data as Map<String, Any>
            } else if (rawData is List<*>) {
                val list = rawData
                val map = HashMap<String, Any?>()

                for (i in list.indices) {
                    if (list[i] != null) {
                        map[i.toString()] = list[i]
                    }
                }

                return map
            } else {
                val map = HashMap<String, Any?>()

                if (rawData != null) {
                    map["data"] = rawData
                }

                return map
            }
        }
}
