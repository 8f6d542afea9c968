package com.telrario.go2shop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Shared steps of the settings tests: the drawer, the settings rows and their dialogs, lists and items. */
class SettingsDriver extends TestHelper {

    private static ActivityController<MainActivity> controller;

    static MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestHelper.idle();
        return controller.get();
    }

    /** The activity on show; a language change recreates it. */
    static MainActivity activity() {
        return controller.get();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void store(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    static void store(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    static void drawer(int itemId) {
        drawer(activity(), itemId);
    }

    static String title() {
        return String.valueOf(activity().mToolBarMain.getTitle());
    }

    // ---- settings screen ----

    private static FragmentPreference settingsScreen() {
        return (FragmentPreference) activity().getFragmentManager().findFragmentByTag("FragmentPreference");
    }

    private static ListView prefList() {
        return (ListView) settingsScreen().getView().findViewById(android.R.id.list);
    }

    private static int prefPosition(String key) {
        ListAdapter adapter = prefList().getAdapter();
        Object preference = settingsScreen().findPreference(key);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) return i;
        }
        throw new AssertionError("no row " + key);
    }

    /** The settings row of the key, scrolled into view. */
    static View prefRow(String key) {
        ListView list = prefList();
        int position = prefPosition(key);
        list.setSelection(position);
        TestHelper.idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String summary(String key) {
        return ((TextView) prefRow(key).findViewById(android.R.id.summary)).getText().toString();
    }

    static void tap(String key) {
        View row = prefRow(key);
        int position = prefPosition(key);
        prefList().performItemClick(row, position, position);
        TestHelper.idle();
    }

    /** Taps the row, then the choice whose text starts with the given text. */
    static void choose(String key, String entry) {
        tap(key);
        pick(entry);
    }

    // ---- dialogs ----

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The list of choices in the dialog on show. */
    static ListView choices() {
        Dialog dialog = dialog();
        return dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView()
                : ((android.support.v7.app.AlertDialog) dialog).getListView();
    }

    /** Taps the choice whose text starts with the given text. */
    static void pick(String entry) {
        ListView list = choices();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).startsWith(entry)) {
                list.performItemClick(null, i, i);
                TestHelper.idle();
                return;
            }
        }
        throw new AssertionError("no choice " + entry);
    }

    /** Taps a button (DialogInterface.BUTTON_*) of the dialog on show. */
    static void press(int which) {
        Dialog dialog = dialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which)).performClick();
        TestHelper.idle();
    }

    /** Taps an item of the popup menu on show. */
    static void popup(int itemId) {
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
        TestHelper.idle();
    }

    static void back() {
        activity().onBackPressed();
        TestHelper.idle();
    }

    // ---- lists and items ----

    static RecyclerView rows(int recyclerId) {
        return (RecyclerView) activity().findViewById(recyclerId);
    }

    static TextView rowText(int recyclerId, int position, int textId) {
        return (TextView) rows(recyclerId).getChildAt(position).findViewById(textId);
    }

    /** Taps the row body. */
    static void openRow(int recyclerId, int position) {
        ((ViewGroup) rows(recyclerId).getChildAt(position)).getChildAt(0).performClick();
        TestHelper.idle();
    }

    /** Taps the row's more button. */
    static void moreOfRow(int recyclerId, int position) {
        ViewGroup body = (ViewGroup) ((ViewGroup) rows(recyclerId).getChildAt(position)).getChildAt(0);
        ((ViewGroup) body.getChildAt(body.getChildCount() - 1)).getChildAt(0).performClick();
        TestHelper.idle();
    }

    /** Taps the row's image to select it. */
    static void selectRow(int recyclerId, int position) {
        rows(recyclerId).getChildAt(position).findViewById(R.id.image_button_click).performClick();
        TestHelper.idle();
    }

    /** The catalog from the drawer, then the category card at the position. */
    static void openCategory(int position) {
        drawer(R.id.nav_catalog);
        openRow(R.id.recycler_view_catalog, position);
    }

    static String text(int textViewId) {
        return ((TextView) activity().findViewById(textViewId)).getText().toString();
    }

    static String snackbar() {
        return snackbarText(activity());
    }

    /** The text size in sp. */
    static float sp(TextView view) {
        return view.getTextSize() / view.getResources().getDisplayMetrics().scaledDensity;
    }

    /** On the lists screen: the create button, the name, Enter. */
    static void createList(String name) {
        activity().mFabCreate.performClick();
        TestHelper.idle();
        activity().mAutoCompleteTextViewMain.setText(name);
        pressEnter(activity().mAutoCompleteTextViewMain);
    }

    /** In an open list: the create button, then name, qty and price typed and Enter in the last enabled field. */
    static void addItem(String name, String qty, String price) {
        MainActivity a = activity();
        a.mFabCreate.performClick();
        TestHelper.idle();
        a.mAutoCompleteTextViewItems.setText(name);
        EditText qtyField = (EditText) a.findViewById(R.id.edit_text_qty_items);
        EditText priceField = (EditText) a.findViewById(R.id.edit_text_price_items);
        if (qtyField.isEnabled() && qty != null) qtyField.setText(qty);
        if (priceField.isEnabled() && price != null) priceField.setText(price);
        pressEnter(priceField.isEnabled() ? priceField : qtyField.isEnabled() ? qtyField : a.mAutoCompleteTextViewItems);
    }
}
