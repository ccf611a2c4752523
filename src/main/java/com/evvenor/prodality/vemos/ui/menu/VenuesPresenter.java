/*
 * Presenter for the venue selection screen. authenticate signs in to FirebaseAuth with a custom
 * token while showing progress; on success it hands the current user to the view, and on failure
 * it passes the stored credentials from preferences back to the view. loadVenues turns the venue
 * map from the app's database into Venue objects for the view, or, when the map is empty, shows a
 * no-access message and returns to the login screen. Results reach the view only while one is
 * attached.
 */
package com.evvenor.prodality.vemos.ui.menu;

import android.content.Context;
import android.content.Intent;

import app.base.BasePresenter;
import app.base.MvpPresenter;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseUser;
import com.evvenor.prodality.vemos.R;
import com.evvenor.prodality.vemos.library.VemosIDScan;
import com.evvenor.prodality.vemos.ui.login.LoginActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class VenuesPresenter extends BasePresenter<VenuesView> implements MvpPresenter<VenuesView> {

    public static final VenuesView getViewOf(VenuesPresenter presenter) {
        return presenter.getView();
    }

    public void authenticate(String token) {
        Intrinsics.checkNotNullParameter(token, "token");
        VenuesView view = this.getView();
        if (view != null) {
            view.showProgress("Authenticating...");
        }

        // Runs once the sign-in task finishes; progress is hidden on both outcomes before the view
        // is told the result.
        FirebaseAuth.getInstance().signInWithCustomToken(token).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            public final void onComplete(Task<AuthResult> task) {
                Intrinsics.checkNotNullParameter(task, "it");
                if (task.isSuccessful()) {
                    VenuesView view = VenuesPresenter.getViewOf(VenuesPresenter.this);
                    if (view != null) {
                        view.hideProgress();
                    }

                    FirebaseUser user = VemosIDScan.Companion.getInstance().getAuth().getCurrentUser();
                    VenuesView login = VenuesPresenter.getViewOf(VenuesPresenter.this);
                    if (login != null) {
                        // The user from the app's auth getter is asserted non-null; a null user
                        // throws here instead of reaching onLoginSuccess.
                        Intrinsics.checkNotNull(user);
                        login.onLoginSuccess(user);
                    }
                } else {
                    VenuesView view = VenuesPresenter.getViewOf(VenuesPresenter.this);
                    if (view != null) {
                        view.hideProgress();
                    }

                    // Preference keys "is1" and "is2" supply the values passed to fillCredentials
                    // after a failed sign-in.
                    String email = VemosIDScan.Companion.getInstance().getStringPref("is1");
                    String password = VemosIDScan.Companion.getInstance().getStringPref("is2");
                    VenuesView login = VenuesPresenter.getViewOf(VenuesPresenter.this);
                    if (login != null) {
                        login.fillCredentials(email, password);
                    }
                }

            }
        });
    }

    public void loadVenues() {
        // Each map key is a venue ID, and its inner map must hold "name" and "token"; a missing
        // value throws at the checkNotNull calls. The list follows the map's iteration order.
        Map<String, Map<String, String>> map = VemosIDScan.Companion.getInstance().getDatabase().loadVenues();
        ArrayList<Venue> venues = new ArrayList<>();
        if (!map.isEmpty()) {
            Set<Map.Entry<String, Map<String, String>>> entries = map.entrySet();
            Iterator<Map.Entry<String, Map<String, String>>> iterator = entries.iterator();

            while(iterator.hasNext()) {
                Map.Entry<String, Map<String, String>> entry = iterator.next();
                String venueName = entry.getValue().get("name");
                Intrinsics.checkNotNull(venueName);
                String token = entry.getValue().get("token");
                Intrinsics.checkNotNull(token);
                String venueID = entry.getKey();
                venues.add(new Venue(venueName, venueID, token));
            }

            VenuesView view = this.getView();
            if (view != null) {
                view.showVenues(venues);
            }
        } else {
            VenuesView view = this.getView();
            if (view != null) {
                // An empty venue map shows the no-access message, then sends the user back to
                // login.
                view.showToastResource(R.string.zero_access);
            }

            VenuesView currentView = this.getView();
            Context context = currentView != null ? currentView.getContext() : null;
            Intent intent = new Intent(context, LoginActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing LoginActivity in the task and removes
            // the activities above it instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);

        }
    }
}
