/*
 * Hides the status and navigation bars on every resume and listens for broadcasts only while the
 * activity is in the foreground: onResume registers the receiver and onPause unregisters it. Each
 * broadcast with an action goes to performBroadcast, which finishes the activity on FINISH.
 * Subclasses add actions through getBroadcastActions and handle them by overriding
 * performBroadcast.
 */
package com.ralnevio.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public abstract class CommonBaseActivity extends AppCompatActivity {
    public static final String FINISH = "finishActivity";

    /**
     * Drops intents that have no action and passes the rest to performBroadcast, so overrides
     * never see a null action from here.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                return;
            }

            performBroadcast(intent);
        }
    };

    protected void hideNavBarAndStatusBar() {
        View decorView = getWindow().getDecorView();
        if (decorView == null) {
            return;
        }

        // Lays content out behind the hidden bars, with a stable layout so the content does not
        // resize when the bars show or hide.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The sticky immersive flag, available from API 19, is ORed onto the flags just set so
            // they are kept.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            // this exception may occur because of
            // broadcastReceiver Not registered
        }
    }

    /**
     * Overrides add their own actions; FINISH need not be listed because onResume always adds it
     * to the filter.
     */
    protected List<String> getBroadcastActions() {
        return new ArrayList<String>() {{
            add(FINISH);
        }};
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on each resume, so the bars are hidden again whenever the activity comes back to
        // the foreground.
        hideNavBarAndStatusBar();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(FINISH);

        List<String> broadcastActions = new ArrayList<>(getBroadcastActions());
        for(String action : getBroadcastActions()) {
            if(!action.equals(FINISH)) {
                intentFilter.addAction(action);
            }
        }

        registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Overrides should call super to keep FINISH handling. The receiver is unregistered before
     * finish() so no further broadcasts arrive while the activity closes.
     */
    public void performBroadcast(Intent intent) {
        String action = intent.getAction();
        if(action == null || action.isEmpty()) {
            return;
        }
        switch (action) {
            case FINISH:
                unregisterReceiver(broadcastReceiver);
                finish();
                break;
        }
    }
}
