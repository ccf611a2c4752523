package kotlinx.android.synthetic.main.activity_change_venue

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvenor.prodality.vemos.R

// The views of layout activity_change_venue, named after their ids, that ChangeVenueActivity
// imports from here (the compiler plugin that once made them is gone from Kotlin).
val Activity.change_venue: View get() = findViewById(R.id.change_venue)
val Activity.cv_line_view: View get() = findViewById(R.id.cv_line_view)
val Activity.load_view: View get() = findViewById(R.id.load_view)
val Activity.top_header: View get() = findViewById(R.id.top_header)
val Activity.venues_list: RecyclerView get() = findViewById(R.id.venues_list)
val Activity.venue_name: TextView get() = findViewById(R.id.venue_name)
val Activity.menu_icon: View get() = findViewById(R.id.menu_icon)
val Activity.menu_inner_logo: View get() = findViewById(R.id.menu_inner_logo)
val Activity.settings: View get() = findViewById(R.id.settings)
val Activity.id_scan: View get() = findViewById(R.id.id_scan)
val Activity.logout: View get() = findViewById(R.id.logout)
val Activity.menu_layout: View get() = findViewById(R.id.menu_layout)
