package com.belronor.android.framework.utils;

import android.content.res.Resources;

/**
 * Unit conversions with the device's display density.
 */
public final class UnitsConvertor {
    private UnitsConvertor() {
    }

    public static int convertDipToPx(int dip) {
        return Math.round(dip * Resources.getSystem().getDisplayMetrics().density);
    }
}
