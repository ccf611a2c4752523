/*
 * Callbacks for the venue screen: prefill login fields, show the venue list, or report a signed-in
 * user.
 */
package com.evvenor.prodality.vemos.ui.menu;

import app.base.MvpView;

import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;

public interface VenuesView extends MvpView {
    void fillCredentials(String userName, String password);

    void showVenues(ArrayList<Venue> venues);

    void onLoginSuccess(FirebaseUser user);
}
