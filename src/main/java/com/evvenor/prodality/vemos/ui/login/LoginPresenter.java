package com.evvenor.prodality.vemos.ui.login;

import app.base.BasePresenter;
import app.base.MvpPresenter;

/**
 * Adds no state or behavior beyond BasePresenter.
 */
public final class LoginPresenter extends BasePresenter<Object> implements MvpPresenter {
}
