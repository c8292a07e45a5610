/*
 * Cancels the AlertDialog given at construction whenever the attached view is clicked, which also
 * fires that dialog's cancel listener.
 */
package com.zallavel.view.commons;

import android.app.AlertDialog;
import android.view.View;

public final class DialogCancelListener implements View.OnClickListener {
    public final AlertDialog dialog;

    public DialogCancelListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.cancel();
    }
}
