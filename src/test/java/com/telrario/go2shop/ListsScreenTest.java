/*
 * Checks the lists screen, the drawer and Back through ListsDriver, which starts MainActivity and
 * wraps every user step in a click, menu pick or gesture followed by idling the looper. A test
 * builds lists with ListsDriver.createList, optionally with items given as name, qty, price
 * triples, then acts and checks titles, rows, summaries, visible controls, snackbars, dialogs and
 * started intents. Lists show newest first. Several tests go to the catalog and back through the
 * drawer afterwards, so the assertions cover stored state as well as the adapter.
 */
package com.telrario.go2shop;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lists screen (FragmentMain), the drawer and Back, driven from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ListsScreenTest {

    /**
     * These are expected values of controls(), which names each shown view from
     * ListsDriver.CONTROLS by its resource entry name. CREATE_FAB means that only the create FAB
     * is visible.
     */
    private static final List<String> NONE = Collections.emptyList();
    private static final List<String> CREATE_FAB = Arrays.asList("fab_create");

    @Test
    public void startStoresDefaultsAndShowsEmptyListsScreen() {
        ListsDriver d = new ListsDriver();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(d.activity);

        assertEquals("$", prefs.getString("listPreferenceCurrency", null));
        assertEquals("en", prefs.getString("listPreferenceLanguage", null));
        assertEquals("Shopping List", d.title());
        assertTrue(d.drawerIndicator());
        assertEquals(CREATE_FAB, d.controls());
        assertEquals("The list is empty. Tap + to create a shopping list", d.text(R.id.text_view_empty_list));
        assertTrue(d.shown(R.id.layout_empty_list));
    }

    @Test
    @Config(qualifiers = "ru-rRU")
    public void startOnRussianDeviceStoresRussianAndRouble() {
        ListsDriver d = new ListsDriver();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(d.activity);

        assertEquals("ru", prefs.getString("listPreferenceLanguage", null));
        assertEquals("\u20bd", prefs.getString("listPreferenceCurrency", null));
    }

    @Test
    public void createList() {
        ListsDriver d = new ListsDriver();
        d.click(R.id.fab_create);
        assertTrue(d.shown(R.id.text_input_layout_main));

        TestHelper.typeAndEnter(d.activity.mAutoCompleteTextViewMain, "Groceries");

        // A new list's summary starts at zero items and zero total. It is still present after
        // going to the catalog and back.
        assertEquals(Arrays.asList("Groceries"), d.lists());
        assertEquals("Items: 0 | 0 $", d.summary("Groceries"));
        assertEquals(CREATE_FAB, d.controls());
        assertFalse(d.shown(R.id.layout_empty_list));
        d.reopenLists();
        assertEquals(Arrays.asList("Groceries"), d.lists());
    }

    @Test
    public void listNamesMustBeGivenAndUniqueInAnyCase() {
        ListsDriver d = new ListsDriver();
        d.createList("Groceries");
        d.createList("Hardware");
        EditText name = d.activity.mAutoCompleteTextViewMain;

        d.click(R.id.fab_create);
        // An empty name and a name that differs only in case are both refused with an error on the
        // input.
        TestHelper.typeAndEnter(name, "");
        assertEquals("Enter a list name", name.getError().toString());
        TestHelper.typeAndEnter(name, "GROCERIES");
        assertEquals("GROCERIES already present. Enter another name", name.getError().toString());
        // Up closes the input, so the popup edit that follows starts fresh.
        d.up();
        d.popup("Groceries", R.id.menu_popup_edit);
        TestHelper.typeAndEnter(name, "hardware");
        assertEquals("hardware already present. Enter another name", name.getError().toString());
        assertEquals(Arrays.asList("Hardware", "Groceries"), d.lists());

        // Renaming a list to its own name in another case is accepted, so the duplicate check
        // skips the list being edited.
        TestHelper.typeAndEnter(name, "GROCERIES");
        assertEquals(Arrays.asList("Hardware", "GROCERIES"), d.lists());
    }

    @Test
    public void renameListKeepsItsItems() {
        ListsDriver d = new ListsDriver();
        // The summary total is 2 × 1.5 + 1 × 0.8 = 3.8. The renamed list keeps both items, newest
        // first.
        d.createList("Groceries", "Milk", "2", "1.5", "Bread", "1", "0.8");

        d.popup("Groceries", R.id.menu_popup_edit);
        assertTrue(d.shown(R.id.text_input_layout_main));
        assertEquals("Groceries", d.activity.mAutoCompleteTextViewMain.getText().toString());
        TestHelper.typeAndEnter(d.activity.mAutoCompleteTextViewMain, "Food");

        assertEquals(Arrays.asList("Food"), d.lists());
        assertEquals("Items: 2 | 3.8 $", d.summary("Food"));
        d.open("Food");
        assertEquals(Arrays.asList("Bread", "Milk"), d.items());
        d.back();
        assertEquals(Arrays.asList("Food"), d.lists());
    }

    @Test
    public void deleteListBySwipeOrPopupWithUndo() {
        ListsDriver d = new ListsDriver();
        d.createList("Groceries", "Milk", "2", "1.5");
        d.createList("Hardware");

        // A swipe deletes at once. Undo from the snackbar puts the list back at its old place
        // below Hardware, with its item and its 2 × 1.5 = 3 total.
        d.swipe("Groceries");
        assertEquals(Arrays.asList("Hardware"), d.lists());
        assertEquals("Deleted: Groceries", d.snackbar());
        assertEquals("Undo", d.text(R.id.snackbar_action));
        d.click(R.id.snackbar_action);
        assertEquals(Arrays.asList("Hardware", "Groceries"), d.lists());
        d.open("Groceries");
        assertEquals(Arrays.asList("Milk"), d.items());
        d.back();
        assertEquals("Items: 1 | 3 $", d.summary("Groceries"));

        // The popup delete is not undone, and the trip through the drawer confirms it was stored.
        d.popup("Hardware", R.id.menu_popup_delete);
        assertEquals("Deleted: Hardware", d.snackbar());
        d.reopenLists();
        assertEquals(Arrays.asList("Groceries"), d.lists());
    }

    @Test
    public void selectAndDeleteListsInBulkWithUndo() {
        ListsDriver d = new ListsDriver();
        d.createList("Groceries", "Milk", "2", "1.5");
        d.createList("Hardware");

        // Selecting a row swaps its image to the green check. While rows are selected, the only
        // control shown is the delete FAB.
        d.select("Hardware");
        assertTrue(d.checked("Hardware"));
        assertFalse(d.checked("Groceries"));
        d.menu(R.id.menu_select_all);
        assertTrue(d.checked("Groceries"));
        assertEquals(Arrays.asList("fab_delete"), d.controls());
        d.click(R.id.fab_delete);
        // The activity is left and re-entered between the delete tap and the confirm, and exactly
        // one dialog must be showing afterwards.
        TestHelper.leaveAndReturn(d.activity);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHelper.idle();

        assertEquals(NONE, d.lists());
        // The snackbar counts the deleted lists. Undo brings both back in order and with their
        // items, also after going to the catalog and back.
        assertEquals("Deleted: 2", d.snackbar());
        d.click(R.id.snackbar_action);
        assertEquals(Arrays.asList("Hardware", "Groceries"), d.lists());
        d.reopenLists();
        assertEquals(Arrays.asList("Hardware", "Groceries"), d.lists());
        assertEquals("Items: 1 | 3 $", d.summary("Groceries"));
    }

    @Test
    public void reorderByDragStays() {
        ListsDriver d = new ListsDriver();
        d.createList("A");
        d.createList("B");
        d.createList("C");

        // The drag's database work waits on its worker thread while the moved row is used.
        List<Runnable> worker = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(worker::add);
        d.drag("C", "B");
        // Start order is C, B, A, and dragging C onto B gives B, C, A on screen before any held
        // database work has run.
        assertEquals(Arrays.asList("B", "C", "A"), d.lists());
        d.popup("C", R.id.menu_popup_edit);
        // The moved row must already carry its own name when edited, although the held work has
        // not run yet.
        assertEquals("C", d.activity.mAutoCompleteTextViewMain.getText().toString());
        d.up();
        // The held work runs only after the input is closed. The final trip through the drawer
        // shows the new order was stored.
        worker.forEach(Runnable::run);
        d.reopenLists();
        assertEquals(Arrays.asList("B", "C", "A"), d.lists());
    }

    @Test
    public void openListShowsItsItems() {
        ListsDriver d = new ListsDriver();
        d.createList("Groceries", "Milk", "2", "1.5");
        d.createList("Hardware", "Nails", "100", "0.05");

        d.open("Groceries");

        // Opening a list sets the toolbar title to its name and shows only that list's items.
        assertEquals("Groceries", d.title());
        assertEquals(Arrays.asList("Milk"), d.items());
    }

    @Test
    public void shareListSendsNumberedText() {
        ListsDriver d = new ListsDriver();
        d.createList("Empty");
        // Share is disabled in the popup of a list with no items.
        assertFalse(d.showPopup("Empty").getMenu().findItem(R.id.menu_popup_share).isEnabled());
        d.createList("Groceries", "Milk", "2", "1.5", "Bread", "3", "1.1");

        d.popup("Groceries", R.id.menu_popup_share);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> options = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            options.add(dialog.getListView().getItemAtPosition(i).toString());
        }
        // The share dialog offers these three options, and the test confirms with the positive
        // button without changing them.
        assertEquals(Arrays.asList("Quantity", "Price", "Total"), options);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHelper.idle();

        Intent sent = shadowOf(d.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // Items made without a unit show as pcs. The lines are 3 × 1.1 = 3.3 and 2 × 1.5 = 3, for
        // a total of 6.3.
        assertEquals("Groceries:\n1) Bread - 3 pcs x 1.1 $ = 3.3 $\n2) Milk - 2 pcs x 1.5 $ = 3 $\nTotal -  6.3 $",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void voiceInputFillsListName() {
        ListsDriver d = new ListsDriver();
        d.click(R.id.fab_create);
        assertTrue(d.activity.mToolBarMain.getMenu().findItem(R.id.menu_voice_input).isVisible());

        d.menu(R.id.menu_voice_input);
        Intent speech = shadowOf(d.activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("milk")));
        shadowOf(d.activity).receiveResult(speech, Activity.RESULT_OK, result);
        TestHelper.idle();

        // The spoken "milk" comes back capitalised in the list name field.
        assertEquals("Milk", d.activity.mAutoCompleteTextViewMain.getText().toString());
    }

    @Test
    public void drawerOpensEachScreenAndUpOrBackGoesBackOneScreen() {
        ListsDriver d = new ListsDriver();
        // On the lists screen Up opens the drawer, and Back closes an open drawer before doing
        // anything else.
        d.up();
        assertTrue(d.drawerOpen());
        d.back();
        assertFalse(d.drawerOpen());

        d.drawer(R.id.nav_catalog);
        assertEquals("Catalog", d.title());
        assertEquals(NONE, d.controls());
        // A catalog category shows the create FAB. Up returns to the catalog, and Back from the
        // catalog returns to the lists screen with its drawer indicator.
        d.tapCard(R.id.recycler_view_catalog, "Food");
        assertEquals("Food", d.title());
        assertEquals(CREATE_FAB, d.controls());
        d.up();
        assertEquals("Catalog", d.title());
        d.back();
        assertEquals("Shopping List", d.title());
        assertTrue(d.drawerIndicator());
        assertEquals(CREATE_FAB, d.controls());

        // Favorites and Settings show no controls, and both are left by Up or Back.
        d.drawer(R.id.nav_favorite);
        assertEquals("Favorites", d.title());
        assertEquals(NONE, d.controls());
        d.up();
        d.drawer(R.id.nav_settings);
        assertEquals("Settings", d.title());
        assertEquals(NONE, d.controls());
        d.back();
        assertEquals("Shopping List", d.title());

        d.createList("Groceries");
        d.open("Groceries");
        assertEquals(CREATE_FAB, d.controls());
        // From a list's items, Up goes back to the lists screen. Back on the lists screen finishes
        // the activity.
        d.up();
        assertEquals("Shopping List", d.title());
        d.back();
        assertTrue(d.activity.isFinishing());
    }

    @Test
    public void upAndBackCloseInputOrClearSelectionFirst() {
        ListsDriver d = new ListsDriver();
        d.createList("Groceries", "Milk", "2", "1.5");
        // Up with the input open only closes the input and keeps the drawer indicator. Up with a
        // row selected only clears the selection and leaves the drawer shut.
        d.click(R.id.fab_create);
        d.up();
        assertEquals(CREATE_FAB, d.controls());
        assertTrue(d.drawerIndicator());
        d.select("Groceries");
        d.up();
        assertEquals(CREATE_FAB, d.controls());
        assertFalse(d.drawerOpen());

        d.open("Groceries");
        // On the items screen, Back closes the input first and clears a selection next. The screen
        // and its title stay.
        d.click(R.id.fab_create);
        d.back();
        assertEquals(CREATE_FAB, d.controls());
        d.tapImage(R.id.recycler_view_items, "Milk");
        d.back();
        assertEquals(CREATE_FAB, d.controls());
        assertEquals("Groceries", d.title());

        d.drawer(R.id.nav_catalog);
        d.tapCard(R.id.recycler_view_catalog, "Food");
        // In a catalog category, the create FAB shows only the product input. Up closes that input
        // without leaving the category or finishing the activity.
        d.click(R.id.fab_create);
        assertEquals(Arrays.asList("auto_complete_text_view_products"), d.controls());
        d.up();
        assertEquals(CREATE_FAB, d.controls());
        assertEquals("Food", d.title());
        assertFalse(d.activity.isFinishing());
    }
}
