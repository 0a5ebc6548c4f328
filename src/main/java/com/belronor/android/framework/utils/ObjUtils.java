package com.belronor.android.framework.utils;

/**
 * Object helpers.
 */
public final class ObjUtils {
    private ObjUtils() {
    }

    /** Equal, or both null. */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
