package com.callanor.harvest.data;

import android.content.Context;

import java.util.Locale;

/**
 * The device's language and country.
 */
public final class LocaleUtils {

    private LocaleUtils() {}

    /**
     * Two letters, such as "en".
     */
    public static String getLanguageCode(Context context) {
        return getLocale(context).getLanguage();
    }

    /**
     * Two letters, such as "US".
     */
    public static String getCountryCode(Context context) {
        return getLocale(context).getCountry();
    }

    private static Locale getLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }
}
