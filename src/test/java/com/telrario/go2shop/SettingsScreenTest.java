/*
 * Robolectric tests of the settings screen, each driving the app through SettingsDriver's static
 * helpers. A test stores preferences first, then calls start(), which sets the shared controller
 * that every later activity() call reads. It then moves between screens with the drawer, taps
 * settings rows and dialog choices, and checks the effect on summaries, list and item rows, the
 * catalog, the details screen and the text handed to the share intent.
 */
package com.telrario.go2shop;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.TextView;

import java.util.Currency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static com.telrario.go2shop.SettingsDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @Test
    public void settingsShowEverySummaryFromItsStoredValue() {
        // Values are stored before start() so that the settings screen reads them when it first
        // builds; switchQty is not stored, so its expected "Used" is the default.
        store("listPreferenceCurrency", "€");
        // A summary names the choice rather than the stored value: the stored "3" is expected to
        // read "Large".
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
        // Nothing was stored before this start, so the "en" found here is written by the app's own
        // startup.
        assertEquals("en", prefs().getString("listPreferenceLanguage", null));
        assertEquals("Shopping List", title());

        drawer(R.id.nav_settings);
        // choose() matches the start of the entry text. The title is read again through activity()
        // because a language change recreates the activity, and an older reference would show
        // stale text.
        choose("listPreferenceLanguage", "Русский");
        assertEquals("Настройки", title());
        assertEquals("Русский", summary("listPreferenceLanguage"));
        drawer(R.id.nav_catalog);
        // Both the category title and the first product line are checked, so the product data must
        // switch language along with the interface strings.
        assertEquals("Продукты", rowText(R.id.recycler_view_catalog, 0, R.id.text_view_title_subtitle).getText().toString());
        assertTrue(rowText(R.id.recycler_view_catalog, 0, R.id.text_view_qty).getText().toString().startsWith("Молоко"));

        drawer(R.id.nav_settings);
        choose("listPreferenceLanguage", "English");
        assertEquals("Settings", title());
        drawer(R.id.nav_catalog);
        assertEquals("Food", rowText(R.id.recycler_view_catalog, 0, R.id.text_view_title_subtitle).getText().toString());
        assertTrue(rowText(R.id.recycler_view_catalog, 0, R.id.text_view_qty).getText().toString().startsWith("Milk"));
    }

    /**
     * The qualifier gives the device a Russian locale, so the first start is expected to store
     * "ru" and the ₽ currency.
     */
    @Test
    @Config(qualifiers = "ru-rRU")
    public void russianDeviceStartsInRussianAndALaterStartKeepsTheSavedLanguage() {
        start();
        assertEquals("ru", prefs().getString("listPreferenceLanguage", null));
        assertEquals("₽", prefs().getString("listPreferenceCurrency", null));
        assertEquals("Список покупок", title());
        drawer(R.id.nav_catalog);
        assertTrue(rowText(R.id.recycler_view_catalog, 0, R.id.text_view_qty).getText().toString().startsWith("Молоко"));

        // Storing "en" and running the application's onCreate again stands in for the next launch;
        // the saved language must win over the Russian device locale.
        store("listPreferenceLanguage", "en");
        // the next start of the app on the same device
        Application app = RuntimeEnvironment.getApplication();
        app.onCreate();
        start();
        assertEquals("Shopping List", title());
        drawer(R.id.nav_catalog);
        assertTrue(rowText(R.id.recycler_view_catalog, 0, R.id.text_view_qty).getText().toString().startsWith("Milk"));
    }

    @Test
    public void currencyListHoldsEveryCurrencyAndTheChosenSymbolFollowsEveryPrice() {
        start();
        drawer(R.id.nav_settings);
        tap("listPreferenceCurrency");
        // The dialog must offer one row for each currency that java.util.Currency reports. The tab
        // in "Euro\t" ends the prefix, so any longer name that merely begins with "Euro" cannot be
        // picked.
        assertEquals(Currency.getAvailableCurrencies().size(), choices().getAdapter().getCount());
        pick("Euro\t");
        assertEquals("€", summary("listPreferenceCurrency"));

        drawer(R.id.nav_lists);
        createList("Week");
        openRow(R.id.recycler_view_main, 0);
        // No price is typed, yet the row expects 1.2 €, the same price the catalog's first product
        // shows below. The total is 2 × 1.2 = 2.4 €.
        addItem("Milk", "2", null);
        assertEquals("1.2 €", rowText(R.id.recycler_view_items, 0, R.id.text_view_price).getText().toString());
        assertEquals("2.4 €", rowText(R.id.recycler_view_items, 0, R.id.text_view_price_calc).getText().toString());
        assertTrue(String.valueOf(activity().mToolBarMain.getSubtitle()).startsWith("2.4 €"));
        // Two back presses return to the lists screen, where the list's row carries the 2.4 €
        // total.
        back();
        back();
        assertEquals("2.4 €", rowText(R.id.recycler_view_main, 0, R.id.text_view_price).getText().toString());

        moreOfRow(R.id.recycler_view_main, 0);
        popup(R.id.menu_popup_share);
        // The positive button sends the share, and the shared text is read from the next intent
        // the activity started.
        press(DialogInterface.BUTTON_POSITIVE);
        String text = shadowOf(activity()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // Passing the text as the message prints the full shared text if the check fails.
        assertTrue(text, text.contains("Milk - 2 pcs x 1.2 € = 2.4 €") && text.endsWith("2.4 €"));

        openCategory(0);
        assertEquals("1.2 €", rowText(R.id.recycler_view_products, 0, R.id.text_view_price).getText().toString());
        openRow(R.id.recycler_view_products, 0);
        assertEquals("1.2 €", text(R.id.text_view_price));
        activity().mFabEdit.performClick();
        TestHelper.idle();
        assertEquals("€", text(R.id.text_view_currency));
    }

    @Test
    public void textSizeNamesItsChoiceAndSizesTheRowsAndTheDetails() {
        start();
        drawer(R.id.nav_settings);
        // sp() divides the pixel size by scaledDensity, so each size below is checked in sp with a
        // tolerance of 0.01.
        choose("listPreferenceTextSize", "Extra large");
        assertEquals("Extra large", summary("listPreferenceTextSize"));

        openCategory(0);
        assertEquals(20f, sp(rowText(R.id.recycler_view_products, 0, R.id.text_view_title_subtitle)), 0.01);
        assertEquals(16f, sp(rowText(R.id.recycler_view_products, 0, R.id.text_view_price)), 0.01);
        openRow(R.id.recycler_view_products, 0);
        assertEquals("Milk", text(R.id.text_view_title_subtitle));
        assertEquals(22f, sp((TextView) activity().findViewById(R.id.text_view_title_subtitle)), 0.01);
        assertEquals(20f, sp((TextView) activity().findViewById(R.id.text_view_info_1)), 0.01);
        assertEquals(18f, sp((TextView) activity().findViewById(R.id.text_view_description)), 0.01);
    }

    @Test
    public void withoutDeleteConfirmationBulkAndDetailsDeletesAskNothing() {
        start();
        drawer(R.id.nav_settings);
        // One tap flips the switch from its default to no confirmation, as the summary then shows.
        tap("switchDelete");
        assertEquals("Delete without asking", summary("switchDelete"));

        openCategory(0);
        selectRow(R.id.recycler_view_products, 0);
        activity().mFabDelete.performClick();
        TestHelper.idle();
        // A null latest dialog means that no dialog has appeared at any point in this test.
        assertNull(dialog());
        assertEquals("Deleted: 1", snackbar());
        // After the first product is deleted, "White loaf" moves up to row 0; the details delete
        // below then leaves "Chicken eggs" on top.
        assertEquals("White loaf", rowText(R.id.recycler_view_products, 0, R.id.text_view_title_subtitle).getText().toString());

        openRow(R.id.recycler_view_products, 0);
        shadowOf(activity()).clickMenuItem(R.id.menu_delete_details);
        TestHelper.idle();
        assertNull(dialog());
        // Deleting from the details screen returns to the category, which is titled "Food".
        assertEquals("Food", title());
        assertEquals("Chicken eggs", rowText(R.id.recycler_view_products, 0, R.id.text_view_title_subtitle).getText().toString());
    }

    @Test
    public void withoutPricesTheyAreHiddenAndSharingOffersQuantityOnly() {
        start();
        drawer(R.id.nav_settings);
        tap("switchPrice");
        assertEquals("Not used", summary("switchPrice"));

        drawer(R.id.nav_lists);
        createList("Week");
        openRow(R.id.recycler_view_main, 0);
        activity().mFabCreate.performClick();
        TestHelper.idle();
        // With prices off, the price field is disabled and its hint gives the reason.
        assertFalse(activity().findViewById(R.id.edit_text_price_items).isEnabled());
        assertEquals("Disabled in settings", String.valueOf(
                ((TextInputLayout) activity().findViewById(R.id.text_input_layout_price_items)).getHint()));
        // Back closes this entry, because addItem presses the create button itself.
        back();
        addItem("Milk", "2", null);
        // Item rows hide prices as INVISIBLE, so the rows keep their space, while the details
        // screen below expects GONE.
        assertEquals(View.INVISIBLE, rowText(R.id.recycler_view_items, 0, R.id.text_view_price).getVisibility());
        assertEquals(View.INVISIBLE, rowText(R.id.recycler_view_items, 0, R.id.text_view_price_calc).getVisibility());
        assertNull(activity().mToolBarMain.getSubtitle());
        back();
        back();
        assertEquals(View.INVISIBLE, rowText(R.id.recycler_view_main, 0, R.id.text_view_price).getVisibility());

        moreOfRow(R.id.recycler_view_main, 0);
        popup(R.id.menu_popup_share);
        // The share dialog then offers only the "Quantity" choice, and the shared text holds no
        // price at all.
        assertEquals(1, choices().getAdapter().getCount());
        assertEquals("Quantity", String.valueOf(choices().getAdapter().getItem(0)));
        press(DialogInterface.BUTTON_POSITIVE);
        String text = shadowOf(activity()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("Week:\n1) Milk - 2 pcs", text);

        openCategory(0);
        assertEquals(View.INVISIBLE, rowText(R.id.recycler_view_products, 0, R.id.text_view_price).getVisibility());
        openRow(R.id.recycler_view_products, 0);
        assertEquals(View.GONE, activity().findViewById(R.id.text_view_price).getVisibility());
        activity().mFabEdit.performClick();
        TestHelper.idle();
        assertEquals(View.GONE, activity().findViewById(R.id.edit_text_price).getVisibility());
        assertEquals(View.GONE, activity().findViewById(R.id.text_view_currency).getVisibility());
    }

    @Test
    public void withoutQuantitiesTheyAreHiddenResetToOneAndButtonsAreOff() {
        // switchButtons is stored as true so the test can see that turning quantities off clears
        // it.
        store("switchButtons", true);
        start();
        createList("Week");
        openRow(R.id.recycler_view_main, 0);
        addItem("Milk", "3", null);
        // With the default currency the item costs 3 × 1.2 = 3.6 $.
        assertEquals("3.6 $", rowText(R.id.recycler_view_items, 0, R.id.text_view_price_calc).getText().toString());

        drawer(R.id.nav_settings);
        tap("switchQty");
        assertEquals("Not used", summary("switchQty"));
        // Turning quantities off also stores switchButtons as false and disables its row.
        assertFalse(prefs().getBoolean("switchButtons", true));
        assertFalse(prefRow("switchButtons").isEnabled());
        assertEquals("Not used", summary("switchButtons"));

        drawer(R.id.nav_lists);
        // The quantity is reset to one, so the list total falls to 1 × 1.2 = 1.2 $.
        assertEquals("1.2 $", rowText(R.id.recycler_view_main, 0, R.id.text_view_price).getText().toString());
        openRow(R.id.recycler_view_main, 0);
        assertEquals(View.INVISIBLE, rowText(R.id.recycler_view_items, 0, R.id.text_view_qty).getVisibility());
        assertEquals("1.2 $", rowText(R.id.recycler_view_items, 0, R.id.text_view_price_calc).getText().toString());
        activity().mFabCreate.performClick();
        TestHelper.idle();
        assertFalse(activity().findViewById(R.id.edit_text_qty_items).isEnabled());
    }
}
