/*
 * Robolectric tests that drive MainActivity through the catalog of category cards and through one
 * category's product rows, on a 360 by 1400 dp screen so every row is attached and can be found by
 * its title. Each test gets a freshly started activity from startApp and reaches a category
 * through the static steps of CatalogDriver. The tests then check toolbar titles, row texts,
 * dialogs, snackbars, and orders that must survive back navigation and reopening. FOOD and
 * HOUSEHOLD hold the bundled product order that results are compared against after undo, search,
 * restore and reopening. After a FAB click, a test calls TestHelper.idle before it reads any view.
 */
package com.telrario.go2shop;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.speech.RecognizerIntent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.telrario.go2shop.CatalogDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The catalog (categories) and the products of one category. A tall screen shows every row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class CatalogScreenTest {

    /**
     * Ids of the two recycler views the tests read rows from: the category cards and the product
     * rows of the opened category.
     */
    private static final int CATALOG = R.id.recycler_view_catalog;
    private static final int PRODUCTS = R.id.recycler_view_products;
    /**
     * The eight bundled Food products in their default order; tests compare against this after
     * undo, a closed search or a return from details to prove the order comes back unchanged.
     */
    private static final List<String> FOOD = Arrays.asList("Milk", "White loaf", "Chicken eggs",
            "Buckwheat", "Apples", "Chicken breast", "Hard cheese", "Bananas");
    /**
     * The six bundled Household products in default order; the restore test expects exactly these
     * after it has deleted one row and added another.
     */
    private static final List<String> HOUSEHOLD = Arrays.asList("Dish soap", "Laundry detergent",
            "Garbage bags", "Kitchen sponges", "Paper towels", "Light bulb");

    /**
     * The activity every driver call in a test reads and drives, replaced before each test.
     */
    private MainActivity activity;

    /**
     * Runs before each test, so every test begins from a newly started activity.
     */
    @Before
    public void startApp() {
        activity = start();
    }

    /**
     * Cards run Food to Other in a fixed order, and each card's qty text previews product names of
     * its category, so Food starts with its first three bundled products.
     */
    @Test
    public void catalogShowsSevenCategoriesWithIconAndFirstProducts() {
        drawer(activity, R.id.nav_catalog);

        assertEquals("Catalog", activity.mToolBarMain.getTitle().toString());
        assertEquals(Arrays.asList("Food", "Household", "Hygiene", "Kids", "Pharmacy", "Pets", "Other"),
                names(activity, CATALOG));
        // Only the start of the Food preview is checked, while the preview of Other's five
        // products is compared in full.
        assertTrue(text(row(activity, CATALOG, "Food"), R.id.text_view_qty).startsWith("Milk, White loaf, Chicken eggs"));
        assertEquals("AA batteries, Ballpoint pen, Notebook, Matches, Greeting card",
                text(row(activity, CATALOG, "Other"), R.id.text_view_qty));
        int[] icons = {R.drawable.ic_restaurant_black_24dp, R.drawable.ic_local_laundry_service_black_24dp,
                R.drawable.ic_spa_black_24dp, R.drawable.ic_child_care_black_24dp,
                R.drawable.ic_local_pharmacy_black_24dp, R.drawable.ic_pets_black_24dp,
                R.drawable.ic_all_inclusive_black_24dp};
        // Card i must carry icons[i], so the icon order follows the category order asserted above.
        // The pixels are compared with sameAs because the view's drawable and a freshly loaded one
        // are different objects.
        for (int i = 0; i < icons.length; i++) {
            // getChildAt(i) reaches all seven cards only because the tall screen qualifier keeps
            // them all attached.
            ImageView icon = (ImageView) list(activity, CATALOG).getChildAt(i).findViewById(R.id.image_view_row_layout);
            Bitmap expected = ((BitmapDrawable) ContextCompat.getDrawable(activity, icons[i])).getBitmap();
            assertTrue("icon of card " + i, ((BitmapDrawable) icon.getDrawable()).getBitmap().sameAs(expected));
        }
    }

    /**
     * Selecting every product of Other and bulk deleting them must leave the empty text both in
     * the product list and as the Other card's preview.
     */
    @Test
    public void emptiedCategoryShowsTheEmptyText() {
        openCategory(activity, "Other");
        for (String product : names(activity, PRODUCTS)) {
            select(row(activity, PRODUCTS, product));
        }
        activity.mFabDelete.performClick();
        TestHelper.idle();
        // The confirmation captured here must still be the dialog on show after leaving and
        // returning, so coming back must not raise a second question.
        Dialog asked = dialog();
        leaveAndReturn(activity);
        assertSame("one question, not two", asked, dialog());
        confirm();

        String empty = "The list is empty. No products in this category";
        assertEquals(empty, emptyText(activity));
        // Back on the catalog, the card of a category with no products shows the same empty text
        // in place of a product preview.
        back(activity);
        assertEquals(empty, text(row(activity, CATALOG, "Other"), R.id.text_view_qty));
    }

    @Test
    public void tappingACardOpensItsProducts() {
        // The toolbar shows the display name Pets while getCategory returns the lowercase key
        // pets; products keep bundled order and a price renders as the number, a space and $.
        openCategory(activity, "Pets");

        assertEquals("Pets", activity.mToolBarMain.getTitle().toString());
        assertEquals("pets", activity.getCategory());
        assertEquals(Arrays.asList("Dry cat food", "Canned dog food", "Cat litter", "Dog treats", "Fish food"),
                names(activity, PRODUCTS));
        assertEquals("8 $", text(row(activity, PRODUCTS, "Dry cat food"), R.id.text_view_price));
    }

    @Test
    public void searchFiltersByTypedOrSpokenTextAndBackShowsAllAgain() {
        openCategory(activity, "Food");
        // Inside a category the create FAB opens search: the autocomplete field becomes visible.
        activity.mFabCreate.performClick();
        TestHelper.idle();
        assertEquals(View.VISIBLE, activity.mAutoCompleteTextViewProducts.getVisibility());

        // The typed CHICK matches Chicken eggs and Chicken breast whatever the case, and they keep
        // their bundled order.
        activity.mAutoCompleteTextViewProducts.setText("CHICK");
        TestHelper.idle();
        assertEquals(Arrays.asList("Chicken eggs", "Chicken breast"), names(activity, PRODUCTS));

        // Voice input starts a speech recognizer for a result. The answer bANANAS must end with
        // the field reading the product's own spelling, Bananas, and the list filtered to it.
        menu(activity, R.id.menu_voice_input);
        IntentForResult voice = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
        Intent spoken = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("bANANAS")));
        shadowOf(activity).receiveResult(voice.intent, Activity.RESULT_OK, spoken);
        TestHelper.idle();
        assertEquals("Bananas", activity.mAutoCompleteTextViewProducts.getText().toString());
        assertEquals(Arrays.asList("Bananas"), names(activity, PRODUCTS));

        // Back closes the search: the field is hidden, the full Food list returns in order and the
        // FAB shows again.
        back(activity);
        assertEquals(View.GONE, activity.mAutoCompleteTextViewProducts.getVisibility());
        assertEquals(FOOD, names(activity, PRODUCTS));
        assertTrue("search button back", activity.mFabCreate.isShown());
    }

    @Test
    public void searchStillFiltersAfterLeavingTheAppAndForTheSpokenText() {
        openCategory(activity, "Food");
        activity.mFabCreate.performClick();
        TestHelper.idle();
        // Leaving and returning while the search field is open must not stop later typed text from
        // filtering.
        leaveAndReturn(activity);
        activity.mAutoCompleteTextViewProducts.setText("CHICK");
        TestHelper.idle();
        assertEquals(Arrays.asList("Chicken eggs", "Chicken breast"), names(activity, PRODUCTS));

        // The voice app covers this one, and its answer comes before this one resumes.
        menu(activity, R.id.menu_voice_input);
        IntentForResult voice = shadowOf(activity).getNextStartedActivityForResult();
        // The speech result is delivered while the activity is paused. After resume the list must
        // show only Bananas, so the answer must not be lost before the screen comes back.
        host(activity).pause();
        shadowOf(activity).receiveResult(voice.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("bananas"))));
        host(activity).resume();
        TestHelper.idle();
        assertEquals(Arrays.asList("Bananas"), names(activity, PRODUCTS));
    }

    @Test
    public void copyToAListFromThePopupOrInBulkAndToFavorites() {
        createList(activity, "Weekly");
        openCategory(activity, "Food");
        // Copying Milk from its popup to Weekly shows a snackbar and puts the list name in Milk's
        // qty text.
        popup(row(activity, PRODUCTS, "Milk"), R.id.menu_popup_copy_item);
        choose("Weekly");
        assertEquals("Milk added to list Weekly", snackbarText(activity));
        assertEquals("Weekly", text(row(activity, PRODUCTS, "Milk"), R.id.text_view_qty));

        // Bulk copy: select Apples and Bananas, tap the copy FAB, choose the list; Bananas' row
        // then shows Weekly too.
        select(row(activity, PRODUCTS, "Apples"));
        select(row(activity, PRODUCTS, "Bananas"));
        activity.mFabCopy.performClick();
        TestHelper.idle();
        choose("Weekly");
        assertEquals("Weekly", text(row(activity, PRODUCTS, "Bananas"), R.id.text_view_qty));
        select(row(activity, PRODUCTS, "Buckwheat"));
        activity.mFabCopy.performClick();
        TestHelper.idle();
        // Favorites is offered as a copy target beside the lists; copying there shows the favorite
        // icon on the row.
        choose("Favorites");
        assertEquals(View.VISIBLE, row(activity, PRODUCTS, "Buckwheat").findViewById(R.id.imageViewFavorite).getVisibility());

        drawer(activity, R.id.nav_lists);
        tap(row(activity, R.id.recycler_view_main, "Weekly"));
        int items = R.id.recycler_view_items;
        // The list shows Apples, Bananas, Milk, which is not the copy order Milk, Apples, Bananas.
        // Each item gets qty 1 pcs and its catalog price, and Bananas reads 0 $.
        assertEquals(Arrays.asList("Apples", "Bananas", "Milk"), names(activity, items));
        assertEquals(Arrays.asList("1 pcs", "1 pcs", "1 pcs"), texts(activity, items, R.id.text_view_qty));
        assertEquals(Arrays.asList("2.5 $", "0 $", "1.2 $"), texts(activity, items, R.id.text_view_price));
    }

    @Test
    public void favoriteTogglesFromThePopup() {
        // favorite toggles: the first call shows the icon and adds Milk to the favorites screen;
        // the second hides the icon with INVISIBLE, not GONE, and favorites shows its empty text.
        favorite(activity, "Milk");
        assertEquals(View.VISIBLE, row(activity, PRODUCTS, "Milk").findViewById(R.id.imageViewFavorite).getVisibility());
        drawer(activity, R.id.nav_favorite);
        assertEquals(Arrays.asList("Milk"), names(activity, R.id.recycler_view_items));

        favorite(activity, "Milk");
        assertEquals(View.INVISIBLE, row(activity, PRODUCTS, "Milk").findViewById(R.id.imageViewFavorite).getVisibility());
        drawer(activity, R.id.nav_favorite);
        assertEquals("The list is empty. Add products to favorites from a list or the catalog", emptyText(activity));
    }

    @Test
    public void deleteBySwipeOrPopupOrInBulkWithUndo() {
        openCategory(activity, "Food");
        // A swipe deletes White loaf with a snackbar; undo puts it back in second place, so FOOD
        // matches again.
        swipe(activity, PRODUCTS, "White loaf");
        assertEquals("Deleted: White loaf", snackbarText(activity));
        assertFalse(names(activity, PRODUCTS).contains("White loaf"));
        undo(activity);
        assertEquals(FOOD, names(activity, PRODUCTS));

        // Apples goes by its popup first; the confirmed bulk delete of Milk and Bananas then
        // reports only Deleted: 2, and the list lacks all three.
        popup(row(activity, PRODUCTS, "Apples"), R.id.menu_popup_delete);
        select(row(activity, PRODUCTS, "Milk"));
        select(row(activity, PRODUCTS, "Bananas"));
        activity.mFabDelete.performClick();
        TestHelper.idle();
        confirm();
        assertEquals("Deleted: 2", snackbarText(activity));
        assertEquals(Arrays.asList("White loaf", "Chicken eggs", "Buckwheat", "Chicken breast", "Hard cheese"),
                names(activity, PRODUCTS));
        // Undo after the bulk delete brings Milk and Bananas back to their places while Apples
        // stays deleted, as reopening Food shows.
        undo(activity);

        back(activity);
        openCategory(activity, "Food");
        assertEquals(Arrays.asList("Milk", "White loaf", "Chicken eggs", "Buckwheat", "Chicken breast",
                "Hard cheese", "Bananas"), names(activity, PRODUCTS));
    }

    @Test
    public void dragReordersAndTheOrderStays() {
        openCategory(activity, "Food");
        // Dragging Milk onto White loaf swaps the first two rows; reopening the category shows the
        // same order, so the move is stored, not only drawn.
        drag(activity, PRODUCTS, "Milk", "White loaf");
        List<String> moved = new ArrayList<>(FOOD);
        moved.set(0, "White loaf");
        moved.set(1, "Milk");
        assertEquals(moved, names(activity, PRODUCTS));

        back(activity);
        openCategory(activity, "Food");
        assertEquals(moved, names(activity, PRODUCTS));
        activity.mFabCreate.performClick();
        TestHelper.idle();
        // With search open, long-press drag is off, so a filtered list cannot be reordered.
        assertFalse("no drag while searching", touch(activity, PRODUCTS).isLongPressDragEnabled());
    }

    @Test
    public void createOpensTheEmptyEditScreenAndSavingAddsTheProduct() {
        openCategory(activity, "Household");
        // The create menu item in a category opens an empty Product edit screen, with its spinner
        // preset to that category.
        menu(activity, R.id.menu_create);
        assertEquals("Product", activity.mToolBarMain.getTitle().toString());
        EditText name = (EditText) activity.findViewById(R.id.edit_text_subtitle);
        assertEquals("", name.getText().toString());
        assertEquals("Household", ((Spinner) activity.findViewById(R.id.spinner_category)).getSelectedItem());

        name.setText("Candles");
        ((EditText) activity.findViewById(R.id.edit_text_price)).setText("4.5");
        // Saving returns to the category with the new product first and its price 4.5 shown as 4.5
        // $.
        menu(activity, R.id.menu_save);
        assertEquals("Household", activity.mToolBarMain.getTitle().toString());
        assertEquals("Candles", names(activity, PRODUCTS).get(0));
        assertEquals("4.5 $", text(row(activity, PRODUCTS, "Candles"), R.id.text_view_price));
    }

    @Test
    public void tappingARowOpensItsDetailsAndBackReturns() {
        openCategory(activity, "Food");
        tap(row(activity, PRODUCTS, "Apples"));
        assertEquals("Details", activity.mToolBarMain.getTitle().toString());
        assertEquals("Apples", text(activity.findViewById(R.id.nested_scroll_details), R.id.text_view_title_subtitle));

        // Back from details restores the category title and the full list in bundled order.
        back(activity);
        assertEquals("Food", activity.mToolBarMain.getTitle().toString());
        assertEquals(FOOD, names(activity, PRODUCTS));
    }

    @Test
    public void restoreAsksThenPutsTheBundledRowsBack() {
        // Changes the Household set by deleting Light bulb and adding Candles, so the restore has
        // something to put back.
        openCategory(activity, "Household");
        popup(row(activity, PRODUCTS, "Light bulb"), R.id.menu_popup_delete);
        menu(activity, R.id.menu_create);
        ((EditText) activity.findViewById(R.id.edit_text_subtitle)).setText("Candles");
        menu(activity, R.id.menu_save);

        // Restore asks first; after the confirmation a progress dialog with the restoring message
        // is showing.
        menu(activity, R.id.menu_restore_default);
        confirm();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals("Please wait, restoring products…",
                shadowOf((ProgressDialog) progress).getMessage().toString());
        // After background() the progress dialog is closed and no other dialog is on show. The
        // list equals the six bundled rows: Light bulb is back and Candles is gone.
        background();

        assertFalse(progress.isShowing());
        assertNull(dialog());
        assertEquals(HOUSEHOLD, names(activity, PRODUCTS));
    }
}
