/*
 * Supplies a dialog-style fragment base that binds a presenter to the fragment and shows toasts
 * and a blocking progress dialog. The presenter receives this fragment as its view once the view
 * is created and loses it in onDestroy, while subclasses drop their own view references in
 * releaseViews when the view is torn down. getPresenter should return the same presenter on each
 * call so that attach and detach reach the same object.
 */
package app.base;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.evvenor.prodality.vemos.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseFragment<V extends MvpView, T extends MvpPresenter<? super V>> extends DialogFragment implements MvpView {

    private Dialog progressDialog;

    protected abstract T getPresenter();


    public abstract void releaseViews();


    @NotNull
    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.getPresenter().detachView();
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.getPresenter().attachView((V) this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.releaseViews();
    }

    @Override
    public void showToast(@NotNull String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showToastResource(int resourceId) {
        Toast.makeText(getActivity(), resourceId, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showProgress(@NotNull String message) {
        // requireActivity throws IllegalStateException when the fragment is not attached to an
        // activity.
        progressDialog = new Dialog(this.requireActivity());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_bar);
        Window window = progressDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Neither the back key nor a touch outside closes the dialog, so it stays until
        // hideProgress.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void hideProgress() {
        // A call before any showProgress, or after the dialog has already gone, does nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
