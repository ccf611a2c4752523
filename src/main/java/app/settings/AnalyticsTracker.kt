package app.settings

import android.content.Context
import android.util.Log

/**
 * Logs the app's named events (login, first_login, registration_start, scan, ...).
 */
class AnalyticsTracker private constructor() {

    fun logEvent(context: Context?, event: String) {
        Log.i("Analytics", event)
    }

    companion object {
        private val instance = AnalyticsTracker()

        @JvmStatic
        fun getInstance(): AnalyticsTracker = instance
    }
}
