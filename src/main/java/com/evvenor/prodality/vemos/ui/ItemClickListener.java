package com.evvenor.prodality.vemos.ui;

import android.view.View;

/** Row click callback of the list adapters (day history, ban list, venues). */
public interface ItemClickListener {
    void onItemClick(View view, Object item, int position);
}
