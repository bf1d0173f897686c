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
     * The tag for the given ISO-639-2 language: the device locale's tag when it has that language,
     * for example "eng" gives "en-US", else the language's own two-letter code, for example "deu"
     * gives "de". An unknown code is returned as is.
     */
    public static String toLanguageTag(String iso3) {
        if (iso3.equals(toLanguageCode(getDefaultLocale()))) {
            return getDefaultLocale().toLanguageTag();
        }
        for (String language : Locale.getISOLanguages()) {
            if (iso3.equals(toLanguageCode(new Locale(language)))) {
                return language;
            }
        }
        return iso3;
    }
}
