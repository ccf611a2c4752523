/*
 * Supplies the HashMap<String, Any> type Gson needs to serialise request bodies.
 */
package app.guest.request

import com.google.gson.reflect.TypeToken

class MapTypeToken : TypeToken<HashMap<String, Any>>() {}
