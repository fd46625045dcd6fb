package net.garvovel.QuickSearchPro.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

import net.garvovel.QuickSearchPro.app.QSApplication;

/**
 * Modifies the locale (and consequently the system language) of the app
 * for Android Nougat (API 24).
 */

public final class LocaleContextWrapper extends ContextWrapper {

    private LocaleContextWrapper(Context base) {
        super(base);
    }

    /**
     * Wraps base context so that the locale gets set to the one specified in the preferences.
     */

    public static LocaleContextWrapper wrap(Context context) {
        // Callers pass control here only when customLocale is non-null.
        final Locale customLocale = QSApplication.customLocale;

        // Log message (not printed).
        new StringBuilder("Android7LocaleChanger.wrap(): customLocale = ").append(customLocale);

        Configuration configuration = context.getResources().getConfiguration();

        configuration.setLocale(customLocale);
        // This changes the default locale for the whole process, not just this context.
        Locale.setDefault(customLocale);

        // The new context carries resources for the changed configuration, and that context is the
        // one wrapped.
        context = context.createConfigurationContext(configuration);

        return new LocaleContextWrapper(context);
    }
}
