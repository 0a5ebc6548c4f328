package com.belronor.android.framework.utils;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Constants the services and dates use.
 */
public class Constants {
    /** The locale the weather services are addressed in. */
    public static final Locale SERVICE_LOCALE = Locale.US;
    public static final TimeZone GMT = TimeZone.getTimeZone("GMT");
}
