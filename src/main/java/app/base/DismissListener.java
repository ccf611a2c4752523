/*
 * Shares one stateless click listener whose only action is dismissing the dialog that was clicked.
 */
package app.base;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
    public static final DismissListener instance = new DismissListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
