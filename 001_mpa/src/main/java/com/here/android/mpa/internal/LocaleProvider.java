package com.here.android.mpa.internal;

import java.util.Locale;
import java.util.MissingResourceException;

public class LocaleProvider {
    public static Locale getDefaultLocale() {
        return Locale.getDefault();
    }

    public static Locale resolve(Locale locale) {
        return locale != null ? locale : getDefaultLocale();
    }

    /**
     * The ISO-639-2 code the settings store, for example "eng"; "" when the locale has none.
     */
    public static String toLanguageCode(Locale locale) {
        try {
            return locale.getISO3Language();
        } catch (MissingResourceException e) {
            return "";
        }
    }

    /**
     * The tag of a locale with the given ISO-639-2 language, for example "eng" gives "en-US" when
     * that is the device locale. The device locale is preferred; an unknown code is returned as is.
     */
    public static String toLanguageCode(String iso3) {
        if (iso3.equals(toLanguageCode(getDefaultLocale()))) {
            return getDefaultLocale().toLanguageTag();
        }
        for (Locale locale : Locale.getAvailableLocales()) {
            if (!locale.getCountry().isEmpty() && iso3.equals(toLanguageCode(locale))) {
                return locale.toLanguageTag();
            }
        }
        return iso3;
    }
}
