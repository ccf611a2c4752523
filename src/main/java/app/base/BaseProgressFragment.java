/*
 * Provides a plain-fragment base that binds a presenter to the fragment and shows toasts and a
 * blocking progress dialog. The presenter is attached when the view is created and detached in
 * onDestroy, while releaseViews lets subclasses drop view references in onDestroyView, which runs
 * before onDestroy. The progress dialog lives in one field that showProgress replaces and
 * hideProgress dismisses.
 */
package app.base;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.evvenor.prodality.vemos.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseProgressFragment<V extends MvpView, T extends MvpPresenter<? super V>> extends Fragment implements MvpView {
    private Dialog progressDialog;


    protected  abstract T getPresenter();

    public abstract void releaseViews();

    @NotNull
    @Override
    public Context getContext() {
        return this.getActivity();
    }

    @Override
    public void onAttach(@NotNull Context context) {
        // Only forwards to the superclass; nothing is set up here.
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.getPresenter().detachView();
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attaching runs on each view creation, so a fragment whose view is rebuilt attaches the
        // same presenter again without a detach in between.
        this.getPresenter().attachView((V) this);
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
    public void hideProgress() {
        // Before the first showProgress the field is null, and there is nothing to hide.
        if (progressDialog != null && progressDialog.isShowing()) {
            // The field still holds the dismissed dialog; the next showProgress overwrites it.
            progressDialog.dismiss();
        }

    }


    @Override
    public void showProgress(@NotNull String message) {
        // A dialog still showing is closed first, so one hideProgress closes what is on screen.
        hideProgress();
        // requireActivity throws IllegalStateException if progress is requested while the fragment
        // is not attached.
        progressDialog = new Dialog(this.requireActivity());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_bar);
        Window window = progressDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // An empty message keeps the text from custom_progress_bar; otherwise loading_text shows
        // the message.
        if (message.length() != 0) {
            ((TextView) progressDialog.findViewById(R.id.loading_text)).setText(message);
        }

        // Neither the back key nor a touch outside closes it, so only hideProgress removes it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.releaseViews();
    }
}
