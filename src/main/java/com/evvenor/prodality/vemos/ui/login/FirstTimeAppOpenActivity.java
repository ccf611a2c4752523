/*
 * Welcome screen offering two choices. A single click listener handles both buttons by view ID.
 * Login opens LoginActivity in a cleared task and finishes this screen. Try ID opens the ID scan
 * demo on top of it. Buttons are found through a lazily built map cache of view lookups.
 */
package com.evvenor.prodality.vemos.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import app.resource.ResourceIds;
import app.settings.AppSettings;

import com.evvenor.prodality.vemos.R;
import com.evvenor.prodality.vemos.ui.idscan.IDScanDemoActivity;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class FirstTimeAppOpenActivity extends AppCompatActivity {

    /**
     * Maps view IDs to looked-up views; created on the first getCachedView call.
     */
    private HashMap _$_findViewCache;
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(final View view) {
            Intrinsics.checkNotNullExpressionValue(view, "it");
            final int id = view.getId();
            if (id == R.id.button_login) {
                AppSettings.DateFormatter.onLoginClicked();
                final Intent intent = new Intent(FirstTimeAppOpenActivity.this, LoginActivity.class);
                // NEW_TASK with CLEAR_TASK makes the login screen the only activity in its task,
                // so Back cannot return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                FirstTimeAppOpenActivity.this.startActivity(intent);
                FirstTimeAppOpenActivity.this.finish();
                return;
            }
            // Clicks from any view other than the two buttons are ignored.
            if (id != R.id.button_try_id) {
                return;
            }
            AppSettings.DateFormatter.onTryIdClicked();
            final Intent intent2 = new Intent(FirstTimeAppOpenActivity.this, IDScanDemoActivity.class);
            // Without CLEAR_TASK or finish, this screen stays underneath the demo and Back returns
            // to it.
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            FirstTimeAppOpenActivity.this.startActivity(intent2);
        }
    };

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_first_time_open);
        View cachedView = this.getCachedView(ResourceIds.buttonLogin);
        ((AppCompatButton)cachedView).setOnClickListener(this.clickListener);
        cachedView = this.getCachedView(ResourceIds.buttonTryId);
        ((AppCompatButton)cachedView).setOnClickListener(this.clickListener);
    }

    /**
     * First call for an ID misses, calls findViewById and stores the result; later calls return
     * the stored view. A null lookup is stored as null, which reads as a miss, so that ID is
     * looked up again next time.
     */
    public View getCachedView(final int n) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }
        View return_Value;
        if ((return_Value = (View)this._$_findViewCache.get(n)) == null) {
            return_Value = this.findViewById(n);
            this._$_findViewCache.put(n, return_Value);
        }
        return return_Value;
    }
}
