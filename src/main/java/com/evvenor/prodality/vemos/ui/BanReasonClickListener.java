package com.evvenor.prodality.vemos.ui;

import android.view.View;

/** Click on a row of BanReasonAdapter; BanReasonDialog implements it. */
public interface BanReasonClickListener {
    void onReasonClick(View view, int position);
}
