/*
 * Checks the favorites screen through CatalogDriver steps: products are made favorites, the screen
 * is opened from the drawer, and rows are read, swiped, dragged, selected or opened through
 * popups. Each test starts the app anew in the @Before method. Leaving for the lists screen and
 * coming back checks that order and deletions were stored, not only drawn. The tall screen
 * qualifiers leave room for every row of these short lists.
 */
package com.telrario.go2shop;

import android.app.Dialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static com.telrario.go2shop.CatalogDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The favorites screen. Products are made favorites from the Food catalog, newest first. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class FavoritesScreenTest {

    /**
     * The favorites screen shows its rows in the RecyclerView with the same id as a list's items.
     */
    private static final int FAVORITES = R.id.recycler_view_items;

    private MainActivity activity;

    @Before
    public void startApp() {
        activity = start();
    }

    /**
     * Before any favorite the empty text shows; after Milk then Buckwheat the newest is on top,
     * each with qty 1, so the line total equals the unit price.
     */
    @Test
    public void showsFavoritesWithQtyUnitPriceAndTotalOrTheEmptyText() {
        drawer(activity, R.id.nav_favorite);
        assertEquals("Favorites", activity.mToolBarMain.getTitle().toString());
        assertEquals("The list is empty. Add products to favorites from a list or the catalog", emptyText(activity));

        favorite(activity, "Milk", "Buckwheat");
        drawer(activity, R.id.nav_favorite);
        assertNull(emptyText(activity));
        assertEquals(Arrays.asList("Buckwheat", "Milk"), names(activity, FAVORITES));
        assertEquals(Arrays.asList("1 pcs", "1 pcs"), texts(activity, FAVORITES, R.id.text_view_qty));
        // Buckwheat at 2.1 $ times 1 pcs gives the same 2.1 $ total.
        assertEquals(Arrays.asList("2.1 $", "1.2 $"), texts(activity, FAVORITES, R.id.text_view_price));
        assertEquals(Arrays.asList("2.1 $", "1.2 $"), texts(activity, FAVORITES, R.id.text_view_price_calc));
    }

    /**
     * Shown order before deleting is Bananas, Buckwheat, Apples, Milk, the reverse of how they
     * were made favorites.
     */
    @Test
    public void deleteBySwipeOrPopupOrInBulkWithUndo() {
        favorite(activity, "Milk", "Apples", "Buckwheat", "Bananas");
        drawer(activity, R.id.nav_favorite);
        swipe(activity, FAVORITES, "Apples");
        assertEquals("Deleted: Apples", snackbarText(activity));
        assertEquals(Arrays.asList("Bananas", "Buckwheat", "Milk"), names(activity, FAVORITES));
        undo(activity);
        // Undo puts Apples back at its old place, not on top.
        assertEquals(Arrays.asList("Bananas", "Buckwheat", "Apples", "Milk"), names(activity, FAVORITES));

        // Milk is deleted from its popup; the later bulk delete replaces that snackbar, so Milk
        // stays deleted.
        popup(row(activity, FAVORITES, "Milk"), R.id.menu_popup_delete);
        select(row(activity, FAVORITES, "Bananas"));
        select(row(activity, FAVORITES, "Apples"));
        // Bulk delete asks before deleting, and leaving and returning must not raise a second
        // question.
        activity.mFabDelete.performClick();
        TestHelper.idle();
        assertNotNull("asks first", dialog());
        Dialog asked = dialog();
        leaveAndReturn(activity);
        assertSame("one question, not two", asked, dialog());
        confirm();
        assertEquals("Deleted: 2", snackbarText(activity));
        assertEquals(Arrays.asList("Buckwheat"), names(activity, FAVORITES));
        // Undo restores both selected rows; the order after a revisit shows they were restored in
        // storage too.
        undo(activity);

        drawer(activity, R.id.nav_lists);
        drawer(activity, R.id.nav_favorite);
        assertEquals(Arrays.asList("Bananas", "Buckwheat", "Apples"), names(activity, FAVORITES));
    }

    /**
     * Copying to a list adds a name once; a second copy reports it, and a bulk copy skips it.
     */
    @Test
    public void copyToAListSkipsNamesAlreadyThere() {
        createList(activity, "Weekly");
        favorite(activity, "Milk", "Apples", "Bananas");
        drawer(activity, R.id.nav_favorite);
        popup(row(activity, FAVORITES, "Apples"), R.id.menu_popup_copy_item);
        choose("Weekly");
        assertEquals("Apples added to list Weekly", snackbarText(activity));
        popup(row(activity, FAVORITES, "Apples"), R.id.menu_popup_copy_item);
        choose("Weekly");
        assertEquals("Apples already present in list Weekly", snackbarText(activity));

        select(row(activity, FAVORITES, "Apples"));
        select(row(activity, FAVORITES, "Milk"));
        activity.mFabCopy.performClick();
        TestHelper.idle();
        choose("Weekly");
        assertEquals("Selected items added to list Weekly", snackbarText(activity));

        drawer(activity, R.id.nav_lists);
        tap(row(activity, R.id.recycler_view_main, "Weekly"));
        // Apples appears only once although it was copied twice.
        assertEquals(Arrays.asList("Milk", "Apples"), names(activity, R.id.recycler_view_items));
        assertEquals(Arrays.asList("1 pcs", "1 pcs"), texts(activity, R.id.recycler_view_items, R.id.text_view_qty));
    }

    /**
     * Dropping Bananas on Apples' place swaps them: Bananas, Apples, Milk becomes Apples, Bananas,
     * Milk, and the order survives a revisit.
     */
    @Test
    public void dragReordersAndTheOrderStays() {
        favorite(activity, "Milk", "Apples", "Bananas");
        drawer(activity, R.id.nav_favorite);
        drag(activity, FAVORITES, "Bananas", "Apples");
        assertEquals(Arrays.asList("Apples", "Bananas", "Milk"), names(activity, FAVORITES));

        drawer(activity, R.id.nav_lists);
        drawer(activity, R.id.nav_favorite);
        assertEquals(Arrays.asList("Apples", "Bananas", "Milk"), names(activity, FAVORITES));
    }

    /**
     * After deleting Bananas the order is Buckwheat, Apples, Milk; on the next visit dragging
     * Apples onto Milk must give Buckwheat, Milk, Apples, which must survive another visit.
     */
    @Test
    public void dragAfterADeleteOnAnEarlierVisitKeepsTheOrder() {
        favorite(activity, "Milk", "Apples", "Buckwheat", "Bananas");
        drawer(activity, R.id.nav_favorite);
        popup(row(activity, FAVORITES, "Bananas"), R.id.menu_popup_delete);
        drawer(activity, R.id.nav_lists);

        drawer(activity, R.id.nav_favorite);
        drag(activity, FAVORITES, "Apples", "Milk");
        drawer(activity, R.id.nav_lists);
        drawer(activity, R.id.nav_favorite);
        assertEquals(Arrays.asList("Buckwheat", "Milk", "Apples"), names(activity, FAVORITES));
    }

    /**
     * Both a row tap and the popup open details for that product, and back returns to favorites
     * with the order unchanged.
     */
    @Test
    public void detailsFromARowOrThePopupAndBackReturns() {
        favorite(activity, "Milk", "Apples");
        drawer(activity, R.id.nav_favorite);
        tap(row(activity, FAVORITES, "Milk"));
        assertEquals("Details", activity.mToolBarMain.getTitle().toString());
        assertEquals("Milk", text(activity.findViewById(R.id.nested_scroll_details), R.id.text_view_title_subtitle));
        back(activity);
        assertEquals("Favorites", activity.mToolBarMain.getTitle().toString());

        popup(row(activity, FAVORITES, "Apples"), R.id.menu_popup_details);
        assertEquals("Apples", text(activity.findViewById(R.id.nested_scroll_details), R.id.text_view_title_subtitle));
        back(activity);
        assertEquals("Favorites", activity.mToolBarMain.getTitle().toString());
        assertEquals(Arrays.asList("Apples", "Milk"), names(activity, FAVORITES));
    }
}
