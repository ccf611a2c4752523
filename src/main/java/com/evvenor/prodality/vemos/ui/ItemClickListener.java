package com.evvenor.prodality.vemos.ui;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, Object item, int position);
}
