package com.belronor.android.framework.app.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

/**
 * A message dialog with a title and up to two buttons; a button's listener gets no view.
 */
public class AlertDialogFragmentBuilder extends DialogFragmentBuilder {
    private final AlertDialog.Builder builder;

    AlertDialogFragmentBuilder(Activity activity, int dialogId) {
        super(activity, dialogId);
        builder = new AlertDialog.Builder(activity);
    }

    public AlertDialogFragmentBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public AlertDialogFragmentBuilder setTitle(int title) {
        builder.setTitle(title);
        return this;
    }

    public AlertDialogFragmentBuilder setMessage(String message) {
        builder.setMessage(message);
        return this;
    }

    public AlertDialogFragmentBuilder setMessage(int message) {
        builder.setMessage(message);
        return this;
    }

    public AlertDialogFragmentBuilder setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public AlertDialogFragmentBuilder setPositiveButton(int text, final View.OnClickListener listener) {
        builder.setPositiveButton(text, (dialog, which) -> {
            if (listener != null) {
                listener.onClick(null);
            }
        });
        return this;
    }

    public AlertDialogFragmentBuilder setNegativeButton(int text, final View.OnClickListener listener) {
        builder.setNegativeButton(text, (dialog, which) -> {
            if (listener != null) {
                listener.onClick(null);
            }
        });
        return this;
    }

    @Override
    public Dialog create() {
        return builder.create();
    }
}
