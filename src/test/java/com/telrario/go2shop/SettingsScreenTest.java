package com.telrario.go2shop;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static com.telrario.go2shop.SettingsDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @Test
    public void settingsShowEverySummaryFromItsStoredValue() {
        store("listPreferenceCurrency", "€");
        store("listPreferenceTextSize", "3");
        store("switchDelete", false);
        store("switchPrice", false);
        store("switchButtons", true);
        start();
        drawer(R.id.nav_settings);

        assertEquals("Settings", title());
        assertEquals("English", summary("listPreferenceLanguage"));
        assertEquals("€", summary("listPreferenceCurrency"));
        assertEquals("Large", summary("listPreferenceTextSize"));
        assertEquals("Delete without asking", summary("switchDelete"));
        assertEquals("Not used", summary("switchPrice"));
        assertEquals("Used", summary("switchQty"));
        assertEquals("Used", summary("switchButtons"));
    }

    @Test
    public void languageSwitchesStringsAndProductTablesBothWays() {
        start();
        assertEquals("en", prefs().getString("listPreferenceLanguage", null));
        assertEquals("Shopping List", title());

        drawer(R.id.nav_settings);
        choose("listPreferenceLanguage", "Русский");
        assertEquals("Настройки", title());
        assertEquals("Русский", summary("listPreferenceLanguage"));
        drawer(R.id.nav_catalog);
        assertEquals("Продукты", rowText(R.id.recycler_view_catalog, 0, R.id.text_view_title_subtitle).getText().toString());
        assertTrue(rowText(R.id.recycler_view_catalog, 0, R.id.text_view_qty).getText().toString().startsWith("Молоко"));

        drawer(R.id.nav_settings);
        choose("listPreferenceLanguage", "English");
        assertEquals("Settings", title());
        drawer(R.id.nav_catalog);
        assertEquals("Food", rowText(R.id.recycler_view_catalog, 0, R.id.text_view_title_subtitle).getText().toString());
        assertTrue(rowText(R.id.recycler_view_catalog, 0, R.id.text_view_qty).getText().toString().startsWith("Milk"));
    }

    @Test
    @Config(qualifiers = "ru-rRU")
    public void russianDeviceStartsInRussianAndALaterStartKeepsTheSavedLanguage() {
        start();
        assertEquals("ru", prefs().getString("listPreferenceLanguage", null));
        assertEquals("Список покупок", title());
        drawer(R.id.nav_catalog);
        assertTrue(rowText(R.id.recycler_view_catalog, 0, R.id.text_view_qty).getText().toString().startsWith("Молоко"));

        store("listPreferenceLanguage", "en");
        // the next start of the app on the same device
        Application app = RuntimeEnvironment.getApplication();
        app.onCreate();
        start();
        assertEquals("Shopping List", title());
        drawer(R.id.nav_catalog);
        assertTrue(rowText(R.id.recycler_view_catalog, 0, R.id.text_view_qty).getText().toString().startsWith("Milk"));
    }
}
