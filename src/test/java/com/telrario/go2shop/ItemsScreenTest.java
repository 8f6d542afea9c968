/*
 * Drives the items screen through MainActivity under Robolectric, with one user scenario per test.
 * Each test starts with the named lists and opens one. It then acts through the static ItemsDriver
 * helpers (taps, popups, menus, swipes, drags and dialog buttons) and checks rows, amount lines,
 * the toolbar subtitle, snackbars and started intents. Many tests reopen a list after acting, so
 * the checks cover what was stored as well as what the adapter showed. An amount line reads qty
 * unit | unit price | line total, and the subtitle sums the line totals.
 */
package com.telrario.go2shop;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Adapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static com.telrario.go2shop.ItemsDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The items screen (one list's contents), driven from MainActivity as a user does. */
@RunWith(RobolectricTestRunner.class)
public class ItemsScreenTest {

    @Test
    public void addsItemWithQtyUnitAndPrice() {
        MainActivity activity = startWithLists("Food");
        openList(activity, "Food");
        // The create FAB shows the item input, and its suggestion adapter is checked before any
        // item exists, so the expected count and first entry come from the app's own data. Back
        // then closes the input before the real adds.
        tap(activity.mFabCreate);
        assertEquals(View.VISIBLE, activity.mTextInputLayoutItems.getVisibility());
        Adapter suggestions = activity.mAutoCompleteTextViewItems.getAdapter();
        assertEquals(42, suggestions.getCount());
        assertEquals("AA batteries", suggestions.getItem(0));
        back(activity);

        // Worked total: qty 2 times price 1.5 gives a line total of 3, and with one item the
        // subtitle is that same 3.
        addItem(activity, "Sugar", "2", "kg", "1.5");
        assertEquals("2 kg | 1.5 $ | 3 $", amounts(activity, "Sugar"));
        assertEquals("3 $", subtitle(activity));
        // With no qty or price given, the row is expected to show qty 1 and a price of 1.2. That
        // gives a line total of 1.2 and a subtitle of 3 + 1.2 = 4.2.
        addItem(activity, "Milk", null, "bottle", null);
        assertEquals("1 bottle | 1.2 $ | 1.2 $", amounts(activity, "Milk"));
        assertEquals(View.VISIBLE, row(activity, "Milk").findViewById(R.id.image_view_row_layout).getVisibility());
        assertEquals("4.2 $", subtitle(activity));

        // The later-added Milk is expected above Sugar after reopening, so the newest-first order
        // is what was stored and not only what the adapter held.
        reopen(activity, "Food");
        assertEquals(Arrays.asList("Milk", "Sugar"), names(activity));
        assertEquals("2 kg | 1.5 $ | 3 $", amounts(activity, "Sugar"));
    }

    @Test
    public void refusesEmptyAndDuplicateNames() {
        MainActivity activity = startWithLists("Food");
        openList(activity, "Food");
        addItem(activity, "Sugar", "2", "kg", "1.5");

        // An empty name must fail with the enter_items string set as the input's error.
        addItem(activity, "", "1", "pcs", "1");
        assertEquals(activity.getString(R.string.enter_items), activity.mAutoCompleteTextViewItems.getError().toString());
        // The duplicate check ignores case: lowercase "sugar" clashes with the stored "Sugar", and
        // the message echoes the text as typed.
        activity.mAutoCompleteTextViewItems.setText("sugar");
        TestHelper.pressEnter(activity.mAutoCompleteTextViewItems);
        fillQtyUnitPrice(activity, "1", "pcs", "1");
        assertEquals("sugar already present. Enter another name", activity.mAutoCompleteTextViewItems.getError().toString());
        back(activity);

        addItem(activity, "Milk", "1", "l", "1");
        // Editing Milk to "SUGAR" must fail the same way, so the check during an edit also
        // compares against the other items regardless of case.
        popup(activity, "Milk", R.id.menu_popup_edit);
        activity.mAutoCompleteTextViewItems.setText("SUGAR");
        TestHelper.pressEnter(activity.mAutoCompleteTextViewItems);
        fillQtyUnitPrice(activity, "1", "l", "1");
        assertEquals("SUGAR already present. Enter another name", activity.mAutoCompleteTextViewItems.getError().toString());
        back(activity);
        // Neither rejected name reached the list, and both Back presses only closed the input.
        assertEquals(Arrays.asList("Milk", "Sugar"), names(activity));
    }

    @Test
    public void editsItemAndSpreadsItsPrice() {
        // Milk is set up in two lists, "Home" with defaults and "Food" with qty 2 l, so the test
        // can see whether a price edit in one list reaches the other.
        MainActivity activity = startWithLists("Home", "Food");
        openList(activity, "Home");
        addItem(activity, "Milk", null, "pcs", null);
        back(activity);
        openList(activity, "Food");
        addItem(activity, "Milk", "2", "l", null);
        // Milk is marked favorite before the edit, so a favorite record exists for the price check
        // at the end.
        popup(activity, "Milk", R.id.menu_popup_copy_to_favorite);

        popup(activity, "Milk", R.id.menu_popup_edit);
        assertEquals("Milk", activity.mAutoCompleteTextViewItems.getText().toString());
        assertEquals("2", ((TextView) activity.findViewById(R.id.edit_text_qty_items)).getText().toString());
        assertEquals("l", ((Spinner) activity.findViewById(R.id.spinner_value_items)).getSelectedItem());
        // The edit form opens prefilled with the row's values, including the 1.2 price that was
        // never typed.
        assertEquals("1.2", ((TextView) activity.findViewById(R.id.edit_text_price_items)).getText().toString());
        TestHelper.pressEnter(activity.mAutoCompleteTextViewItems);
        // New values give 3 × 2 = 6, which is both the line total and the subtitle of the one-item
        // list.
        fillQtyUnitPrice(activity, "3", "l", "2");
        assertEquals("3 l | 2 $ | 6 $", amounts(activity, "Milk"));
        assertEquals("6 $", subtitle(activity));

        // Home's Milk keeps qty 1 but now shows the new price 2, so its line total becomes 1 × 2 =
        // 2.
        reopen(activity, "Home");
        assertEquals("1 pcs | 2 $ | 2 $", amounts(activity, "Milk"));
        // The new price is also expected in the favorite record and in the catalog entry looked up
        // with "food", so a price edit spreads to every place that holds a same-named item.
        assertEquals("2", new AdapterDataBase(activity).priceBySubtitleFavorite("Milk"));
        assertEquals("2", new AdapterDataBaseProducts(activity).priceBySubtitle("Milk", "food"));
    }

    @Test
    public void plusAndMinusStepTheQty() {
        // The switchButtons preference is committed synchronously before the activity starts, so
        // the activity reads it when it starts up.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("switchButtons", true).commit();
        MainActivity activity = startWithLists("Food");
        openList(activity, "Food");
        tap(activity.mFabCreate);
        // The plus and minus FABs stay hidden until a name has been entered.
        assertFalse(activity.mFabPlus.isShown());
        typeAndEnter(activity, "Sugar");
        assertTrue(activity.mFabPlus.isShown() && activity.mFabMinus.isShown());

        TextView qty = (TextView) activity.findViewById(R.id.edit_text_qty_items);
        // Two plus taps give a qty of 2.
        tap(activity.mFabPlus);
        tap(activity.mFabPlus);
        assertEquals("2", qty.getText().toString());
        // Three minus taps from 2 stop at 0, so the qty does not go below zero.
        tap(activity.mFabMinus);
        tap(activity.mFabMinus);
        tap(activity.mFabMinus);
        assertEquals("0", qty.getText().toString());
        // After the unparseable text "1..5" is typed, one plus tap is expected to leave a qty of
        // exactly 1.
        type(activity, "1..5");
        tap(activity.mFabPlus);
        assertEquals("1", qty.getText().toString());
        // Enter on the qty field ends the entry and hides both step buttons.
        TestHelper.pressEnter(qty);
        assertFalse(activity.mFabPlus.isShown() || activity.mFabMinus.isShown());
    }

    @Test
    public void strikesAndUnstrikesItem() {
        MainActivity activity = startWithLists("Food");
        openList(activity, "Food");
        addItem(activity, "Sugar", "2", "kg", "1.5");
        addItem(activity, "Milk", null, "pcs", null);

        // Tapping a row strikes it and moves it below the unstruck rows.
        tapRow(activity, "Milk");
        assertEquals(Arrays.asList("Sugar", "Milk"), names(activity));
        TextView name = (TextView) row(activity, "Milk").findViewById(R.id.text_view_title_subtitle);
        assertTrue((name.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // A struck row's name is drawn with the strike-through flag and the textColorRed color.
        assertEquals(activity.getResources().getColor(R.color.textColorRed), name.getCurrentTextColor());
        // With struck rows, the subtitle reads total | struck | unstruck: 1.2 + 3 = 4.2. The
        // reopen shows that the strike was stored.
        assertEquals("4.2 $ | 1.2 $ | 3 $", subtitle(activity));
        assertEquals("1.2 $", struckPartOfSubtitle(activity));
        reopen(activity, "Food");
        assertEquals(Arrays.asList("Sugar", "Milk"), names(activity));
        assertEquals("4.2 $ | 1.2 $ | 3 $", subtitle(activity));

        // A second tap unstrikes Milk and returns it to the top. With nothing struck, the subtitle
        // drops back to the single total.
        tapRow(activity, "Milk");
        assertEquals(Arrays.asList("Milk", "Sugar"), names(activity));
        name = (TextView) row(activity, "Milk").findViewById(R.id.text_view_title_subtitle);
        assertEquals(0, name.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals("4.2 $", subtitle(activity));
    }

    @Test
    public void actsOnSelection() {
        MainActivity activity = startWithLists("Food");
        openList(activity, "Food");
        addItem(activity, "Sugar", "2", "kg", "1.5");
        addItem(activity, "Milk", null, "pcs", null);
        addItem(activity, "Tea", null, "pcs", "3");

        // Tapping a row's image selects that row without striking it.
        tapImage(activity, "Milk");
        tapImage(activity, "Sugar");
        assertTrue(isSelected(activity, "Milk") && isSelected(activity, "Sugar") && !isSelected(activity, "Tea"));
        // announcedRows is called before the add-cart tap, and the array it returns is read
        // afterwards, where its first slot is expected to hold 3.
        int[] announced = announcedRows(activity);
        // Add-cart strikes the selected rows, so they move below Tea. The subtitle is 3 + 1.2 + 3
        // = 7.2 in total, 1.2 + 3 = 4.2 struck and 3 for Tea.
        tap(activity.mFabAddCart);
        assertEquals(Arrays.asList("Tea", "Milk", "Sugar"), names(activity));
        assertEquals(3, announced[0]);
        assertEquals("7.2 $ | 4.2 $ | 3 $", subtitle(activity));

        // menu_select_strikeout selects exactly the struck rows.
        menu(activity, R.id.menu_select_strikeout);
        assertTrue(isSelected(activity, "Milk") && isSelected(activity, "Sugar") && !isSelected(activity, "Tea"));
        // Remove-cart unstrikes them, which restores the newest-first order and the single total
        // 7.2.
        tap(activity.mFabRemoveCart);
        assertEquals(Arrays.asList("Milk", "Sugar", "Tea"), names(activity));
        assertEquals("7.2 $", subtitle(activity));

        menu(activity, R.id.menu_select_all);
        // A bulk delete needs the confirm dialog's positive button. The snackbar reports a count,
        // and undo restores all three rows in their old order, also after a reopen.
        tap(activity.mFabDelete);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.emptyList(), names(activity));
        assertEquals("Deleted: 3", snackbarText(activity));
        undo(activity);
        assertEquals(Arrays.asList("Milk", "Sugar", "Tea"), names(activity));
        reopen(activity, "Food");
        assertEquals(Arrays.asList("Milk", "Sugar", "Tea"), names(activity));
    }

    @Test
    public void copiesSelectionSkippingNamesAlreadyThere() {
        MainActivity activity = startWithLists("Home", "Food");
        openList(activity, "Home");
        // Home already holds Milk with qty 1 before the bulk copy from Food, which has Milk with
        // qty 2.
        addItem(activity, "Milk", null, "pcs", null);
        back(activity);
        openList(activity, "Food");
        addItem(activity, "Milk", "2", "pcs", null);
        addItem(activity, "Tea", null, "pcs", "3");

        menu(activity, R.id.menu_select_all);
        // Copying the whole selection to Home adds only the missing Tea, and the snackbar still
        // reports the selection as added.
        tap(activity.mFabCopyItems);
        pickInDialog("Home");
        assertEquals("Selected items added to list Home", snackbarText(activity));
        // Tea is copied to Favorites twice: the second copy is refused, and the snackbar says the
        // items are already there.
        for (int i = 0; i < 2; i++) {
            tapImage(activity, "Tea");
            tap(activity.mFabCopyItems);
            pickInDialog("Favorites");
        }
        assertEquals("Selected items already present in list Favorites", snackbarText(activity));
        assertEquals(View.VISIBLE, row(activity, "Tea").findViewById(R.id.imageViewFavorite).getVisibility());

        back(activity);
        // Home ends with Tea added, while its existing Milk keeps qty 1 rather than the copied 2.
        reopen(activity, "Home");
        assertEquals(Arrays.asList("Tea", "Milk"), names(activity));
        assertEquals("1 pcs | 1.2 $ | 1.2 $", amounts(activity, "Milk"));
    }

    @Test
    public void deletesOneItemWithUndo() {
        MainActivity activity = startWithLists("Food");
        openList(activity, "Food");
        addItem(activity, "Sugar", "2", "kg", "1.5");
        addItem(activity, "Milk", null, "pcs", null);

        // A swipe deletes at once and names the item in the snackbar. The subtitle falls to
        // Sugar's 3, and undo puts Milk back on top with 4.2.
        swipe(activity, "Milk");
        assertEquals(Collections.singletonList("Sugar"), names(activity));
        assertEquals("Deleted: Milk", snackbarText(activity));
        assertEquals("3 $", subtitle(activity));
        undo(activity);
        assertEquals(Arrays.asList("Milk", "Sugar"), names(activity));
        assertEquals("4.2 $", subtitle(activity));

        // A delete from the popup is not undone here, and the reopen shows it was stored.
        popup(activity, "Sugar", R.id.menu_popup_delete);
        assertEquals(Collections.singletonList("Milk"), names(activity));
        reopen(activity, "Food");
        assertEquals(Collections.singletonList("Milk"), names(activity));
    }

    @Test
    public void reordersByDrag() {
        MainActivity activity = startWithLists("Food");
        openList(activity, "Food");
        addItem(activity, "Sugar", null, "pcs", "1");
        addItem(activity, "Milk", null, "pcs", null);
        addItem(activity, "Tea", null, "pcs", "3");

        // Items show newest first, so the start order is Tea, Milk, Sugar. Dragging Tea onto Milk
        // gives Milk, Tea, Sugar, and dragging it onto Sugar gives Milk, Sugar, Tea.
        drag(activity, "Tea", "Milk");
        drag(activity, "Tea", "Sugar");
        assertEquals(Arrays.asList("Milk", "Sugar", "Tea"), names(activity));
        reopen(activity, "Food");
        assertEquals(Arrays.asList("Milk", "Sugar", "Tea"), names(activity));
    }

    @Test
    public void copiesOneItemToAnotherList() {
        MainActivity activity = startWithLists("Food");
        openList(activity, "Food");
        addItem(activity, "Milk", "2", "l", null);
        // While Food is the only list, copying one item is disabled in the row's popup.
        assertFalse(popupMenuOf(activity, "Milk").findItem(R.id.menu_popup_copy_item).isEnabled());
        back(activity);

        createList(activity, "Home");
        openList(activity, "Food");
        popup(activity, "Milk", R.id.menu_popup_copy_item);
        pickInDialog("Home");
        assertEquals("Milk added to list Home", snackbarText(activity));
        reopen(activity, "Home");
        // The copy keeps qty and unit: 2 l × 1.2 gives 2.4 in Home.
        assertEquals("2 l | 1.2 $ | 2.4 $", amounts(activity, "Milk"));
    }

    @Test
    public void togglesFavorite() {
        MainActivity activity = startWithLists("Food");
        openList(activity, "Food");
        addItem(activity, "Milk", null, "pcs", null);
        // The favorite icon is INVISIBLE, not GONE, while the item is not a favorite.
        assertEquals(View.INVISIBLE, row(activity, "Milk").findViewById(R.id.imageViewFavorite).getVisibility());

        popup(activity, "Milk", R.id.menu_popup_copy_to_favorite);
        assertEquals(View.VISIBLE, row(activity, "Milk").findViewById(R.id.imageViewFavorite).getVisibility());
        reopen(activity, "Food");
        assertEquals(View.VISIBLE, row(activity, "Milk").findViewById(R.id.imageViewFavorite).getVisibility());
        // The same popup entry works as a toggle, and a second pick hides the icon again.
        popup(activity, "Milk", R.id.menu_popup_copy_to_favorite);
        assertEquals(View.INVISIBLE, row(activity, "Milk").findViewById(R.id.imageViewFavorite).getVisibility());
    }

    @Test
    public void opensDetailsAndComesBack() {
        MainActivity activity = startWithLists("Food");
        openList(activity, "Food");
        addItem(activity, "Sugar", "2", "kg", "1.5");
        addItem(activity, "Milk", null, "pcs", null);

        // Details swaps the toolbar title and shows the item's name in the details view. Back
        // restores the list title and the same rows.
        popup(activity, "Milk", R.id.menu_popup_details);
        assertEquals(activity.getString(R.string.title_details), activity.mToolBarMain.getTitle().toString());
        assertEquals("Milk", ((TextView) activity.findViewById(R.id.text_view_title_subtitle)).getText().toString());
        back(activity);
        assertEquals("Food", activity.mToolBarMain.getTitle().toString());
        assertEquals(Arrays.asList("Milk", "Sugar"), names(activity));
    }

    @Test
    public void sharesList() {
        MainActivity activity = startWithLists("Food");
        openList(activity, "Food");
        addItem(activity, "Sugar", "3", "kg", "1.1");
        addItem(activity, "Milk", null, "pcs", null);

        // Sharing waits for the dialog's positive button before it sends.
        menu(activity, R.id.menu_share_list);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The text lists rows in screen order, newest first. Each line is name - qty unit x price
        // = total, so 3 × 1.1 = 3.3, and the total is 1.2 + 3.3 = 4.5 with two spaces after the
        // dash.
        assertEquals("Food:\n1) Milk - 1 pcs x 1.2 $ = 1.2 $\n2) Sugar - 3 kg x 1.1 $ = 3.3 $\nTotal -  4.5 $",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void voiceInputFillsFocusedField() {
        MainActivity activity = startWithLists("Food");
        openList(activity, "Food");
        tap(activity.mFabCreate);
        // The voice menu entry is visible while the item input is open.
        assertTrue(activity.mToolBarMain.getMenu().findItem(R.id.menu_voice_input).isVisible());

        menu(activity, R.id.menu_voice_input);
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        // Robolectric's getCurrentFocus answers only what the test set (see ItemsDriver.focused).
        shadowOf(activity).setCurrentFocus(focused(activity));
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Collections.singletonList("green TEA")));
        // The recognizer result "green TEA" is expected back as "Green tea", with the first letter
        // upper case and the rest lower case, in the name field.
        shadowOf(activity).receiveResult(asked, android.app.Activity.RESULT_OK, result);
        TestHelper.idle();
        assertEquals("Green tea", activity.mAutoCompleteTextViewItems.getText().toString());
    }
}
