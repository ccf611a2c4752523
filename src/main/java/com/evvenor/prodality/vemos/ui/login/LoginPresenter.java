/*
 * Presenter for the login screen that adds nothing to the shared BasePresenter behaviour.
 */
package com.evvenor.prodality.vemos.ui.login;

import app.base.BasePresenter;
import app.base.MvpPresenter;
import app.base.MvpView;

public final class LoginPresenter extends BasePresenter<MvpView> implements MvpPresenter<MvpView> {
}
