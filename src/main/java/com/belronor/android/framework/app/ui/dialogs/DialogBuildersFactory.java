package com.belronor.android.framework.app.ui.dialogs;

import android.app.Activity;

import com.belronor.android.framework.app.ui.navigation.Navigator;

/**
 * Makes the builders of the screens' dialogs.
 */
public final class DialogBuildersFactory {
    private DialogBuildersFactory() {
    }

    public static AlertDialogFragmentBuilder createAlertDialogFragmentBuilder(Activity activity, Navigator navigator, int dialogId) {
        return new AlertDialogFragmentBuilder(activity, dialogId);
    }
}
