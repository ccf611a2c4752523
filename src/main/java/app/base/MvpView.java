/*
 * Lists what a presenter may ask of its view: a context, toasts by text or resource, and a
 * progress indicator.
 */
package app.base;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

public interface MvpView {

    @NotNull
    Context getContext();

    void showToast(@NotNull String message);

    void hideProgress();

    void showProgress(@NotNull String message);

    void showToastResource(int resourceId);
}
