/*
 * RecyclerView adapter that lists venues by name and marks the currently selected one with a
 * checkmark. The selected venue ID is read from the app's VemosIDScan singleton on each bind.
 * Tapping a row stores that venue as selected in the singleton and in preferences, tells the
 * listener, then rebinds every row so the checkmark moves. The list and the listener are supplied
 * through setters and must be set before the list is shown or tapped.
 */
package com.evvenor.prodality.vemos.ui.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvenor.prodality.vemos.R;
import com.evvenor.prodality.vemos.library.VemosIDScan;
import com.evvenor.prodality.vemos.ui.ItemClickListener;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class VenueAdapter extends RecyclerView.Adapter<VenueAdapter.VenueViewHolder> {
    /**
     * Must be set through setVenues before the RecyclerView asks for the item count, since
     * getItemCount dereferences it directly.
     */
    private ArrayList<Venue> venues;
    /**
     * Called on every row tap without a null check, so setOnItemSelectedListener must run first.
     */
    private ItemClickListener listener;

    /**
     * Static accessors through which the inner click listener reads the adapter's private fields.
     */
    public static final ItemClickListener getItemSelectedListener(VenueAdapter adapter) {
        return adapter.listener;
    }

    public static final ArrayList<Venue> getVenues(VenueAdapter adapter) {
        return adapter.venues;
    }

    @Override
    public int getItemCount() {
        return this.venues.size();
    }

    public void onBindViewHolder(VenueViewHolder viewHolder, int idx) {
        Intrinsics.checkNotNullParameter(viewHolder, "holder");
        Venue item = this.venues.get(idx);
        Intrinsics.checkNotNullExpressionValue(item, "mVenues!![position]");
        viewHolder.bind(item);
    }

    @Override
    public VenueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_venues_list, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        return new VenueViewHolder(view);
    }

    public final void setVenues(ArrayList<Venue> list) {
        this.venues = list;
    }

    public final void setOnItemSelectedListener(ItemClickListener listener) {
        Intrinsics.checkNotNullParameter(listener, "onItemSelectedListener");
        this.listener = listener;
    }

    public final class VenueViewHolder extends RecyclerView.ViewHolder {

        public VenueViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
        }

        public final void bind(Venue venue) {
            Intrinsics.checkNotNullParameter(venue, "venue");
            View view = itemView.findViewById(R.id.venue_name);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.venue_name)");
            TextView nameTextView = (TextView)view;
            nameTextView.setText(venue.getVenueName());

            String currentVenueId = VemosIDScan.Companion.getInstance().getVenueId();
            // The comparison ignores case and requires a non-empty stored ID; for example a stored
            // ID "abc" marks the venue whose ID is "ABC", while an empty stored ID marks no row.
            if (!Intrinsics.areEqual(currentVenueId, "") && StringsKt.equals(currentVenueId, venue.getVenueID(), true)) {
                nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.settings_icon_checkmark, 0);
            } else {
                // Clearing the drawable matters because row views are recycled and may still show
                // another venue's checkmark.
                nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    // A row tapped again before the list is laid out anew has no position yet.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    VemosIDScan instance = VemosIDScan.Companion.getInstance();
                    // The selection is written to the singleton and the name under preference key
                    // "is0"; commit writes synchronously before the listener runs.
                    instance.setVenueId(venue.getVenueID());
                    instance.getEditor().putString("is0", venue.getVenueName()).commit();
                    ItemClickListener listener = getItemSelectedListener(VenueAdapter.this);
                    View itemView = VenueAdapter.VenueViewHolder.this.itemView;
                    // The item passed on is looked up by the holder's current adapter position
                    // rather than the captured venue.
                    Object item = getVenues(VenueAdapter.this).get(VenueViewHolder.this.getAdapterPosition());
                    listener.onItemClick(itemView, item, getAdapterPosition());
                    // Rebinding every row re-runs the checkmark test, so only the newly selected
                    // venue keeps the icon.
                    notifyDataSetChanged();
                }
            });
        }
    }
}
