package com.garrotor.advert.internal.mraidtools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The dialogs an ad shows.
 */
public final class Dialogs {

    public interface ProgressDialogListener {
        void onCancel();
    }

    private Dialogs() {
    }

    /** A progress dialog with a cancel button. */
    public static ProgressDialog createProgressDialog(Context context, final ProgressDialogListener listener, String message, String cancelText) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                d.dismiss();
                listener.onCancel();
            }
        });
        return dialog;
    }
}
