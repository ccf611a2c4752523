/*
 * Shows a list of BanReason names in a RecyclerView. onCreateViewHolder inflates one row layout,
 * and onBindViewHolder hands the reason at that position to the holder. The holder then sets the
 * text, picks a background from reasonType and installs a click handler that reports the row to
 * the external listener. setReasons must be called before the list is laid out, and
 * setOnItemClickListener before a row is tapped, because both fields are checked for null when
 * they are used.
 */
package com.evvenor.prodality.vemos.ui.dayhistory;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evvenor.prodality.vemos.R;
import com.evvenor.prodality.vemos.ui.BanReasonClickListener;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class BanReasonAdapter extends RecyclerView.Adapter<BanReasonAdapter.BanReasonViewHolder> {
    private ArrayList<BanReason> reasons;
    private BanReasonClickListener onItemClickListener;
    private String reasonType;

    /**
     * The click handler in the inner holder uses this static accessor, so the listener is read
     * when the click happens rather than when the row is bound.
     */
    public static final BanReasonClickListener getOnItemClickListener(BanReasonAdapter banReasonAdapter) {
        return banReasonAdapter.onItemClickListener;
    }

    public final void setReasonType(String reasonType) {
        this.reasonType = reasonType;
    }

    @Override
    public int getItemCount() {
        ArrayList<BanReason> reasons = this.reasons;
        // The list starts out null, so this throws if setReasons has not been called before
        // RecyclerView asks for the count.
        Intrinsics.checkNotNull(reasons);
        return reasons.size();
    }

    @Override
    public void onBindViewHolder(BanReasonViewHolder holder, int position) {
        ArrayList<BanReason> reasons = this.reasons;
        Intrinsics.checkNotNull(reasons);
        BanReason banReason = reasons.get(position);
        holder.bindReason(banReason);
    }

    @Override
    public BanReasonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.layout_item_ban_reason_list, parent, false);
        return new BanReasonViewHolder(view);
    }

    // Ban reasons get a red background, all other reason types a blue one
    public final void applyBackground(View view) {
        // With ignoreCase false the match is case-sensitive and null-safe, so a null or
        // differently cased reasonType falls to the blue branch.
        if (kotlin.text.StringsKt.equals(this.reasonType, "banreasons", false)) {
            view.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.red_button_bg));
        } else {
            view.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.blue_button_bg));
        }
    }

    public final void setOnItemClickListener(BanReasonClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public final void setReasons(ArrayList<BanReason> reasons) {
        this.reasons = reasons;
    }

    public final class BanReasonViewHolder extends RecyclerView.ViewHolder {
        public BanReasonViewHolder(View itemView) {
            super(itemView);
        }

        public final void bindReason(BanReason reason) {
            View view = itemView.findViewById(R.id.reason_name);
            TextView textView = (TextView) view;
            textView.setText(reason.getReasonName());
            BanReasonAdapter.this.applyBackground(textView);
            // Holders are recycled, so every bind installs a fresh listener that replaces the one
            // from the holder's previous row.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View clicked) {
                    BanReasonClickListener listener = BanReasonAdapter.getOnItemClickListener(BanReasonAdapter.this);
                    Intrinsics.checkNotNull(listener);
                    View itemView = BanReasonViewHolder.this.itemView;
                    // getAdapterPosition is read at click time, so it reflects moves since
                    // binding, and it can be RecyclerView.NO_POSITION while the row is being
                    // removed.
                    listener.onReasonClick(itemView, BanReasonViewHolder.this.getAdapterPosition());
                }
            });
        }
    }
}
