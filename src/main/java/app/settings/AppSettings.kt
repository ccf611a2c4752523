package app.settings

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.ConnectivityManager
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.evvenor.prodality.vemos.R
import com.evvenor.prodality.vemos.library.VemosIDScan
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The app's helpers: dates, validation, views, dialogs, connectivity and the demo (Try ID) state.
 * Java calls them as AppSettings.DateFormatter.x(), Kotlin as AppSettings.x().
 */
class AppSettings {

    companion object DateFormatter {
        /** Scans a demo user may make before signing up. */
        private const val DEMO_SCANS = 5
        /** Preference keys, in the style of VemosIDScan's: is6 the demo flag, is7 the scans left. */
        private const val DEMO_MODE = "is6"
        private const val DEMO_COUNT = "is7"

        private val prefs get() = VemosIDScan.getInstance().preferences

        // region connectivity and messages
        fun isNetworkAvailable(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return cm.activeNetworkInfo?.isConnected == true
        }

        fun showNoNetwork(context: Context) {
            Toast.makeText(context, R.string.no_network, Toast.LENGTH_LONG).show()
        }

        /** Counts from the venue come from the server only while it can be reached. */
        fun isSyncEnabled(context: Context): Boolean = isNetworkAvailable(context)

        fun showAlertDialog(title: String, message: String, context: Context) {
            AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }

        /** "login" signs out (the auth listener opens the login screen); "venues" opens the venue list. */
        fun showActionDialog(title: Int, message: String, action: String, activity: Activity) {
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    if (action == "venues") VemosIDScan.getInstance().requestVenueChange()
                    else VemosIDScan.getInstance().clearSession()
                }
                .show()
        }

        /** Makes the dialog 90% of the screen wide. */
        fun sizeDialog(dialog: Dialog) {
            val width = (dialog.context.resources.displayMetrics.widthPixels * 0.9).toInt()
            dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        fun log(message: String) {
            Log.d("VemosIDScan", message)
        }
        // endregion

        // region views
        fun showView(view: View) {
            view.visibility = View.VISIBLE
        }

        fun hideView(view: View) {
            view.visibility = View.GONE
        }

        fun collapseView(view: View) {
            view.visibility = View.GONE
        }

        fun showLoading(view: View) {
            view.visibility = View.VISIBLE
        }

        fun hideLoading(view: View) {
            view.visibility = View.GONE
        }

        /** Colours the text and underlines it, as a link. */
        fun applyLinkStyle(view: TextView, colorRes: Int) {
            view.setTextColor(ContextCompat.getColor(view.context, colorRes))
            view.paintFlags = view.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }

        fun applyScanStyle(view: ImageView) {
            view.adjustViewBounds = true
            view.scaleType = ImageView.ScaleType.FIT_CENTER
        }

        fun dpToPx(dp: Int, context: Context): Int =
            (dp * context.resources.displayMetrics.density + 0.5f).toInt()

        /** A short side-to-side shake for a refused field. */
        fun shakeAnimation(): Animation {
            val shake = TranslateAnimation(0f, 10f, 0f, 0f)
            shake.duration = 500
            shake.interpolator = CycleInterpolator(5f)
            return shake
        }

        fun replaceFragment(activity: FragmentActivity, containerId: Int, fragment: Fragment, addToBackStack: Boolean, tag: Int) {
            val transaction = activity.supportFragmentManager.beginTransaction()
                .replace(containerId, fragment, tag.toString())
            if (addToBackStack) transaction.addToBackStack(tag.toString())
            transaction.commit()
        }
        // endregion

        // region validation and text
        fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

        fun isValidPhone(phone: String): Boolean = Patterns.PHONE.matcher(phone).matches()

        /** "JOHN smith" gives "John Smith". */
        fun formatName(name: String): String =
            name.lowercase(Locale.getDefault()).split(" ").joinToString(" ") { it.replaceFirstChar { c -> c.titlecase(Locale.getDefault()) } }

        /** m / male gives Male, f / female gives Female; anything else is returned as it is. */
        fun formatGender(gender: String): String = when (gender.lowercase(Locale.getDefault())) {
            "m", "male" -> "Male"
            "f", "female" -> "Female"
            else -> gender
        }
        // endregion

        // region dates
        private const val DATE = "MM/dd/yyyy"

        /** "time" gives 09:30 PM, "datetime" 03/14/2024 09:30 PM. */
        fun formatTimestamp(time: Long, type: String): String {
            val pattern = if (type == "time") "hh:mm a" else "$DATE hh:mm a"
            return SimpleDateFormat(pattern, Locale.US).format(Date(time))
        }

        /** The name a queued request is stored under: its action and when it was queued. */
        fun format(action: String): String =
            action + " " + SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

        fun parseDate(date: String): Date = SimpleDateFormat(DATE, Locale.US).parse(date)!!

        fun currentDate(): String = SimpleDateFormat(DATE, Locale.US).format(Date())

        fun daysBetween(now: Long, then: Long): Long = TimeUnit.MILLISECONDS.toDays(Math.abs(now - then))

        fun minutesBetween(now: Long, then: Long): Long = TimeUnit.MILLISECONDS.toMinutes(Math.abs(now - then))

        /** Whole years from birthday to now. */
        fun calculateAge(now: Long, birthday: Long): Long {
            val today = Calendar.getInstance().apply { timeInMillis = now }
            val born = Calendar.getInstance().apply { timeInMillis = birthday }
            var age = today.get(Calendar.YEAR) - born.get(Calendar.YEAR)
            if (today.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) age--
            return age.toLong()
        }

        /** The start of the current night: the last time the clock showed hour:minute. */
        fun getStartTimestamp(hour: Int, minute: Int): Long {
            val start = Calendar.getInstance()
            start.set(Calendar.HOUR_OF_DAY, hour)
            start.set(Calendar.MINUTE, minute)
            start.set(Calendar.SECOND, 0)
            start.set(Calendar.MILLISECOND, 0)
            if (start.timeInMillis > System.currentTimeMillis()) start.add(Calendar.DAY_OF_YEAR, -1)
            return start.timeInMillis
        }
        // endregion

        // region demo (Try ID): a flag and a count of scans left in the preferences
        /** Try ID starts the demo with its full count of scans. */
        fun onTryIdClicked() {
            prefs.edit().putBoolean(DEMO_MODE, true).putInt(DEMO_COUNT, DEMO_SCANS).commit()
        }

        fun onLoginClicked() {
            clearDemoData()
        }

        fun isDemoMode(): Boolean = prefs.getBoolean(DEMO_MODE, false)

        fun getDemoScanCount(): Int = prefs.getInt(DEMO_COUNT, 0)

        /** Demo scans left before sign-up is asked for. */
        val signupCount: Int get() = getDemoScanCount()

        /** Set to 1 by the scan screen when a demo scan has been made. */
        var localState: Int = 0

        fun showDemoScanCount(view: TextView) {
            view.text = "${getDemoScanCount()} Demo scans remaining -"
        }

        /** One demo scan is used: the count drops and the home screen is told. */
        fun startNextScan(context: Context) {
            prefs.edit().putInt(DEMO_COUNT, Math.max(getDemoScanCount() - 1, 0)).commit()
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("demo_scan_count_changed"))
        }

        fun clearDemoData() {
            localState = 0
            prefs.edit().remove(DEMO_MODE).remove(DEMO_COUNT).commit()
        }

        fun clearSettings() {
            clearDemoData()
        }

        /** The verification mail goes out with the sign-up request itself: the app has none to resend. */
        fun isResendAllowed(): Boolean = false

        fun resend() {}
        // endregion
    }
}
