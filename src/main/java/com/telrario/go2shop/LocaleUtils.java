package com.telrario.go2shop;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Build;
import android.view.ContextThemeWrapper;

import java.util.Locale;

/**
 * Keeps the app language chosen in the settings and applies it over the device language: to the
 * application's resources and to every activity before it reads any resource.
 */
class LocaleUtils {

    private static Locale sLocale;

    static void setLocale(Locale locale) {
        sLocale = locale;
        if (sLocale != null) {
            Locale.setDefault(sLocale);
        }
    }

    /**
     * Called from an activity's constructor: the override must be applied before any
     * getResources or getAssets call, and only once per instance.
     */
    static void updateConfig(ContextThemeWrapper wrapper) {
        if (sLocale != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration configuration = new Configuration();
            configuration.setLocale(sLocale);
            wrapper.applyOverrideConfiguration(configuration);
        }
    }

    static void updateConfig(Application app, Configuration configuration) {
        if (sLocale != null) {
            Locale.setDefault(sLocale);
            Configuration config = new Configuration(configuration);
            config.locale = sLocale;
            app.getBaseContext().getResources().updateConfiguration(config,
                    app.getBaseContext().getResources().getDisplayMetrics());
        }
    }
}
