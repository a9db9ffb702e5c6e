package com.talverix.musicplayerapp.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Applies the app language that Setting stores under "LANGUAGE" in the "MUSIC_PLAYER" preferences.
 */
public class LocaleHelper {

    /** The context in the chosen language, or the context itself while the device's language is used. */
    public static Context wrap(Context context) {
        String language = Preferences.getLanguage(context);
        if (language.isEmpty()) {
            return context;
        }
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
