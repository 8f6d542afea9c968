/*
 * Seeds two default preferences at process start and applies the chosen app language. If no
 * currency is saved, the currency symbol for the default locale is stored. If no language is
 * saved, one is picked from the default locale and stored. LocaleUtils then receives that locale
 * and updates the base configuration, and it runs again on every configuration change.
 */
package com.telrario.go2shop;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Currency;
import java.util.Locale;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // check default currency and if empty write with regional option
        if (preferences.getString("listPreferenceCurrency", "").equals("")){
            Currency currency = Currency.getInstance(Locale.getDefault());
            String stringCurrency = currency.getSymbol();
            SharedPreferences.Editor ed = preferences.edit();
            ed.putString("listPreferenceCurrency", stringCurrency);
            ed.apply();
        }

        // check default locale (app language) and if empty write with regional option
        String appLanguage = preferences.getString("listPreferenceLanguage", "");
        if (appLanguage.equals("")){
            appLanguage = String.valueOf(Locale.getDefault());
            // String.valueOf on a Locale gives the language_COUNTRY form, so uk_UA maps to ru
            // while de_DE or a bare en maps to en.
            if (appLanguage.equals("ru_RU") || appLanguage.equals("uk_UA")) {
                appLanguage = "ru";
            } else {
                appLanguage = "en";
            }
            SharedPreferences.Editor ed = preferences.edit();
            ed.putString("listPreferenceLanguage", appLanguage);
            ed.apply();
        }

        LocaleUtils.setLocale(new Locale(appLanguage));
        LocaleUtils.updateConfig(this, getBaseContext().getResources().getConfiguration());

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleUtils.updateConfig(this, newConfig);
    }
}
