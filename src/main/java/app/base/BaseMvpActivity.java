/*
 * Provides an activity base that attaches a presenter in onCreate, detaches it in onDestroy, and
 * implements the view callbacks with toasts, a modal alert and one blocking progress dialog.
 * showProgress closes any dialog still showing before it builds a new one, and the dialog is kept
 * in a single field. onDestroy hides the progress dialog before detaching, so a dialog still open
 * is dismissed when the activity ends.
 */
package app.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.evvenor.prodality.vemos.R;

import org.jetbrains.annotations.NotNull;

public abstract class BaseMvpActivity<V extends MvpView, T extends MvpPresenter<? super V>> extends BaseActivity implements MvpView {

    private Dialog progressDialog;


    protected abstract T getPresenter();

    @Override
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Cleared only after a dismiss; a dialog that is no longer showing keeps its reference
            // until the next showProgress replaces it.
            progressDialog= null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Attaching follows super.onCreate, so getPresenter must already return a presenter at
        // this point.
        this.getPresenter().attachView((V) this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideProgress();
        this.getPresenter().detachView();
    }

    public void showAlertDialog(int title, @NotNull String message, @NotNull String type) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(this.getString(title));
        // An empty message falls back to the title string, so the body is never blank; with an
        // empty message the title text appears as both title and body.
        if (TextUtils.isEmpty(message)) {
            alertDialog.setMessage(this.getString(title));
        } else {
            alertDialog.setMessage(message);
        }

        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        // The shared DismissListener only dismisses, so OK closes the dialog with no further
        // action.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", DismissListener.instance);
        alertDialog.show();
    }

    public void showToastMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showToast(@NotNull String message) {
        showToastMessage(message);
    }



    @Override
    public void showProgress(@NotNull String message) {
        // A dialog still showing is closed first, so one hideProgress closes what is on screen.
        hideProgress();
        progressDialog = new Dialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_bar);
        Window window = progressDialog.getWindow();
        if (window != null) {
            // A transparent background leaves only the layout content visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // An empty message leaves the text that custom_progress_bar already holds; otherwise
        // loading_text shows the message.
        if (message.length() != 0) {
            ((TextView) progressDialog.findViewById(R.id.loading_text)).setText(message);
        }

        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    public void showToastResource(int resourceId) {
        Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
    }


    @Override
    public Context getContext() {
        return this;
    }
}
