package com.belronor.android.framework.app.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;

/**
 * Builds one of a screen's dialogs when the navigator shows it.
 */
public abstract class DialogFragmentBuilder {
    protected final Activity activity;
    protected final int dialogId;

    protected DialogFragmentBuilder(Activity activity, int dialogId) {
        this.activity = activity;
        this.dialogId = dialogId;
    }

    public abstract Dialog create();

    public boolean isAlertDialogFragmentBuilder() {
        return this instanceof AlertDialogFragmentBuilder;
    }

    public AlertDialogFragmentBuilder asAlertDialogFragmentBuilder() {
        return (AlertDialogFragmentBuilder) this;
    }
}
