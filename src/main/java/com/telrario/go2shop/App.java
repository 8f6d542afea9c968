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

        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // check default currency and if empty write with regional option
        if (mPreferences.getString("listPreferenceCurrency", "").equals("")){
            Currency currency = Currency.getInstance(Locale.getDefault());
            // The symbol is stored, not the ISO code, e.g. "$" for en_US.
            String stringCurrency = currency.getSymbol();
            SharedPreferences.Editor ed = mPreferences.edit();
            ed.putString("listPreferenceCurrency", stringCurrency);
            ed.apply();
        }

        // check default locale (app language) and if empty write with regional option
        String mAppLanguage = mPreferences.getString("listPreferenceLanguage", "");
        if (mAppLanguage.equals("")){
            mAppLanguage = String.valueOf(Locale.getDefault());
            // Locale.toString gives "ru_RU" or "uk_UA" only when a country is set, so a bare "ru"
            // or "uk" locale falls through to English.
            if (mAppLanguage.equals("ru_RU") || mAppLanguage.equals("uk_UA")) {
                mAppLanguage = "ru";
            } else {
                mAppLanguage = "en";
            }
            SharedPreferences.Editor ed = mPreferences.edit();
            ed.putString("listPreferenceLanguage", mAppLanguage);
            ed.apply();
        }

        // Runs on every start, so the saved language overrides the device language.
        LocaleUtils.setLocale(new Locale(mAppLanguage));
        LocaleUtils.updateConfig(this, getBaseContext().getResources().getConfiguration());

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each new system configuration is passed through LocaleUtils as well.
        LocaleUtils.updateConfig(this, newConfig);
    }
}
